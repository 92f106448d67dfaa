package ixlatia.ncsmusic.ncsmusicplayer;

final class Audio250055_TrackInfoSearchListener
	implements TrackInfoListener
{

	final Audio250055 activity;
	final AudioItem item;
	
	Audio250055_TrackInfoSearchListener(Audio250055 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Dialog 3 is removed and the lookup state cleared before the fields are filled. A null result
		// leaves artist, album and year empty.
		activity.removeDialog(3);
		activity.trackInfoLoader = null;
		activity.trackInfoTitle = item.title;
		if (trackinfo != null)
		{
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoYear = trackinfo.year;
		} else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// The shoutcast field is always cleared, and the dialog opens scrolled to the top.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.pendingTrackItem = null;
		activity.showDialog(2);
	}

}
