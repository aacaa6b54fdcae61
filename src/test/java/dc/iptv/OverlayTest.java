/*
 * Robolectric tests of the TV overlay and the channel history, run against the loopback server of
 * AppTest. Each test loads the served playlist and plays channels through select or key presses.
 * It then checks the overlay fragment tagged "tv_overlay", the history map, the saved preferences
 * or the screenshot files in the cache. Several steps use waitUntil, because probing and
 * screenshots finish on other threads.
 */
package dc.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import dc.iptv.extendables.Channel;
import dc.iptv.utils.ScreenShotMaker;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.videolan.libvlc.MediaPlayer;

public class OverlayTest extends AppTest {

    /**
     * Returns null while no overlay fragment is added, so tests can assert that it has closed.
     */
    private View overlay() {
        return activity.getSupportFragmentManager().findFragmentByTag("tv_overlay") == null ? null
                : activity.getSupportFragmentManager().findFragmentByTag("tv_overlay").getView();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void overlayShowsTheChannelAndPlaysAHistoryTile() {
        startWithPlaylist();
        select(2);
        waitUntil(this::playing);
        MediaPlayer player = select(3);
        // Video size and audio tracks are set on the returned player before it plays, so the info
        // line can read "720 x 576" and "English".
        player.videoWidth = 720;
        player.videoHeight = 576;
        player.audioTracks = new MediaPlayer.TrackDescription[] {new MediaPlayer.TrackDescription(1, "Track 1 - [English]")};
        waitUntil(this::playing);
        service.setAudio(1);
        key(KeyEvent.KEYCODE_DPAD_CENTER);

        View overlay = overlay();
        assertEquals("3", text(overlay, R.id.tv_channel_number));
        assertEquals("Three", text(overlay, R.id.tv_channel_name));
        assertEquals("720 x 576 Best fit\nAudio: English, Subtitles: -", text(overlay, R.id.tv_channel_info));
        ViewGroup tiles = (ViewGroup) overlay.findViewById(R.id.channel_history_wrap);
        // The playing channel 3 gets no tile; the other two history channels follow, newest first.
        assertEquals(2, tiles.getChildCount());
        assertEquals("Two", text(tiles.getChildAt(0), R.id.c_history_item_title));
        assertEquals("One", text(tiles.getChildAt(1), R.id.c_history_item_title));

        // Clicking the tile for One closes the overlay and switches playback back to channel 1.
        tiles.getChildAt(1).performClick();
        idle();
        assertNull(overlay());
        assertEquals(1, service.getCurrentChannel().number);
    }

    @Test
    public void overlayButtonsOpenSettingsAndPlaylistAndTheOverlayFadesOut() throws Exception {
        startWithPlaylist();
        FragmentManager fragments = activity.getSupportFragmentManager();
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        // Each overlay button is expected to close the overlay as it opens its target.
        overlay().findViewById(R.id.tv_overlay_settings).performClick();
        idle();
        assertNotNull(fragments.findFragmentByTag("settings"));
        assertNull(overlay());

        // The settings fragment is removed directly, not through its own controls, before the
        // overlay is opened again.
        fragments.beginTransaction().remove(fragments.findFragmentByTag("settings")).commitNow();
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        overlay().findViewById(R.id.tv_overlay_playlist).performClick();
        idle();
        // The playlist button brings back the two-item source dialog from startup, where item 0 is
        // a link and item 1 is storage.
        assertEquals(2, latestAlert().getListView().getAdapter().getCount());
        assertNull(overlay());

        latestAlert().dismiss();
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertNotNull(overlay());
        // Real time has to pass for the overlay to go by itself; waitUntil then runs the looper
        // until it is gone.
        Thread.sleep(3200);
        waitUntil(() -> overlay() == null);
    }

    @Test
    public void historyIsSavedOnPauseAndItsNewestChannelPlaysOnStart() throws Exception {
        startWithPlaylist();
        select(3);
        waitUntil(this::playing);
        // Pausing writes the history to preferences, where the next start reads it.
        controller.pause().stop().destroy();

        JSONObject saved = new JSONObject(activity.getSharedPreferences("channel_app_prefs", Context.MODE_PRIVATE).getString("saved_channels", ""));
        // The saved history is a JSON object keyed by channel number, here 1 and 3.
        assertEquals("[\"1\",\"3\"]", saved.names().toString());
        // No playlist link is entered this time; the newest saved channel, 3, is expected to play
        // on its own.
        startApp();
        waitUntil(this::playing);
        assertEquals(url("/stream/3"), service.getCurrentChannel().uri);
        assertEquals("[1, 3]", activity.channelHistory.keySet().toString());
    }

    @Test
    public void historyKeepsTheTenLatestChannelsNewestLast() {
        startApp();
        // Twelve distinct numbers, then 5 again. Channels 1 and 2 drop out to keep ten entries,
        // and 5 moves from its old place to the end.
        for (int number : new int[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 5}) {
            Channel channel = new Channel();
            channel.number = number;
            activity.addChannelToHistory(channel);
        }

        assertEquals("[3, 4, 6, 7, 8, 9, 10, 11, 12, 5]", activity.channelHistory.keySet().toString());
    }

    @Test
    public void screenshotOfAChannelIsWrittenAndReloadsItsHistoryTile() {
        startWithPlaylist();
        select(2);
        waitUntil(this::playing);
        // While channel 2 plays, 1.png is expected in the cache, announced by a
        // "screenshot.action.update" broadcast whose item is "1".
        File screenshot = new File(activity.getCacheDir(), "1.png");
        waitUntil(screenshot::isFile);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().anyMatch(intent ->
                intent.getAction().equals("screenshot.action.update") && "1".equals(intent.getStringExtra("item"))));

        // With the file deleted, the tile shows a placeholder. A new screenshot request for item
        // "1" must replace that placeholder on the tile already shown.
        screenshot.delete();
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        ImageView tile = (ImageView) ((ViewGroup) overlay().findViewById(R.id.channel_history_wrap)).getChildAt(0).findViewById(R.id.c_history_item_icon);
        Drawable placeholder = tile.getDrawable();
        Channel channel = new Channel();
        channel.uri = url("/stream/1");
        new ScreenShotMaker(activity).addScreenshotQueue("1", channel);
        waitUntil(screenshot::isFile);
        waitUntil(() -> tile.getDrawable() != placeholder);
    }

    @Test
    public void lastClosedDialogGivesFullScreenAndFocusBack() {
        startWithPlaylist();
        AppClass app = (AppClass) activity.getApplication();
        View frame = activity.findViewById(R.id.video_surface_frame);
        View decor = activity.getWindow().getDecorView();
        // Unregistering at zero keeps the count at zero instead of going negative.
        assertEquals(0, app.getDialogCount());
        app.unRegisterDialog();
        assertEquals(0, app.getDialogCount());

        // While a dialog is counted, a system UI change must not bring up the overlay.
        app.registerDialog();
        decor.dispatchSystemUiVisibilityChanged(0);
        idle();
        assertNull(overlay());
        decor.setSystemUiVisibility(0);
        frame.clearFocus();
        // Closing the last dialog hides the navigation and status bars again and gives focus back
        // to the video frame. After that, the same UI change opens the overlay.
        app.unRegisterDialog();
        waitUntil(() -> decor.getSystemUiVisibility() == (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN));
        assertTrue(frame.isFocused());
        decor.dispatchSystemUiVisibilityChanged(0);
        idle();
        assertNotNull(overlay());
    }
}
