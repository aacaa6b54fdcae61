/*
 * Full-screen player screen: it parses the channel collection, binds to PlayService, hands the
 * service the video surfaces and the current channel, and routes remote keys and overlay or
 * settings callbacks to it. onStart starts and binds the service and loads the saved history. The
 * connection callback then shows the playlist dialog, resumes the last channel or opens the
 * channel grid. onPause stops playback and saves the history, and onDestroy unbinds and stops the
 * service. Watch history is an insertion-ordered map of at most ten channels, stored as JSON in
 * shared preferences, and a per-URI boolean there records whether hardware decoding is allowed.
 */
package dc.iptv;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.MainThread;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import dc.iptv.extendables.AppActivity;
import dc.iptv.extendables.Channel;
import dc.iptv.extendables.PlaybackClient;
import dc.iptv.playback.PlayService;
import dc.iptv.settings.SettingsDialog;
import dc.iptv.tvgrid.ChannelCollection;
import dc.iptv.tvoverlay.ChannelHistoryItem;
import dc.iptv.tvoverlay.TvOverlay;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.util.HWDecoderUtil;

public class VideoActivity extends AppActivity implements ChannelCollection.ChannelChangedListener, PlaybackClient {

    private static final String TAG = "JavaActivity";
    public Channel currentChannel = new Channel();
    Media channelMedia;
    Toast channelToast;
    /**
     * Keyed by channel number in insertion order, so the first entry is the oldest and the last is
     * the most recent, which loadChannelHistory treats as the channel to resume.
     */
    Map<Integer, ChannelHistoryItem> channelHistory = new LinkedHashMap<>();
    ChannelCollection channelCollection;
    TvOverlay tvOverlay = null;
    SharedPreferences shared;
    PlayService playService;
    private FrameLayout mVideoSurfaceFrame = null;
    private SurfaceView mVideoSurface = null;
    private SurfaceView mSubtitlesSurface = null;
    private View.OnLayoutChangeListener mOnLayoutChangeListener = null;
    /**
     * Set in onPause and cleared in onStart, so a bind that completes after the activity paused
     * does not start playback.
     */
    private boolean paused = false;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (!paused) {
                final PlayService.SocketBinder binder = (PlayService.SocketBinder) service;
                playService = binder.getService();
                playService.setPlaybackClient(VideoActivity.this);

                // With no channels parsed the playlist dialog opens. If history restored a channel
                // URI, that channel resumes. Otherwise history is reset and the grid opens.
                if (channelCollection.channelMap.size() == 0) {
                    TvOverlay.playlistOptionsDialog(VideoActivity.this, 0);
                } else if (!currentChannel.uri.isEmpty()) {
                    startPlayback();
                } else {
                    channelHistory = new LinkedHashMap<>();
                    // Channel numbers are 1-based and grid indexes 0-based, so channel 5 selects
                    // index 4.
                    channelCollection.showChannelCollection(currentChannel.number - 1);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "onServiceDisconnected: !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);

        shared = getSharedPreferences("channel_app_prefs", Context.MODE_PRIVATE);

        mVideoSurfaceFrame = (FrameLayout) findViewById(R.id.video_surface_frame);
        mVideoSurface = (SurfaceView) findViewById(R.id.video_surface);
        // The subtitle surface is used only when libvlc reports support for it, so
        // mSubtitlesSurface stays null otherwise and is passed on as null.
        if (HWDecoderUtil.HAS_SUBTITLES_SURFACE) {
            mSubtitlesSurface = (SurfaceView) findViewById(R.id.subtitles_surface);
            mSubtitlesSurface.setZOrderMediaOverlay(true);
            mSubtitlesSurface.getHolder().setFormat(PixelFormat.TRANSPARENT);
        }

        channelCollection = new ChannelCollection(this, this);
        channelCollection.parseChannels();

        findViewById(R.id.main_background).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTvOverlay(false);
            }
        });
    }

    private void showTvOverlay(boolean autoFocus) {
        // The overlay needs a bound service that is already playing a channel. currentChannel is
        // refreshed from the service so the overlay shows what is actually playing.
        if (!isFinishing() && playService != null && playService.getCurrentChannel() != null) {
            currentChannel = playService.getCurrentChannel();
            if (tvOverlay != null) {
                // The previous overlay is dismissed first so only one is on screen.
                tvOverlay.dismiss();
            }

            tvOverlay = TvOverlay.newInstance(currentChannel.number, currentChannel.name, currentChannel.resolution, playService.getChannelAudio(), playService.getChannelSubs(), channelHistory, autoFocus);
            tvOverlay.show(getSupportFragmentManager(), "tv_overlay");
        } else {
            Log.w(TAG, "TvOverlay: service or channel is null!");
        }
    }

    public void showSettingsOverlay() {
        // Both track arrays default to empty and the selection to 0 when nothing is loaded. Before
        // the service is bound there is nothing to apply the settings to, so nothing opens.
        if (playService == null) {
            return;
        }
        final MediaPlayer mediaPlayer = playService.getMediaPlayer();
        MediaPlayer.TrackDescription[] audioTrackDescription = new MediaPlayer.TrackDescription[0];
        int currentAudio = 0;
        MediaPlayer.TrackDescription[] spuTrackDescription = new MediaPlayer.TrackDescription[0];
        int currentSpu = 0;

        // Tracks are read only when media is loaded; otherwise the dialog gets empty arrays and
        // selection 0.
        if (mediaPlayer != null && mediaPlayer.getMedia() != null) {
            audioTrackDescription = mediaPlayer.getAudioTracks();
            currentAudio = mediaPlayer.getAudioTrack();
            spuTrackDescription = mediaPlayer.getSpuTracks();
            currentSpu = mediaPlayer.getSpuTrack();
        }

        SettingsDialog settingsDialog = SettingsDialog.newInstance(PlayService.CURRENT_SIZE, audioTrackDescription, currentAudio, spuTrackDescription, currentSpu);
        settingsDialog.show(getSupportFragmentManager(), "settings");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (channelMedia != null) {
            channelMedia.release();
        }
        // Unbinding alone would leave the started service running, so it is also stopped
        // explicitly.
        unbindService(serviceConnection);
        stopService(new Intent(getBaseContext(), PlayService.class));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Starting the service before binding keeps it alive independently of the binding until
        // onDestroy stops it. History is loaded here so currentChannel is already set when
        // onServiceConnected runs.
        startService(new Intent(getBaseContext(), PlayService.class));
        bindService(new Intent(this, PlayService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        loadChannelHistory();
        paused = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only takes effect when the service is already bound; on a fresh start, playback is
        // started from onServiceConnected instead.
        if (playService != null) {
            playService.startShow();
        }
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // SYSTEM_UI_FLAG_VISIBLE means the system bars came back. The overlay only shows
                // when no dialog is open, so it does not stack over one.
                if (visibility == View.SYSTEM_UI_FLAG_VISIBLE && ((AppClass) getApplication()).getDialogCount() == 0) {
                    showTvOverlay(false);
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
        if (playService != null) {
            playService.stopPlaying();
        }
        if (mOnLayoutChangeListener != null) {
            mVideoSurfaceFrame.removeOnLayoutChangeListener(mOnLayoutChangeListener);
            // Cleared so a later pause does not try to remove the same listener again.
            mOnLayoutChangeListener = null;
        }
        saveChannelHistory();
        // Detached so returning system bars cannot open the overlay while the activity is paused.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(null);
    }

    /**
     * Each entry is stored under its channel number as a string. The loop follows map order,
     * oldest first, so the last key written is the most recent channel.
     */
    private void saveChannelHistory() {
        JSONObject jsonObject = new JSONObject();
        for (Map.Entry<Integer, ChannelHistoryItem> entry : channelHistory.entrySet()) {
            try {
                jsonObject.put(String.valueOf(entry.getKey()), entry.getValue().toJson());
            } catch (JSONException ignored) { }
        }

        // commit writes synchronously, so the history is on disk before the pause completes.
        shared.edit().putString("saved_channels", jsonObject.toString()).commit();
    }

    private void loadChannelHistory() {
        // Loads only into an empty map, so a restart after a pause keeps the in-memory history.
        // Missing or invalid stored JSON raises JSONException, which is swallowed, leaving history
        // empty.
        if (channelHistory.size() == 0) {
            try {
                JSONObject jsonObject = new JSONObject(shared.getString("saved_channels", ""));
                JSONArray names = jsonObject.names();
                if (names != null) {
                    for (int i = 0; i < names.length(); i++) {
                        ChannelHistoryItem channelHistoryItem = new ChannelHistoryItem(jsonObject.optJSONObject(names.optString(i, "")));
                        // The map key comes from the JSON key parsed back to an int, with 0 used
                        // when it cannot be parsed.
                        channelHistory.put(names.optInt(i, 0), channelHistoryItem);
                        // Only the last stored entry, the most recent channel, becomes
                        // currentChannel.
                        if (i == names.length() - 1) {
                            Channel ch = new Channel();
                            ch.name = channelHistoryItem.getName();
                            ch.number = channelHistoryItem.getNumber();
                            ch.uri = channelHistoryItem.getUrl();
                            ch.resolution = "";
                            // Hardware decoding defaults to on unless an earlier decoder error
                            // stored false under this URI.
                            ch.hardwareAcceleration = shared.getBoolean(channelHistoryItem.getUrl(), true);
                            currentChannel = ch;
                        }
                    }
                }
            } catch (JSONException ignored) {
            }
        }
    }

    /**
     * Requires a bound playService. The surfaces are handed over before the channel is set and the
     * show starts.
     */
    private void startPlayback() {
        playService.mVideoSurface = mVideoSurface;
        playService.mSubtitlesSurface = mSubtitlesSurface;
        playService.mVideoSurfaceFrame = mVideoSurfaceFrame;
        playService.setCurrentChannel(currentChannel);
        playService.startShow();
    }

    @Override
    public void onChannelSelected(int number, String name, String link) {
        if (playService != null) {
            Channel ch = new Channel();
            ch.name = name;
            ch.number = number;
            ch.uri = link;
            ch.resolution = "";
            ch.hardwareAcceleration = shared.getBoolean(link, true);
            currentChannel = ch;

            hideSystemUi();

            // The toast appears only when the link differs, ignoring case, from what the service
            // plays; picking the playing channel again just restarts it.
            if (!playService.getCurrentChannel().uri.equalsIgnoreCase(link)) {
                showChannelToast();
            }
            startPlayback();

        }
    }

    private void showChannelToast() {
        if (channelToast != null) {
            channelToast.cancel();
        }
        channelToast = Toast.makeText(this, currentChannel.number + ". " + currentChannel.name, Toast.LENGTH_SHORT);
        channelToast.show();
    }

    private void hideSystemUi() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        final View decorView = getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
        decorView.setSystemUiVisibility(uiOptions);
    }

    public ChannelCollection getChannelCollection() {
        return channelCollection;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean useEvent = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                showTvOverlay(true);
                useEvent = true;
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // Passes the 0-based index of the current channel; ChannelCollection picks the
                // neighbour and reports back through onChannelSelected.
                channelCollection.previousChannel(currentChannel.number - 1);
                useEvent = true;
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                channelCollection.nextChannel(currentChannel.number - 1);
                useEvent = true;
                break;
            case KeyEvent.KEYCODE_MENU:
                showSettingsOverlay();
                useEvent = true;
                break;
        }
        // Keys not handled above go to the default handling, such as back.
        return !useEvent ? super.onKeyDown(keyCode, event) : true;
    }

    @Override
    public void onAspectRatioChanged(int aspectRatio) {
        // These settings callbacks call the service directly and assume it is bound.
        playService.changeAspect(aspectRatio);
    }

    @Override
    public void onAudioChange(int audioTrack) {
        playService.setAudio(audioTrack);
    }

    @Override
    public void onSubtitleChange(int subtitleTrack) {
        playService.setSubtitle(subtitleTrack);
    }

    @Override
    public int getDecorWindowWidth() {
        return getWindow().getDecorView().getWidth();
    }

    @Override
    public int getDecorWindowHeight() {
        return getWindow().getDecorView().getHeight();
    }

    @MainThread
    @Override
    public void hardwareAccelerationError() {
        // Switches the failing channel to software decoding. The flag is stored under its URI so
        // later selections of that channel read false. The service is then restarted: unbind
        // (ignored if not bound), stop, start and bind. The new connection resumes this channel
        // because its URI is not empty.
        if (serviceConnection != null && playService != null) {
            currentChannel = playService.getCurrentChannel();
            currentChannel.hardwareAcceleration = false;
            shared.edit().putBoolean(currentChannel.uri, false).apply();
            try {
                unbindService(serviceConnection);
            } catch (IllegalArgumentException ignored) {
                Log.w(TAG, "hardwareAccelerationError no service registered");
            }
        }
        stopService(new Intent(getBaseContext(), PlayService.class));
        // Posted to the UI thread so the toast is shown there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(VideoActivity.this, getString(R.string.switch_to_software_acceleration), Toast.LENGTH_SHORT).show();
            }
        });
        startService(new Intent(getBaseContext(), PlayService.class));
        bindService(new Intent(this, PlayService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void addChannelToHistory(Channel channel) {
        // Removing the entry first moves a re-watched channel to the end, because putting an
        // existing key into a LinkedHashMap keeps its old position.
        if (channelHistory.containsKey(channel.number)) {
            channelHistory.remove(channel.number);
        }

        ChannelHistoryItem channelHistoryItem = new ChannelHistoryItem();
        channelHistoryItem.setName(channel.name);
        channelHistoryItem.setUrl(channel.uri);
        channelHistoryItem.setNumber(channel.number);
        // At ten entries the first, oldest one is evicted. With channels 3, 7 and eight others
        // stored, adding channel 12 drops channel 3.
        if (channelHistory.size() == 10) {
            Iterator<Map.Entry<Integer, ChannelHistoryItem>> iterator = channelHistory.entrySet().iterator();
            int oldestNumber = 0;
            if (iterator.hasNext()) {
                Map.Entry<Integer, ChannelHistoryItem> entry = iterator.next();
                oldestNumber = entry.getKey();
            }
            channelHistory.remove(oldestNumber);
        }
        channelHistory.put(channel.number, channelHistoryItem);
        // An open overlay is updated so its history list shows the change at once.
        if (tvOverlay != null) {
            tvOverlay.updateHistory(channelHistory);
        }
    }


    @Override
    public void retakeFocus() {
        if (mVideoSurfaceFrame != null) {
            mVideoSurfaceFrame.requestFocus();
        }
    }

    @Override
    public void checkChannelsInput() {
        // An empty collection means no playlist is loaded, so the playlist options dialog opens.
        if (channelCollection.channelMap.size() == 0) {
            TvOverlay.playlistOptionsDialog(this, 0);
        }
    }

    public void rescanChannels() {
        // Resets the current channel and in-memory history, reparses, opens the grid, and clears
        // the stored category and history so they do not point at the old list.
        currentChannel = new Channel();
        channelHistory.clear();
        channelCollection = new ChannelCollection(this, this);
        channelCollection.parseChannels();
        channelCollection.showChannelCollection(-1);
        shared.edit().putString("selected_category", "")
                .putString("saved_channels", "")
                .commit();
        if (playService != null) {
            playService.stopPlaying();
        }
    }
}
