/*
 * Fills the activity's track-info fields for one item after a lookup, removes dialog 3 and shows
 * dialog 2. The title and description always come from the item. A null TrackInfo leaves artist,
 * album and year empty. Clearing trackInfoTask and pendingTrackInfoItem marks the lookup as
 * finished.
 */
package ixlatia.ncsmusic.ncsmusicplayer;

final class Audio250227_TrackInfoSearchListener
  implements TrackInfoListener
{
  final Audio250227 audio;
  final AudioItem item;

  Audio250227_TrackInfoSearchListener(Audio250227 audio, AudioItem item)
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
    audio.pendingTrackInfoItem = null;
    audio.showDialog(2);
  }
}
