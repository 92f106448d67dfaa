package ixlatia.ncsmusic.ncsmusicplayer;

import android.widget.Toast;

/**
 * Replaces dialog 3 with a long toast saying track info could not be fetched.
 */
final class Audio250116_TrackInfoErrorToast
    implements java.lang.Runnable
{
    final Audio250116 this$0;

    Audio250116_TrackInfoErrorToast(Audio250116 audio)
    {
        this$0 = audio;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
