/*
 * Wraps one MediaPlayer for one track. open sets the source and starts asynchronous preparation;
 * onPrepared marks the player ready and passes it to the service, which also receives completion
 * and errors. Every control method checks the prepared flag first, so calls made before
 * preparation or after release do nothing or return -1.
 */
package ixlatia.ncsmusic.ncsmusicplayer;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * One track in a MediaPlayer: opens it, prepares it asynchronously and hands the prepared
 * player to the service. Positions and durations are milliseconds, -1 while unknown.
 */
public class PlayerController implements MediaPlayer.OnPreparedListener {

    public enum Capability { SEEK_TO }

    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private final AudioService service;
    private final boolean seekable;
    /**
     * Set only by onPrepared and cleared only by release; it guards every player call below.
     */
    private boolean prepared;

    PlayerController(AudioService service, boolean seekable) {
        this.service = service;
        this.seekable = seekable;
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(service);
        mediaPlayer.setOnErrorListener(service);
    }

    void open(AssetFileDescriptor afd) throws IOException {
        try {
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        } finally {
            // Closed right after setDataSource whether that succeeds or throws; prepareAsync runs
            // only when it succeeded.
            afd.close();
        }
        mediaPlayer.prepareAsync();
    }

    void open(String url) throws IOException {
        mediaPlayer.setDataSource(url);
        mediaPlayer.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        service.onPrepared(mp);
    }

    public boolean supports(Capability capability) {
        // Only SEEK_TO can be reported, and only for a controller made seekable.
        return capability == Capability.SEEK_TO && seekable;
    }

    boolean isPrepared() {
        return prepared;
    }

    boolean isPlaying() {
        // The flag is tested first, so a released player is never asked whether it is playing.
        return prepared && mediaPlayer.isPlaying();
    }

    void start() {
        if (prepared && !mediaPlayer.isPlaying()) {
            mediaPlayer.start();
        }
    }

    void pause() {
        if (isPlaying()) {
            mediaPlayer.pause();
        }
    }

    public void seekTo(int ms) {
        if (prepared) {
            mediaPlayer.seekTo(ms);
        }
    }

    int getPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : -1;
    }

    int getDuration() {
        return prepared ? mediaPlayer.getDuration() : -1;
    }

    void release() {
        // Cleared before release so the guards in the other methods stop touching the player.
        prepared = false;
        mediaPlayer.release();
    }
}
