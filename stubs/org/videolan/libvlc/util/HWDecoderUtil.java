package org.videolan.libvlc.util;

/**
 * Stand-in for libVLC's decoder facts (the engine is native code): subtitles get a surface of
 * their own.
 */
public class HWDecoderUtil {
    /**
     * Fixed here; libVLC sets it from the Android version.
     */
    public static final boolean HAS_SUBTITLES_SURFACE = true;
}
