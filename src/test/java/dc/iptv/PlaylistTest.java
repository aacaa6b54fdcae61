package dc.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlaylistTest extends AppTest {

    @Test
    public void playlistFromUrlLoadsAndPlaysChannelOne() {
        startWithPlaylist();

        assertEquals(3, activity.getChannelCollection().channelMap.size());
        assertEquals(1, service.getCurrentChannel().number);
        assertEquals(url("/stream/1"), service.getCurrentChannel().uri);
    }
}
