package ixlatia.ncsmusic.ncsmusicplayer;

/**
 * Shows dialog 2 with only the item's title and description. Every other track-info field is
 * blanked.
 */
final class Audio250116_ShowItemTrackInfo
    implements java.lang.Runnable
{
    final Audio250116 this$0;
    final AudioItem item;

    Audio250116_ShowItemTrackInfo(Audio250116 audio, AudioItem item)
    {
        this$0 = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.trackInfoItem = null;
        // The fields are all set before showDialog(2), so the dialog shows this item's values.
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
