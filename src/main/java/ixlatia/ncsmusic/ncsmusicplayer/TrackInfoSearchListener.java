package ixlatia.ncsmusic.ncsmusicplayer;

/** Shows the track info dialog once the track info search has finished. */
final class TrackInfoSearchListener implements TrackInfoListener {
    final Audio250044 audio;
    final AudioItem item;

    TrackInfoSearchListener(Audio250044 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is closed and the lookup state cleared before dialog 2 opens, so the lookup is
        // not restarted after recreation.
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackInfoTitle = item.title;
        // With no lookup result, the artist, album and year fields are blanked so values from an
        // earlier track do not show.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.pendingTrack = null;
        audio.showDialog(2);
    }
}
