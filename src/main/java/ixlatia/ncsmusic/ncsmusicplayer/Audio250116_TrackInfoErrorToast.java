/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package ixlatia.ncsmusic.ncsmusicplayer;

import android.widget.Toast;

final class Audio250116_TrackInfoErrorToast
    implements java.lang.Runnable
{
    final Audio250116 audio;

    Audio250116_TrackInfoErrorToast(Audio250116 audio)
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
