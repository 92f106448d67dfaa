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
        // The duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }

    Audio250214_TrackInfoErrorToast(Audio250214 audio250214)
    {
        audio = audio250214;
    }
}
