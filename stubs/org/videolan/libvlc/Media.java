package org.videolan.libvlc;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for libVLC's media item (the engine is native code): it holds the link, and parsing
 * only reports that it is done, on the main thread as the engine's events arrive.
 */
public class Media {
    final Uri uri;
    private EventListener listener;

    public Media(LibVLC libVLC, Uri uri) {
        this.uri = uri;
    }

    public void setHWDecoderEnabled(boolean enabled, boolean force) {
        // Nothing is decoded here.
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public boolean parseAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onEvent(new Event(Event.ParsedChanged));
                }
            }
        });
        return true;
    }

    /**
     * Always null here; libVLC returns the value read from the media.
     */
    public String getMeta(int id) {
        return null;
    }

    public void release() {
    }

    public static class Event {
        public static final int ParsedChanged = 3;
        public final int type;

        Event(int type) {
            this.type = type;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }
}
