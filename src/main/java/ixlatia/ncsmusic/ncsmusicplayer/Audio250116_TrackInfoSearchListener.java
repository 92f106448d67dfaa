package ixlatia.ncsmusic.ncsmusicplayer;

/**
 * Fills the track-info fields and then shows dialog 2 in place of dialog 3.
 */
final class Audio250116_TrackInfoSearchListener implements ixlatia.ncsmusic.ncsmusicplayer.TrackInfoListener
{
    final Audio250116 this$0;
    final AudioItem item;

    Audio250116_TrackInfoSearchListener(Audio250116 audio, AudioItem item)
    {
        this$0 = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.trackInfoTitle = item.title;
        // When no track info is returned, artist, album and year become empty strings rather than
        // null.
        if(trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // Cleared on every call, whatever the lookup returned.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.trackInfoItem = null;
        this$0.showDialog(2);
    }
}
