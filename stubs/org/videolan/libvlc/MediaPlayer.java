/*
 * Unlike libVLC, whose player decodes through native code, this stub reads back the track lists
 * and video size a test sets, starts both chosen track ids at -1, and draws on no surface.
 */
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for libVLC's player (the engine is native code). play() opens the media's link as a
 * player would and reports on the main thread: an error when the link cannot be opened, else
 * playback time and the video layout. What a stream holds, its tracks and its video size, is not
 * decoded here: the player reports what a test has set on it, nothing by default.
 */
public class MediaPlayer {
    public TrackDescription[] audioTracks;
    public TrackDescription[] spuTracks;
    public int videoWidth;
    public int videoHeight;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<IVLCVout.Callback> callbacks = new ArrayList<>();
    private Media media;
    private EventListener listener;
    private boolean playing;
    private int attempts;
    private int audioTrack = -1;
    private int spuTrack = -1;

    private final IVLCVout vout = new IVLCVout() {
        private boolean attached;

        // The surfaces handed in are dropped, unlike libVLC, which renders into them; only the
        // attached flag is kept.
        @Override
        public void setVideoView(SurfaceView videoSurfaceView) {
        }

        @Override
        public void setSubtitlesView(SurfaceView subtitlesSurfaceView) {
        }

        @Override
        public void attachViews() {
            attached = true;
        }

        @Override
        public void detachViews() {
            attached = false;
        }

        @Override
        public boolean areViewsAttached() {
            return attached;
        }

        @Override
        public void addCallback(Callback callback) {
            callbacks.add(callback);
        }

        @Override
        public void setWindowSize(int width, int height) {
        }
    };

    /**
     * The engine handle is ignored here, while libVLC builds the native player on it.
     */
    public MediaPlayer(LibVLC libVLC) {
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    public void setMedia(Media media) {
        this.media = media;
    }

    public Media getMedia() {
        return media;
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public boolean isPlaying() {
        return playing;
    }

    /**
     * A stop, release or later play before the link answers drops that answer.
     */
    public void play() {
        final int attempt = ++attempts;
        final String link = media.uri.toString();
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean opened;
                try {
                    // An HTTP status of 400 or more fails here too.
                    new URL(link).openStream().close();
                    opened = true;
                } catch (IOException e) {
                    opened = false;
                }
                final boolean started = opened;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (attempt != attempts) {
                            return;
                        }
                        if (!started) {
                            send(Event.EncounteredError);
                            return;
                        }
                        playing = true;
                        send(Event.TimeChanged);
                        for (IVLCVout.Callback callback : callbacks) {
                            callback.onNewLayout(vout, videoWidth, videoHeight, videoWidth, videoHeight, 1, 1);
                        }
                    }
                });
            }
        }).start();
    }

    public void pause() {
        playing = false;
    }

    public void stop() {
        attempts++;
        if (playing) {
            playing = false;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    send(Event.Stopped);
                }
            });
        }
    }

    public void release() {
        attempts++;
        playing = false;
    }

    private void send(int type) {
        if (listener != null) {
            listener.onEvent(new Event(type));
        }
    }

    public TrackDescription[] getAudioTracks() {
        return audioTracks;
    }

    public int getAudioTrack() {
        return audioTrack;
    }

    public boolean setAudioTrack(int id) {
        if (!contains(audioTracks, id)) {
            return false;
        }
        audioTrack = id;
        return true;
    }

    public TrackDescription[] getSpuTracks() {
        return spuTracks;
    }

    public int getSpuTrack() {
        return spuTrack;
    }

    public boolean setSpuTrack(int id) {
        if (!contains(spuTracks, id)) {
            return false;
        }
        spuTrack = id;
        return true;
    }

    private static boolean contains(TrackDescription[] tracks, int id) {
        if (tracks != null) {
            for (TrackDescription track : tracks) {
                if (track.id == id) {
                    return true;
                }
            }
        }
        return false;
    }

    public static class Event {
        public static final int Stopped = 262;
        public static final int EncounteredError = 266;
        public static final int TimeChanged = 267;
        public final int type;

        Event(int type) {
            this.type = type;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    public static class TrackDescription {
        public final int id;
        public final String name;

        public TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }
}
