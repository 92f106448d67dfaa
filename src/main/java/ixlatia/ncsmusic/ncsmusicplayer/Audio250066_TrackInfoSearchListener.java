/*
 * Callback that fills the owner's track-info fields from a finished lookup and opens dialog 2; the
 * item supplies title and description, the lookup supplies artist, album and year.
 */
package ixlatia.ncsmusic.ncsmusicplayer;

/** 
 * Launches track-info dialog once data is available.
 */
final class Audio250066_TrackInfoSearchListener 

implements TrackInfoListener
{
	final AudioItem item;

	final Audio250066 owner;
	
	Audio250066_TrackInfoSearchListener( Audio250066 owner, AudioItem item )
	{
		this.owner = owner;
		this.item	= item;
	}

	@Override
	public final void onTrackInfo( TrackInfo trackInfo )
	{
		owner.removeDialog( 3 );

		owner.trackInfoTask = null;

		owner.trackInfoTitle = item.title;

		// A null result still opens the dialog, with those three fields set to empty strings
		// rather than left over from an earlier item.
		if ( trackInfo != null )
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";

		owner.trackInfoDescription = item.description;

		owner.trackInfoScrollY = 0;

		owner.showingTrackInfo = true;

		owner.pendingTrackInfoItem = null;

		owner.showDialog( 2 );
	}
}
