/*
 * Handles a track info search result for one item. It fills the track info fields from the result
 * and the item, clears the running task and pending item, then swaps dialog 3 for dialog 2.
 */
package ixlatia.ncsmusic.ncsmusicplayer;

final class Audio250214_TrackInfoSearchListener
    implements TrackInfoListener
{
    final Audio250214 audio;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year set to empty strings,
        // not null.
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
        audio.gettingTrackItem = null;
        audio.showDialog(2);
    }

    Audio250214_TrackInfoSearchListener(Audio250214 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
}
