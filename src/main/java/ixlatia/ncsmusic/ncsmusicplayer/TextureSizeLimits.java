package ixlatia.ncsmusic.ncsmusicplayer;

/**
 * Largest bitmap a hardware canvas takes, recorded by MaxTextureSizeLinearLayout.
 */
public class TextureSizeLimits {
    public static int maxWidth = 2048;
    public static int maxHeight = 2048;
}
