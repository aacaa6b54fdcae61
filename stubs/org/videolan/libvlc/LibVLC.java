package org.videolan.libvlc;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for libVLC, the video player engine, whose native code cannot run on the JVM. This
 * handle only keeps the options that the engine was made with.
 */
public class LibVLC {
    public final List<String> options;

    public LibVLC(ArrayList<String> options) {
        this.options = options;
    }
}
