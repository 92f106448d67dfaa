package ixlatia.ncsmusic.ncsmusicplayer;

import android.widget.Toast;

/** Tells the user that no track info could be found. */
final class TrackInfoErrorToast implements Runnable {
    final Audio250044 audio;

    TrackInfoErrorToast(Audio250044 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Only dialog 3 is closed here. No track info dialog follows, just the toast.
        audio.removeDialog(3);
        // Inform the user
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
