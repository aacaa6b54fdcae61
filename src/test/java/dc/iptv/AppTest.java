package dc.iptv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import dc.iptv.playback.PlayService;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.videolan.libvlc.MediaPlayer;

/**
 * Starts the app as the Android system would, with a loopback HTTP server that serves the
 * playlist, a logo and the stream links (a /broken/ link answers 404).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static HttpServer server;
    PlayService service;
    ActivityController<VideoActivity> controller;
    VideoActivity activity;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port; url() reads back the one chosen.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Any other path gets the body "stream", so every stream link answers 200 with a small
            // body.
            byte[] body = path.equals("/logo.png")
                    ? Files.readAllBytes(Paths.get("src/main/res/drawable/channel_grid_item_background.png"))
                    : path.equals("/list.m3u") ? playlist().getBytes(StandardCharsets.UTF_8) : "stream".getBytes();
            if (path.startsWith("/broken/")) {
                // An error arrives after some network latency, as from a real server, once the
                // dialog that asked for the link has closed.
                LockSupport.parkNanos(100_000_000);
            }
            exchange.sendResponseHeaders(path.startsWith("/broken/") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    static String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    static String playlist() {
        // One has a logo and two groups split on '|'; Two and Three have no logo, so the picker
        // draws a letter for them.
        return "#EXTM3U\n"
                + "#EXTINF:-1 tvg-logo=\"" + url("/logo.png") + "\" group-title=\"News|Sport\",One\n" + url("/stream/1") + "\n"
                + "#EXTINF:-1 group-title=\"Sport\",Two\n" + url("/stream/2") + "\n"
                + "#EXTINF:-1 group-title=\"Movies\",Three\n" + url("/stream/3") + "\n";
    }

    /** Closes the app, so that its timers find no activity once this test is over. */
    @After
    public void closeApp() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /** Creates and starts a PlayService and hands its binder to the next bindService. */
    PlayService bindNewService() {
        service = Robolectric.buildService(PlayService.class).create().startCommand(0, 1).get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), PlayService.class), service.onBind(null));
        return service;
    }

    VideoActivity startApp() {
        // Done before the activity is built, so any bind it makes gets this service.
        bindNewService();
        controller = Robolectric.buildActivity(VideoActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** Starts the app and loads the served playlist through the URL dialog; channel 1 plays. */
    VideoActivity startWithPlaylist() {
        startApp();
        enterUrl(url("/list.m3u"));
        waitUntil(this::playing);
        return activity;
    }

    /** Picks channel 1, 2 or 3 as the picker does; the stream's tracks may be set on the player it returns. */
    MediaPlayer select(int number) {
        // Names and links follow the served playlist, so only 1 to 3 work; 0 or 4 throws.
        activity.onChannelSelected(number, new String[] {"One", "Two", "Three"}[number - 1], url("/stream/" + number));
        return service.getMediaPlayer();
    }

    boolean playing() {
        return service.getMediaPlayer() != null && service.getMediaPlayer().isPlaying();
    }

    void enterUrl(String link) {
        // Item 0 of the first alert asks for a link; item 1 opens storage.
        choose(latestAlert(), 0);
        AlertDialog urlDialog = latestAlert();
        ((EditText) urlDialog.findViewById(R.id.url_edittext)).setText(link);
        urlDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    static AlertDialog latestAlert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when the newest dialog is not an AlertDialog or has closed, so callers never get a
        // stale alert.
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    static void choose(AlertDialog dialog, int item) {
        dialog.getListView().performItemClick(null, item, item);
        idle();
    }

    void key(int keyCode) {
        // Both halves of a press, as a remote sends them.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idle();
    }

    static void idle() {
        // Advances the main looper's clock by 20 ms and runs what falls due, so posted work and
        // short timers run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Runs the main looper until the condition holds, while the app's threads do their work. */
    static void waitUntil(BooleanSupplier condition) {
        // Gives up after 10 s of wall time; the sleep lets background threads get on between
        // idles.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
