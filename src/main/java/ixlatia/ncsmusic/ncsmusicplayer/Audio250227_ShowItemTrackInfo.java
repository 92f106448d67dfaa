/*
 * Runnable that opens dialog 2 on Audio250227 for an item without track info: it closes dialog 3,
 * clears the task and pending item, and keeps only title and description.
 */
package ixlatia.ncsmusic.ncsmusicplayer;

final class Audio250227_ShowItemTrackInfo
  implements Runnable
{
  final Audio250227 audio;
  final AudioItem item;

  Audio250227_ShowItemTrackInfo(Audio250227 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    audio.removeDialog(3);
    audio.trackInfoTask = null;
    audio.pendingTrackInfoItem = null;
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    // Reset so the dialog opens at the top.
    audio.trackInfoScrollY = 0;
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
