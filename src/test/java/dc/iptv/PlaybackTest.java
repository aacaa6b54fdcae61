/*
 * Robolectric tests of channel playback: the picker with its group filter, D-pad switching,
 * probing a link before it plays, the fallback from hardware decoding, and how failures are
 * reported and retried. Each test starts from the served playlist with channel 1 playing. It
 * drives the app through key events, picker clicks or onChannelSelected, then checks the
 * PlayService's current channel, player, toasts and preferences. Links under /broken/ get a
 * delayed 404 from the loopback server, and a freed local port gives a refused connection.
 */
package dc.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import dc.iptv.playback.PlayService;
import dc.iptv.tvgrid.ChannelCollection;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.videolan.libvlc.LibVLC;

public class PlaybackTest extends AppTest {

    @Test
    public void pickerFiltersByGroupAndPlaysTheChosenChannel() throws Exception {
        startWithPlaylist();
        FragmentManager fragments = activity.getSupportFragmentManager();
        // Left wraps from channel 1 to 3 and center opens the overlay, so the grid later marks row
        // 2 as current.
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        fragments.findFragmentByTag("tv_overlay").getView().findViewById(R.id.tv_overlay_channels).performClick();
        View picker = picker();
        ListView groups = (ListView) picker.findViewById(R.id.channel_groups_list);
        GridView grid = (GridView) picker.findViewById(R.id.channel_grid);

        // Groups are listed after "All channels" in first-seen order; One's "News|Sport" yields
        // two groups.
        assertEquals("All channels News Sport Movies", text(groups, R.id.group_title));
        assertEquals("1. One 2. Two 3. Three", text(grid, R.id.channel_title));
        assertEquals(R.drawable.channel_grid_item_current_background,
                shadowOf(grid.getAdapter().getView(2, null, grid).getBackground()).getCreatedFromResId());
        // One has a tvg-logo, so its tile background becomes the loaded bitmap. Two has no logo
        // and gets a shape with its first letter, T.
        View logoTile = grid.getAdapter().getView(0, null, grid);
        waitUntil(() -> logoTile.findViewById(R.id.channel_logo_wrap).getBackground() instanceof BitmapDrawable);
        View letterTile = grid.getAdapter().getView(1, null, grid);
        assertTrue(letterTile.findViewById(R.id.channel_logo_wrap).getBackground() instanceof GradientDrawable);
        assertEquals("T", ((TextView) letterTile.findViewById(R.id.channel_letter)).getText().toString());

        // Position 2 is Sport. The choice is stored as selected_category, and the grid narrows to
        // One and Two.
        groups.performItemClick(null, 2, 2);
        assertEquals("Sport", activity.getSharedPreferences("channel_app_prefs", Context.MODE_PRIVATE).getString("selected_category", null));
        assertEquals("1. One 2. Two", text(grid, R.id.channel_title));
        // Grid position 1 is Two; picking it closes the picker and plays channel 2.
        grid.performItemClick(null, 1, 1);
        idle();

        assertNull(fragments.findFragmentByTag("channels_list"));
        assertEquals(2, service.getCurrentChannel().number);
        assertEquals(url("/stream/2"), service.getCurrentChannel().uri);

        // With the Sport filter kept, channel 4 is selected at its place among the Sport channels.
        Files.write(new File(activity.getCacheDir(), "list.m3u").toPath(), (playlist()
                + "#EXTINF:-1 group-title=\"Sport\",Four\n" + url("/stream/4") + "\n"
                + "#EXTINF:-1 group-title=\"Sport\",Five\n" + url("/stream/5") + "\n").getBytes(StandardCharsets.UTF_8));
        // The Sport list now reads One, Two, Four, Five, which puts channel 4 at position 2.
        new ChannelCollection(activity, activity).showChannelCollection(4);
        assertEquals(2, ((GridView) picker().findViewById(R.id.channel_grid)).getSelectedItemPosition());
    }

    /**
     * Waits until the picker fragment has a grid with its adapter set, since these may appear only
     * after the click returns.
     */
    private View picker() {
        FragmentManager fragments = activity.getSupportFragmentManager();
        waitUntil(() -> fragments.findFragmentByTag("channels_list") != null
                && fragments.findFragmentByTag("channels_list").getView().findViewById(R.id.channel_grid) != null
                && ((GridView) fragments.findFragmentByTag("channels_list").getView().findViewById(R.id.channel_grid)).getAdapter() != null);
        return fragments.findFragmentByTag("channels_list").getView();
    }

