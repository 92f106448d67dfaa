/*
 * Runnable for Audio250214 that closes dialog 3 and shows the unable_to_get_track_info string as a
 * long toast instead of opening dialog 2.
 */
package ixlatia.ncsmusic.ncsmusicplayer;

import android.widget.Toast;

final class Audio250214_TrackInfoErrorToast
    implements Runnable
{
    final Audio250214 audio;

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio250214_TrackInfoErrorToast(Audio250214 audio)
    {
        this.audio = audio;
    }
}
