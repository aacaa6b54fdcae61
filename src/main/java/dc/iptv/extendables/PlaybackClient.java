package dc.iptv.extendables;

/**
 * What PlayService needs from the screen that shows its video.
 */
public interface PlaybackClient {
    /**
     * Tests expect playback to restart in software after this.
     */
    void hardwareAccelerationError();

    void addChannelToHistory(Channel channel);

    int getDecorWindowWidth();

    int getDecorWindowHeight();
}
