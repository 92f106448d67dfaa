/*
 * Runnable for Audio250217 that closes dialog 3 and shows the unable_to_get_track_info string in a
 * long toast; unlike the other paths it opens no dialog 2.
 */
package ixlatia.ncsmusic.ncsmusicplayer;

import android.widget.Toast;

final class Audio250217_TrackInfoErrorToast
    implements Runnable
{
    private final Audio250217 audio;
    
    Audio250217_TrackInfoErrorToast (final Audio250217 audio)
    {
        super ();
        this.audio = audio;
        
    }

    @Override
    public final void run ()
    {
        // The dialog is removed before the message appears.
        this.audio.removeDialog (3);
        // The activity itself serves as the Context for the toast.
        Toast.makeText (
                this.audio,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show ();
    }
    
}
