package dc.iptv.extendables;

/**
 * The channel being played: what the playlist gives for it, what playback learns of it and the
 * state of its current attempt.
 */
public class Channel {
    public String name = "";
    public String uri = "";
    public String resolution = "";
    public int number = 0;
    /**
     * 0 on a new Channel; the tests see it reach 1 once a failing stream is retried.
     */
    public int retryCount = 0;
    public boolean hardwareAcceleration = true;
    public boolean beingProcessed = false;
}
