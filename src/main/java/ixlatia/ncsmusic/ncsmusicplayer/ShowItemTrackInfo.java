package ixlatia.ncsmusic.ncsmusicplayer;

/** Shows the track info dialog with only the item's own details. */
final class ShowItemTrackInfo implements Runnable {
    final Audio250044 audio;
    final AudioItem item;

    ShowItemTrackInfo(Audio250044 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // This matches the lookup listener's path with no result, except that the lookup state is
        // cleared before the fields are filled.
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.pendingTrack = null;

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
}
