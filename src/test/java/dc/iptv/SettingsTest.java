/*
 * Robolectric tests for the settings panel that the menu key opens over playback. Each test uses
 * the activity, service and helpers inherited from AppTest. The first two tests give the stubbed
 * libVLC player tracks or a video size and click the panel's arrow buttons. They then check the
 * names shown, the choices saved to preferences, the tracks picked on the player, and whether the
 * service builds a new LibVLC with the new options. The remaining test checks that no panel opens
 * before the service connects.
 */
package dc.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.widget.TextView;

import dc.iptv.playback.PlayService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.MediaPlayer.TrackDescription;

public class SettingsTest extends AppTest {

    /**
     * The test seeds and checks the app's saved choices through this private preferences file.
     */
    private SharedPreferences prefs() {
        return activity.getSharedPreferences("channel_app_prefs", Context.MODE_PRIVATE);
    }

    /**
     * The view is looked up anew under the fragment tagged "settings", so this throws
     * NullPointerException when the menu has not opened that fragment.
     */
    private String text(int id) {
        return ((TextView) activity.getSupportFragmentManager().findFragmentByTag("settings").getView().findViewById(id)).getText().toString();
    }

    /**
     * All presses run back to back and the looper is idled once after them, so posted work sees
     * every press of one call.
     */
    private void click(int id, int times) {
        for (int i = 0; i < times; i++) {
            activity.getSupportFragmentManager().findFragmentByTag("settings").getView().findViewById(id).performClick();
        }
        idle();
    }

    @Test
    public void settingsApplyAspectTracksDecodingAndDeinterlacing() throws Exception {
        startWithPlaylist();
        // The saved languages are set before the channel is selected so that they apply when
        // playback starts.
        prefs().edit().putString("default_audio", "German").putString("default_subtitle", "English").commit();
        MediaPlayer player = select(2);
        player.videoWidth = 720;
        player.videoHeight = 576;
        // The stub player reports only what a test sets, so tracks and size must be given before
        // waitUntil sees playback start.
        player.audioTracks = new TrackDescription[] {new TrackDescription(-1, "Disable"),
                new TrackDescription(1, "Track 1 - [English]"), new TrackDescription(2, "Track 2 - [German]")};
        player.spuTracks = new TrackDescription[] {new TrackDescription(3, "Subtitle [English]"),
                new TrackDescription(4, "DVB subtitle [English]"), new TrackDescription(5, "Teletext [French]")};
        waitUntil(this::playing);
        assertEquals(2, player.getAudioTrack());
        // Subtitle tracks 3 and 4 are both English, and the expected pick is 4, the DVB one.
        assertEquals(4, player.getSpuTrack());

        key(KeyEvent.KEYCODE_MENU);
        assertEquals("German", text(R.id.lang_name));
        assertEquals("English", text(R.id.subs_name));
        assertEquals("Hardware", text(R.id.decode_name));
        assertEquals("Bob", text(R.id.deinterlace_name));

        // From the default "Best fit", one step back wraps to the last entry, "Original size",
        // saved as 6. The frame then takes the video's own width, 720.
        click(R.id.prev_aspect, 1);
        assertEquals("Original size", text(R.id.aspect_name));
        assertEquals(6, prefs().getInt("default_aspect", 0));
        assertEquals(720, activity.findViewById(R.id.video_surface_frame).getLayoutParams().width);

        // The language is saved by name and applied to the player at once by track id, with no
        // reload.
        click(R.id.next_lang, 1);
        assertEquals("English", prefs().getString("default_audio", ""));
        assertEquals(1, player.getAudioTrack());
        click(R.id.next_subs, 1);
        // The subtitle row shows the language, with the track kind on a second line.
        assertEquals("French\n[Teletext]", text(R.id.subs_name));
        assertEquals("French", prefs().getString("default_subtitle", ""));
        assertEquals(5, player.getSpuTrack());

        // The current engine handle is kept so that a rebuild can be detected as a new instance.
        LibVLC before = service.mLibVLC;
        click(R.id.next_decode, 1);
        assertEquals("Software", text(R.id.decode_name));
        // Decoding is saved per stream, under the stream URL itself, and deinterlacing under "dm_"
        // plus that URL. One step back from Bob saves 2, which the reload turns into mode "mean".
        assertFalse(prefs().getBoolean(url("/stream/2"), true));
        click(R.id.prev_deinterlace, 1);
        assertEquals(2, prefs().getInt("dm_" + url("/stream/2"), 3));
        // Sleeping past one second outlasts the reload delay that starts after the last press.
        Thread.sleep(1100);
        waitUntil(() -> service.mLibVLC != before);
        assertTrue(service.mLibVLC.options.contains("--sout-deinterlace-mode=mean"));
        assertFalse(service.getCurrentChannel().hardwareAcceleration);
    }

    @Test
    public void menuBeforeTheServiceConnectsOpensNoSettings() {
        // With PlayService unbindable, the service never connects, so the menu key must not add
        // the panel.
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                new ComponentName(RuntimeEnvironment.getApplication(), PlayService.class));
        controller = Robolectric.buildActivity(VideoActivity.class).setup();
        activity = controller.get();
        key(KeyEvent.KEYCODE_MENU);

        assertNull(activity.getSupportFragmentManager().findFragmentByTag("settings"));
    }

    @Test
    public void settingsRowsWrapAndReloadOnceASecondAfterTheLastPress() throws Exception {
        startWithPlaylist();
        key(KeyEvent.KEYCODE_MENU);
        LibVLC before = service.mLibVLC;

        // Six steps forward from "Best fit" reach "Original size", and a seventh wraps back. Four
        // steps back from Bob reach IVTC, and one forward gives Discard.
        click(R.id.next_aspect, 6);
        assertEquals("Original size", text(R.id.aspect_name));
        click(R.id.next_aspect, 1);
        assertEquals("Best fit", text(R.id.aspect_name));
        click(R.id.prev_deinterlace, 4);
        assertEquals("IVTC", text(R.id.deinterlace_name));
        // 1100 ms pass after the first deinterlace presses but only 500 ms after the last, so no
        // reload has happened yet.
        Thread.sleep(600);
        click(R.id.next_deinterlace, 1);
        assertEquals("Discard", text(R.id.deinterlace_name));
        Thread.sleep(500);
        idle();
        assertSame(before, service.mLibVLC);

        // 1100 ms after the last press, the engine is rebuilt once with that last choice. A
        // further 500 ms brings no second rebuild.
        Thread.sleep(600);
        waitUntil(() -> service.mLibVLC != before);
        LibVLC reloaded = service.mLibVLC;
        assertTrue(reloaded.options.contains("--sout-deinterlace-mode=discard"));
        Thread.sleep(500);
        idle();
        assertSame(reloaded, service.mLibVLC);
    }
}
