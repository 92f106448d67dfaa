/*
 * Runnable that fills the track-info fields of an Audio250217 from one AudioItem's own title and
 * description only, emptying artist, album, year and the shoutcast field, then replaces dialog 3
 * with dialog 2.
 */
package ixlatia.ncsmusic.ncsmusicplayer;

final class Audio250217_ShowItemTrackInfo
    implements Runnable
{
    private final AudioItem item;
    private final Audio250217 audio;
    
    Audio250217_ShowItemTrackInfo (final Audio250217 audio, final AudioItem audioItem)
    {
        super ();
        this.audio = audio;
        this.item = audioItem;

    }
    
    @Override
    public final void run ()
    {
        this.audio.removeDialog (3);
        
        // Clears both the running task and the pending item.
        this.audio.trackInfoTask = null;
        this.audio.pendingTrackInfoItem = null;
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        
        // Scroll position restarts at zero for each item.
        this.audio.trackInfoScrollY = 0;
        
        this.audio.showingTrackInfo = true;
        
        // Called last, after every field and the showingTrackInfo flag are set.
        this.audio.showDialog (2);
    }
    
}
