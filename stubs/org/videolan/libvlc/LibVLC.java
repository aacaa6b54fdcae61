package org.videolan.libvlc;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for libVLC, the video player engine, whose native code cannot run on the JVM. This
 * handle only keeps the options that the engine was made with, and whether it was released.
 */
public class LibVLC {
    /**
     * Public so tests can read it; libVLC's LibVLC exposes no such field.
     */
    public final List<String> options;
    private boolean released;

    public LibVLC(ArrayList<String> options) {
        this.options = options;
    }

    public void release() {
        released = true;
    }

    public boolean isReleased() {
        return released;
    }
}
