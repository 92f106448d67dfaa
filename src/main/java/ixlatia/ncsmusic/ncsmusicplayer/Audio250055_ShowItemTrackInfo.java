/*
 * Runnable that closes dialog 3, drops any pending lookup, fills the activity's track-info fields
 * from the item's title and description alone, then opens dialog 2.
 */
package ixlatia.ncsmusic.ncsmusicplayer;

final class Audio250055_ShowItemTrackInfo
	implements Runnable
{

	final Audio250055 activity;
	final AudioItem item;
	
	Audio250055_ShowItemTrackInfo(Audio250055 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.trackInfoLoader = null;
		activity.pendingTrackItem = null;
		activity.trackInfoTitle = item.title;
		// No lookup result is used here, so the lookup-derived fields are blanked rather than left
		// holding a previous track's values.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
