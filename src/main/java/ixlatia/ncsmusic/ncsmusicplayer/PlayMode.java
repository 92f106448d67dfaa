package ixlatia.ncsmusic.ncsmusicplayer;

/**
 * How a screen plays a remote track: streamed, or downloaded into the cache first.
 */
public enum PlayMode {
    STREAM,
    DOWNLOAD
}
