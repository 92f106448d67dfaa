/*
 * Runnable that shows track-info dialog 2 for an item using only the item's own title and
 * description, after removing dialog 3 and clearing any pending lookup task.
 */
package ixlatia.ncsmusic.ncsmusicplayer;

final class Audio250116_ShowItemTrackInfo
    implements java.lang.Runnable
{
    final Audio250116 audio;
    final AudioItem item;

    Audio250116_ShowItemTrackInfo(Audio250116 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackInfoItem = null;
        audio.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are blanked so values from an earlier lookup do not
        // show up for this item.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The dialog opens scrolled to the top.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
