/*
 * Robolectric tests of getting a playlist into the app and parsing it. They cover a link typed
 * into the URL dialog, text that is no URL, a link that answers 404, and a file chosen through the
 * storage browser. Each checks the parsed channel map, toasts, the open dialog count or the source
 * dialog. The last test writes list.m3u into the cache directory by hand and parses it without an
 * activity.
 */
package dc.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Environment;
import android.widget.ListView;

import dc.iptv.tvgrid.ChannelCollection;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class PlaylistTest extends AppTest {

    @Test
    public void playlistFromUrlLoadsAndPlaysChannelOne() {
        startWithPlaylist();

        assertEquals(3, activity.getChannelCollection().channelMap.size());
        assertEquals(1, service.getCurrentChannel().number);
        assertEquals(url("/stream/1"), service.getCurrentChannel().uri);
    }

    @Test
    public void linkThatIsNoUrlIsRefused() {
        startApp();
        enterUrl("list.m3u");

        assertEquals(activity.getString(R.string.bad_location), ShadowToast.getTextOfLatestToast());
        assertEquals(0, activity.getChannelCollection().channelMap.size());
    }

    @Test
    public void failedFetchAsksForAPlaylistAgain() {
        startApp();
        enterUrl(url("/broken/list.m3u"));
        waitUntil(() -> ShadowToast.shownToastCount() > 0);
        idle();

        assertEquals(activity.getString(R.string.destination_unreachable), ShadowToast.getTextOfLatestToast());
        assertEquals(2, latestAlert().getListView().getAdapter().getCount());
        assertEquals(1, ((AppClass) activity.getApplication()).getDialogCount());
    }

    @Test
    public void playlistFromStorageLoadsItsChannels() throws Exception {
        // Writes lists/tv.m3u to external storage before the app starts, so the browser can list
        // it.
        File folder = new File(Environment.getExternalStorageDirectory(), "lists");
        folder.mkdirs();
        Files.write(new File(folder, "tv.m3u").toPath(), playlist().getBytes(StandardCharsets.UTF_8));
        startApp();
        choose(latestAlert(), 1);
        ListView list = (ListView) activity.getSupportFragmentManager().findFragmentByTag("explore").getView();

        // Inside lists/ the rows are its parent and the file. ".." returns to the root, and
        // picking tv.m3u copies it, closes the browser and brings the dialog count back to 0.
        click(list, "lists/");
        assertEquals(Arrays.asList("..", "tv.m3u"), items(list));
        click(list, "..");
        click(list, "lists/");
        click(list, "tv.m3u");
        waitUntil(this::playing);

        assertEquals(3, activity.getChannelCollection().channelMap.size());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("explore"));
        assertEquals(0, ((AppClass) activity.getApplication()).getDialogCount());
    }

    private static ArrayList<Object> items(ListView list) {
        ArrayList<Object> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            items.add(list.getAdapter().getItem(i));
        }
        return items;
    }

    /**
     * Finds the row by its adapter text and clicks that position.
     */
    private static void click(ListView list, String item) {
        int position = items(list).indexOf(item);
        list.performItemClick(null, position, position);
        idle();
    }

    @Test
    public void parsingReadsTitlesGroupsLogosAndLinks() throws Exception {
        File cache = RuntimeEnvironment.getApplication().getCacheDir();
        // The comment line and the entry with no link are skipped, spaces around group names are
        // trimmed, and an entry without group-title gets no groups.
        Files.write(new File(cache, "list.m3u").toPath(), ("#EXTM3U\n"
                + "#EXTINF:-1 group-title=\"Kids\",Alpha TV\nhttp://a\n"
                + "# a comment\n"
                + "#EXTINF:-1 tvg-logo=\"http://logo/b.png\" group-title=\" News | Sport \",Beta\nhttp://b\n"
                + "#EXTINF:-1,Alpha TV\nhttp://a2\n"
                + "#EXTINF:-1,Gamma\n").getBytes(StandardCharsets.UTF_8));
        // Built with no activity, only for parsing.
        ChannelCollection collection = new ChannelCollection(RuntimeEnvironment.getApplication(), null);
        collection.parseChannels();

        assertEquals(Arrays.asList("Alpha TV", "Beta"), new ArrayList<>(collection.channelMap.keySet()));
        ChannelCollection.ChannelItem beta = collection.channelMap.get("Beta");
        assertEquals("http://b", beta.programLink);
        assertEquals(Arrays.asList("News", "Sport"), beta.groups);
        assertEquals("http://logo/b.png", beta.iconLink);
        // A later duplicate keeps the first place but takes the later entry.
        ChannelCollection.ChannelItem alpha = collection.channelMap.get("Alpha TV");
        assertEquals("http://a2", alpha.programLink);
        assertEquals(0, alpha.groups.size());
    }
}
