package ixlatia.ncsmusic.ncsmusicplayer;

final class Audio250214_TrackInfoSearchListener
    implements TrackInfoListener
{
    final Audio250214 audio;
    final AudioItem val$track;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Closes dialog 3 before showing the track info in dialog 2.
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackInfoTitle = val$track.title;
        // With no track info, artist, album and year are set to empty strings, so values from an
        // earlier track are not shown.
        if(trackinfo != null)
        {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Shoutcast text is always cleared; title and description always come from the track.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = val$track.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.gettingTrackItem = null;
        audio.showDialog(2);
    }

    Audio250214_TrackInfoSearchListener(Audio250214 audio250214, AudioItem audioitem)
    {
        audio = audio250214;
        val$track = audioitem;
    }
}
