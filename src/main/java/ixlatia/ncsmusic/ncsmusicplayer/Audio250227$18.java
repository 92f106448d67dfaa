package ixlatia.ncsmusic.ncsmusicplayer;

final class Audio250227$18
  implements Runnable
{
  final Audio250227 audio;
  final AudioItem item;

  Audio250227$18(Audio250227 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    audio.removeDialog(3);
    Audio250227.access$5100(audio);
    Audio250227.access$5300(audio);
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    Audio250227.access$4900(audio);
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
