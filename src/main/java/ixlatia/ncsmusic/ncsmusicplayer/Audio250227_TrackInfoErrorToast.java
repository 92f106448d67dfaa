/*
 * Runnable for Audio250227 that closes dialog 3 and shows the unable_to_get_track_info string as a
 * long toast.
 */
package ixlatia.ncsmusic.ncsmusicplayer;

import android.widget.Toast;

final class Audio250227_TrackInfoErrorToast
  implements Runnable
{
  final Audio250227 audio;

  Audio250227_TrackInfoErrorToast(Audio250227 audio)
  {
    this.audio = audio;
  }
  
  @Override
  public final void run()
  {
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
