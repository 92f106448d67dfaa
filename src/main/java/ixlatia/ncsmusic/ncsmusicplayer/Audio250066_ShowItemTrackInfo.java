/*
 * Runnable that fills the owner's track-info fields from the item's own title and description
 * only, blanks artist, album, year and shoutcast, then opens dialog 2.
 */
package ixlatia.ncsmusic.ncsmusicplayer;

final class Audio250066_ShowItemTrackInfo implements Runnable
{
	final AudioItem item;

	final Audio250066 owner;

	Audio250066_ShowItemTrackInfo( Audio250066 owner, AudioItem item )
	{
		this.owner = owner;
		this.item 	= item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog( 3 );

		owner.trackInfoTask = null;

		owner.pendingTrackInfoItem = null;

		owner.trackInfoTitle = item.title;

		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";

		owner.trackInfoShoutcast = "";

		owner.trackInfoDescription = item.description;

		// Starts the new text scrolled to the top.
		owner.trackInfoScrollY = 0;

		owner.showingTrackInfo = true;

		owner.showDialog( 2 );
	}
}
