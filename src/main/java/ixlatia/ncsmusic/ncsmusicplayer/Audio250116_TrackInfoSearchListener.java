/*
 * Receives the result of a track-info search for one item, fills the activity's track-info fields
 * from it, and then shows dialog 2 after removing dialog 3.
 */
package ixlatia.ncsmusic.ncsmusicplayer;

final class Audio250116_TrackInfoSearchListener implements ixlatia.ncsmusic.ncsmusicplayer.TrackInfoListener
{
    final Audio250116 audio;
    final AudioItem item;

    Audio250116_TrackInfoSearchListener(Audio250116 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackInfoTitle = item.title;
        // A null result fills artist, album and year with empty strings, so the dialog still opens
        // with the item's title and description.
        if(trackInfo != null)
        {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        // The pending item is cleared only after every field is set, just before the dialog is
        // shown.
        audio.trackInfoItem = null;
        audio.showDialog(2);
    }
}
