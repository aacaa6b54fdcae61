package wseemann.media;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the FFmpeg frame grabber, whose native code cannot run on the JVM: it checks that
 * the link opens, and a frame is one plain colour, since no video is decoded here.
 */
public class FFmpegMediaMetadataRetriever {
    public static final int OPTION_CLOSEST = 3;

    public void setDataSource(String path) {
        setDataSource(path, new HashMap<String, String>());
    }

    public void setDataSource(String uri, Map<String, String> headers) {
        try {
            URLConnection connection = new URL(uri).openConnection();
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            connection.getInputStream().close();
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Time and option are ignored here; the real grabber returns the frame at timeUs.
     */
    public Bitmap getScaledFrameAtTime(long timeUs, int option, int width, int height) {
        Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.DKGRAY);
        return frame;
    }

    public void release() {
    }
}