    /**
     * Joins, with spaces, the text of the given view id from every adapter row. Each row is built
     * through getView, so rows off screen are included.
     */
    private static String text(AbsListView list, int id) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            text.append(i == 0 ? "" : " ").append(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText());
        }
        return text.toString();
    }

    @Test
    public void channelPlaysOnlyAfterItsProbeAndJoinsTheHistory() {
        startWithPlaylist();
        // Selecting releases the old LibVLC at once. The new player holds no media and the video
        // frame stays invisible until the link's probe succeeds.
        LibVLC first = service.mLibVLC;
        activity.onChannelSelected(2, "Two", url("/stream/2"));
        assertTrue(first.isReleased());

        assertNull(service.getMediaPlayer().getMedia());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.video_surface_frame).getVisibility());
        waitUntil(this::playing);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.video_surface_frame).getVisibility());
        assertEquals("[1, 2]", activity.channelHistory.keySet().toString());
        // The playing channel's screenshot is expected in the cache as 2.png.
        waitUntil(() -> new File(activity.getCacheDir(), "2.png").isFile());

        // Destroying the service releases its LibVLC and stops playback.
        service.onDestroy();
        assertTrue(service.mLibVLC.isReleased());
        assertFalse(playing());
    }

    @Test
    public void dpadRightAndLeftSwitchChannelsAndWrap() {
        startWithPlaylist();

        // From channel 1, left wraps to 3, and right from 3 wraps to 1. Each switch toasts
        // "number. name".
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(3, service.getCurrentChannel().number);
        assertEquals("3. Three", ShadowToast.getTextOfLatestToast());
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(1, service.getCurrentChannel().number);
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(url("/stream/2"), service.getCurrentChannel().uri);
        assertEquals("2. Two", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void hardwareDecodingErrorRestartsPlaybackInSoftware() {
        startWithPlaylist();
        // A fresh service is bound first so that the restart after the error binds to it; the
        // activity must end up holding the new one.
        PlayService failed = service;
        bindNewService();
        failed.onHardwareAccelerationError(failed.getMediaPlayer().getVLCVout());
        waitUntil(this::playing);

        assertEquals(activity.getString(R.string.switch_to_software_acceleration), ShadowToast.getTextOfLatestToast());
        assertSame(service, activity.playService);
        assertEquals(url("/stream/1"), service.getCurrentChannel().uri);
        assertFalse(service.getCurrentChannel().hardwareAcceleration);
        // The software fallback is remembered per link: the stream URL is the preference key, with
        // the value false.
        assertFalse(activity.getSharedPreferences("channel_app_prefs", Context.MODE_PRIVATE).getBoolean(url("/stream/1"), true));
    }

    @Test
    public void playbackErrorsAreToldAndRetriedOnlyOnce() throws Exception {
        startWithPlaylist();
        // Stopping the player from outside is reported with playback_stopped.
        service.getMediaPlayer().stop();
        waitForToast(R.string.playback_stopped);

        int port;
        // The socket is closed again right away, so nothing listens on the port, connecting is
        // refused and destination_unreachable is shown.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        activity.onChannelSelected(2, "Two", "http://127.0.0.1:" + port + "/2");
        waitForToast(R.string.destination_unreachable);

        // The 404 link is retried once: retryCount reaches 1 with a new LibVLC, then one
        // encountered_error toast follows. Half a second later, no other LibVLC or toast has come.
        activity.onChannelSelected(3, "Three", url("/broken/3"));
        waitUntil(() -> service.getCurrentChannel().retryCount == 1);
        Object retry = service.mLibVLC;
        int toasts = ShadowToast.shownToastCount();
        waitUntil(() -> ShadowToast.shownToastCount() == toasts + 1);
        assertEquals(activity.getString(R.string.encountered_error), ShadowToast.getTextOfLatestToast());
        Thread.sleep(500);
        idle();
        assertSame(retry, service.mLibVLC);
        assertEquals(toasts + 1, ShadowToast.shownToastCount());

        // With no active network, selecting shows no_connection, and the new channel's retry count
        // stays at 0.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity.onChannelSelected(2, "Two", url("/broken/2"));
        waitForToast(R.string.no_connection);
        assertEquals(0, service.getCurrentChannel().retryCount);

        // A link that is not HTTP cannot be probed and goes to the player as it is.
        activity.onChannelSelected(3, "Three", "rtsp://127.0.0.1:" + port + "/3");
        waitUntil(() -> service.getMediaPlayer().getMedia() != null);
    }

    private void waitForToast(int text) {
        waitUntil(() -> activity.getString(text).equals(ShadowToast.getTextOfLatestToast()));
    }
}
