package ixlatia.ncsmusic.ncsmusicplayer;

import android.content.Context;
import android.media.AudioManager;

/**
 * Asks the AudioManager for music focus on behalf of an AudioService and tells the service when
 * the focus is lost or comes back.
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

    private final AudioManager audioManager;
    private final AudioService service;

    AudioFocusHelper(Context context, AudioService service) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.service = service;
    }

    /** True when the focus is granted for the given duration hint (AudioManager.AUDIOFOCUS_GAIN...). */
    boolean requestFocus(int durationHint) {
        return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, durationHint)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    void abandonFocus() {
        audioManager.abandonAudioFocus(this);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        service.onAudioFocusChange(focusChange);
    }
}
