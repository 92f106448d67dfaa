/*
 * Shows track info for an item from its own title and description only. It clears the pending
 * lookup state, blanks artist, album, year and shoutcast, resets the scroll position, then swaps
 * dialog 3 for dialog 2.
 */
package ixlatia.ncsmusic.ncsmusicplayer;

final class Audio250214_ShowItemTrackInfo
    implements Runnable
{
    final Audio250214 audio;
    final AudioItem item;

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.gettingTrackItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    Audio250214_ShowItemTrackInfo(Audio250214 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }
}
