/*
 * Receives a track-info search result for one AudioItem and writes it into the Audio250217 fields,
 * taking title and description from the item and artist, album and year from the result, then
 * replaces dialog 3 with dialog 2.
 */
package ixlatia.ncsmusic.ncsmusicplayer;

final class Audio250217_TrackInfoSearchListener
    implements TrackInfoListener
{
    private final AudioItem item;
    private final Audio250217 audio;
    
    Audio250217_TrackInfoSearchListener (final Audio250217 audio, final AudioItem audioItem)
    {
        super ();
        this.audio = audio;
        this.item = audioItem;

    }

    @Override
    public final void onTrackInfo (final TrackInfo trackInfo)
    {
        this.audio.removeDialog (3);
        
        this.audio.trackInfoTask = null;
        this.audio.trackInfoTitle = this.item.title;
        
        // A null result still leads to the dialog, with artist, album and year set to empty
        // strings rather than keeping earlier values.
        if (trackInfo != null)
        {
            this.audio.trackInfoArtist = trackInfo.artist;
            
            this.audio.trackInfoAlbum = trackInfo.album;
            
            this.audio.trackInfoYear = trackInfo.year;
        }
        
        else
        {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }

        // The shoutcast field is emptied whatever the search returned.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        
        this.audio.trackInfoScrollY = 0;
        
        this.audio.showingTrackInfo = true;

        // The pending item is cleared only just before the dialog is shown.
        this.audio.pendingTrackInfoItem = null;
        this.audio.showDialog (2);
    }
    
}
