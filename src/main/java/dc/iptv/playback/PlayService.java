/*
 * Plays one channel stream at a time through libVLC onto surface views that the bound client
 * assigns, and reports back through a PlaybackClient. startShow builds a fresh engine with the
 * channel's deinterlace option and a fresh player, then hands off to createPlayer, which attaches
 * the views, creates the media and starts async parsing. When parsing reports a change, a
 * background reachability probe decides whether the media is put on the player and played. Player
 * events then reveal the video, apply default tracks, record history and retry once on error.
 * Layout changes and new video sizes both go through updateVideoSurfaces, which sizes the views by
 * the static CURRENT_SIZE mode. startShow reads preferences loaded in onStartCommand, so the
 * service must be started as well as bound.
 */
package dc.iptv.playback;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.FrameLayout;
import android.widget.Toast;

import dc.iptv.R;
import dc.iptv.extendables.Channel;
import dc.iptv.extendables.PlaybackClient;
import dc.iptv.settings.SettingsDialog;
import dc.iptv.utils.ScreenShotMaker;
import dc.iptv.utils.Statics;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

public class PlayService extends Service implements IVLCVout.Callback {

	private final String TAG = "servisas";
	/**
	 * Video geometry from the last onNewLayout. These stay zero until then, which makes
	 * updateVideoSurfaces return early.
	 */
	private int mVideoHeight = 0;
	private int mVideoWidth = 0;
	private int mVideoVisibleHeight = 0;
	private int mVideoVisibleWidth = 0;
	private int mVideoSarNum = 0;
	private int mVideoSarDen = 0;
	/**
	 * Sizing modes read by updateVideoSurfaces. The same ints are stored under default_aspect and
	 * passed to changeAspect.
	 */
	private static final int SURFACE_BEST_FIT = 0;
	private static final int SURFACE_FIT_HORIZONTAL = 1;
	private static final int SURFACE_FIT_VERTICAL = 2;
	private static final int SURFACE_FILL = 3;
	private static final int SURFACE_16_9 = 4;
	private static final int SURFACE_4_3 = 5;
	private static final int SURFACE_ORIGINAL = 6;
	/**
	 * Static, so every instance shares one mode. It starts as fill and is replaced on each start
	 * by the default_aspect preference, which falls back to best fit.
	 */
	public static int CURRENT_SIZE = SURFACE_FILL;

	private View.OnLayoutChangeListener mOnLayoutChangeListener = null;


	/**
	 * Bound to the thread that constructs the service. It lets layout-driven resizes run later and
	 * merge into one.
	 */
	private final Handler mHandler = new Handler();

	public FrameLayout mVideoSurfaceFrame = null;
	public SurfaceView mVideoSurface = null;
	public SurfaceView mSubtitlesSurface = null;

	public LibVLC mLibVLC = null;
	private MediaPlayer mMediaPlayer = null;
	private PlaybackClient playbackClient;
	private Media channelMedia;

	private Channel currentChannel = new Channel();

	/**
	 * Set on unbind. After that, player events only stop playback.
	 */
	private boolean wasServiceStopped = false;

	private ScreenShotMaker screenShotMaker;

	private Toast toast;

	private SharedPreferences shared;

	public PlayService() {
	}

	/**
	 * Gives clients this very instance through getService, so callers must run in the same
	 * process.
	 */
	private IBinder socketBinder = new SocketBinder();

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		return socketBinder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Preferences are reloaded on every start command; startShow and the track pickers depend
		// on this field.
		shared = getSharedPreferences("channel_app_prefs", MODE_PRIVATE);
		CURRENT_SIZE = shared.getInt("default_aspect", SURFACE_BEST_FIT);

		screenShotMaker = new ScreenShotMaker(this);
		// The system may recreate the service after killing it. The intent is not read here, so a
		// null intent on restart does no harm.
		return START_STICKY;
	}

	public void setPlaybackClient(PlaybackClient playbackClient) {
		this.playbackClient = playbackClient;
	}

	public void startShow() {
		final ArrayList<String> args = Statics.getVlcOptions();
		int deinterlaceMethod = shared.getInt("dm_" + currentChannel.uri, 3);
		String deinterlaceMode = getString(SettingsDialog.deinterlaceMethods[deinterlaceMethod]).toLowerCase();
		args.add("--sout-deinterlace-mode=" + deinterlaceMode);
		// Kept so the old engine is released only after the player built on it is gone.
		final LibVLC previousLibVLC = mLibVLC;
		mLibVLC = new LibVLC(args);
		// Clears the old media's listeners before the player is replaced, so its late events don't
		// reach the new session.
		stopPlaying();
		if(mMediaPlayer == null){
			mMediaPlayer = new MediaPlayer(mLibVLC);
		}else{
			mMediaPlayer.release();
			mMediaPlayer = new MediaPlayer(mLibVLC);
		}
		// The previous engine goes once the player that used it is released.
		if (previousLibVLC != null) {
			previousLibVLC.release();
		}
		createPlayer();
	}

	public void pause() {
		if (mMediaPlayer != null) {
			// Acts only while playing, so a second pause does nothing.
			if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.pause();
				Log.d(TAG, "pause: PAUSE.........");
			}
		}
	}

	public void stopPlaying() {
		if (mMediaPlayer != null) {
			Media media = mMediaPlayer.getMedia();
			// A player with no media is left as it is. The listeners are cleared before stop, so
			// mEventListener never sees this Stopped event or shows its toast.
			if (media != null) {
				media.setEventListener(null);
				mMediaPlayer.setEventListener(null);
				mMediaPlayer.stop();
				mMediaPlayer.setMedia(null);
				mMediaPlayer.release();
				media.release();
			}
		}
	}


	public void resume() {
		if (mMediaPlayer != null) {
			// Rather than calling play on the paused player, resume rebuilds the engine and
			// player.
			if (!mMediaPlayer.isPlaying()) {
				startShow();
			}
		}
	}

	private void createPlayer() {
		if (!validateLocation(currentChannel.uri)) {
			showToast(getString(R.string.bad_location));
		} else {

			// Hidden until the first TimeChanged event, so the previous picture or a blank surface
			// isn't shown while loading.
			mVideoSurfaceFrame.setVisibility(View.INVISIBLE);

			final IVLCVout vlcVout = mMediaPlayer.getVLCVout();
			// Views must be detached before they can be handed to this player's output again.
			if (vlcVout.areViewsAttached()) {
				vlcVout.detachViews();
			}

			// Views are attached only when a subtitles surface has been assigned.
			if (mSubtitlesSurface != null && !vlcVout.areViewsAttached()) {
				vlcVout.setVideoView(mVideoSurface);
				vlcVout.setSubtitlesView(mSubtitlesSurface);
				vlcVout.attachViews();
				vlcVout.addCallback(this);
			}

			channelMedia = new Media(mLibVLC, Uri.parse(currentChannel.uri));
			// The channel's flag sets both whether hardware decoding is enabled and whether it is
			// forced.
			channelMedia.setHWDecoderEnabled(currentChannel.hardwareAcceleration, currentChannel.hardwareAcceleration);

			channelMedia = Statics.addOptions(channelMedia);
			channelMedia.setEventListener(mMediaEventListener);
			// Nothing is set on the player yet. The ParsedChanged event from this parse makes
			// mMediaEventListener start playback.
			channelMedia.parseAsync();

			mMediaPlayer.setEventListener(mEventListener);

			// make sure we don't leak previous layout listener
			if (mOnLayoutChangeListener == null) {
				mOnLayoutChangeListener = new View.OnLayoutChangeListener() {
					private final Runnable mRunnable = new Runnable() {
						@Override
						public void run() {
							updateVideoSurfaces();
						}
					};

					@Override
					public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
						// Removing and re-posting the runnable means a burst of layout passes
						// causes one resize.
						if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
							mHandler.removeCallbacks(mRunnable);
							mHandler.post(mRunnable);
						}
					}
				};
			}
			mVideoSurfaceFrame.addOnLayoutChangeListener(mOnLayoutChangeListener);
		}
	}

	@Override
	public void onHardwareAccelerationError(IVLCVout ivlcVout) {
		if (playbackClient != null) {
			playbackClient.hardwareAccelerationError();
		}
	}

	public class SocketBinder extends Binder {
		public PlayService getService() {
			return PlayService.this;
		}
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// The flag makes mEventListener stop playback on its next event even if stopSelf doesn't
		// destroy the service at once.
		wasServiceStopped = true;
		stopSelf();
		return super.onUnbind(intent);
	}

	@Override
	public void onDestroy() {
		// The player, its media and the engine go with the service.
		stopPlaying();
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
		}
		if (mLibVLC != null) {
			mLibVLC.release();
		}
		super.onDestroy();
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	@Override
	public void onNewLayout(IVLCVout vlcVout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
		// Shown as text, for example "1920 x 1080".
		currentChannel.resolution = width + " x " + height;

		mVideoWidth = width;
		mVideoHeight = height;
		mVideoVisibleWidth = visibleWidth;
		mVideoVisibleHeight = visibleHeight;
		mVideoSarNum = sarNum;
		mVideoSarDen = sarDen;
		updateVideoSurfaces();
	}

	@Override
	public void onSurfacesCreated(IVLCVout vlcVout) {
	}

	@Override
	public void onSurfacesDestroyed(IVLCVout vlcVout) {
	}

	private boolean validateLocation(String location) {
		// matches needs the whole string to fit, and "\\w+" allows letters, digits and underscore
		// in the scheme.
		String regex = "\\w+://.+";
		return location.matches(regex);
	}

	private void updateVideoSurfaces() {
		// There is no video geometry until onNewLayout has run.
		if (mVideoWidth * mVideoHeight == 0) {
			return;
		}
		//Resize view
		int sw = 0;
		int sh = 0;
		// Without a client both sizes stay zero, so the method returns at the size check below
		// after setWindowSize(0, 0).
		if (playbackClient != null) {
			sw = playbackClient.getDecorWindowWidth();
			sh = playbackClient.getDecorWindowHeight();
		}

		mMediaPlayer.getVLCVout().setWindowSize(sw, sh);

		double dw = sw, dh = sh;
		final boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

		// Swaps sizes that disagree with the orientation. A 1080 x 1920 window in landscape
		// becomes 1920 x 1080.
		if (sw > sh && isPortrait || sw < sh && !isPortrait) {
			dw = sh;
			dh = sw;
		}

		if (dw * dh == 0) {
			Log.e(TAG, "Invalid surface size");
			return;
		}

		// compute the aspect ratio
		double ar, vw;
		// Equal numbers, including 0/0, mean square pixels. Otherwise the width is scaled: 720 x
		// 576 visible with SAR 64/45 gives vw = 1024 and ar ≈ 1.778.
		if (mVideoSarDen == mVideoSarNum) {
			/* No indication about the density, assuming 1:1 */
			vw = mVideoVisibleWidth;
			ar =  (double)mVideoVisibleWidth / mVideoVisibleHeight;
		} else {
			/* Use the specified aspect ratio */
			vw = mVideoVisibleWidth * (double) mVideoSarNum / mVideoSarDen;
			ar = vw / mVideoVisibleHeight;
		}

		// compute the display aspect ratio
		double dar = dw / dh;

		// Best fit on a 1920 x 1200 window with ar 1.778: dar 1.6 < ar, so dh = 1920 / 1.778 =
		// 1080 and dw stays 1920. Fill keeps the window size and stretches; original uses source
		// pixels.
		switch (CURRENT_SIZE) {
			case SURFACE_BEST_FIT:
				if (dar < ar)
					dh = dw / ar;
				else
					dw = dh * ar;
				break;
			case SURFACE_FIT_HORIZONTAL:
				dh = dw / ar;
				break;
			case SURFACE_FIT_VERTICAL:
				dw = dh * ar;
				break;
			case SURFACE_FILL:
				break;
			case SURFACE_16_9:
				ar = 16.0 / 9.0;
				if (dar < ar)
					dh = dw / ar;
				else
					dw = dh * ar;
				break;
			case SURFACE_4_3:
				ar = 4.0 / 3.0;
				if (dar < ar)
					dh = dw / ar;
				else
					dw = dh * ar;
				break;
			case SURFACE_ORIGINAL:
				dh = mVideoVisibleHeight;
				dw = vw;
				break;
		}

		// set display size
		ViewGroup.LayoutParams lp = mVideoSurface.getLayoutParams();
		// The surface is scaled by full over visible size, so padding falls outside the frame.
		// Height 1088 with 1080 visible and dh 1080 gives 1088.
		lp.width = (int) Math.ceil(dw * mVideoWidth / mVideoVisibleWidth);
		lp.height = (int) Math.ceil(dh * mVideoHeight / mVideoVisibleHeight);
		mVideoSurface.setLayoutParams(lp);
		if (mSubtitlesSurface != null)
			mSubtitlesSurface.setLayoutParams(lp);

		// set frame size (crop if necessary)
		lp = mVideoSurfaceFrame.getLayoutParams();
		// Floor keeps the frame no larger than the computed area, and the frame crops the bigger
		// surface.
		lp.width = (int) Math.floor(dw);
		lp.height = (int) Math.floor(dh);
		mVideoSurfaceFrame.setLayoutParams(lp);

		mVideoSurface.invalidate();
		if (mSubtitlesSurface != null)
			mSubtitlesSurface.invalidate();
	}

	private MediaPlayer.EventListener mEventListener = new MediaPlayer.EventListener() {

		@Override
		public void onEvent(MediaPlayer.Event event) {

			// Once unbound, events of any type only lead to a stop.
			if (wasServiceStopped) {
				if (mMediaPlayer.isPlaying()) {
					stopPlaying();
				}
			} else {
				switch (event.type) {
					case MediaPlayer.Event.TimeChanged:
						// first progress of a new stream: show the video and apply defaults
						if (mVideoSurfaceFrame.getVisibility() != View.VISIBLE) {

							mVideoSurfaceFrame.setVisibility(View.VISIBLE);

							autoSelectAudio();
							autoSelectSubs();
							takeScreenShot();
							if (playbackClient != null) {
								playbackClient.addChannelToHistory(currentChannel);
							}
						}
						break;

					case MediaPlayer.Event.Stopped:
						// A stop after an automatic retry is not announced.
						if (currentChannel.retryCount == 0) {
							showToast(getString(R.string.playback_stopped));
						}
						break;

					case MediaPlayer.Event.EncounteredError:
						// With a network, an error triggers one automatic restart. retryCount
						// stays at 1, and nothing here resets it, so later errors on this channel
						// only show the toast.
						if (networkState()) {
							showToast(getString(R.string.encountered_error));
							if (currentChannel.retryCount == 0) {
								currentChannel.retryCount++;
								startShow();
								break;
							}
						} else {
							showToast(getString(R.string.no_connection));
						}
						break;
					default:
						break;
				}
			}
		}
	};

	/**
	 * Playback starts only after the media finishes parsing and, for an HTTP link, a reachability
	 * probe succeeds.
	 * beingProcessed makes sure only one probe runs at a time for the current channel.
	 */
	private Media.EventListener mMediaEventListener = new Media.EventListener() {
		@Override
		public void onEvent(Media.Event event) {
			if (mMediaPlayer != null) {
				if (event.type == Media.Event.ParsedChanged) {
					// A parse event that arrives while playing is ignored.
					if (!mMediaPlayer.isPlaying()) {
						if (!currentChannel.beingProcessed) {
							currentChannel.beingProcessed = true;
							new AsyncTask<Void, Void, Void>() {
								int response = -1;
								String link = "";

								@Override
								protected void onPreExecute() {
									super.onPreExecute();
									// Captured on the main thread, so onPostExecute can tell
									// whether the channel changed during the probe.
									link = currentChannel.uri;
								}

								@Override
								protected Void doInBackground(Void... params) {
									try {
										HttpURLConnection con = (HttpURLConnection) new URL(link).openConnection();
										// Connecting and reading the answer are bounded. Any
										// failure leaves response at -1.
										con.setConnectTimeout(3000);
										con.setReadTimeout(3000);
										response = con.getResponseCode();
										con.disconnect();
									} catch (IOException | ClassCastException | NullPointerException ignored) {
									}
									return null;
								}

								@Override
								protected void onPostExecute(Void aVoid) {
									// The result is dropped if another channel was selected
									// meanwhile or the player is gone.
									if (link.equals(currentChannel.uri) && mMediaPlayer != null) {

										// Any HTTP status counts as reachable, including error
										// codes. A link that is not HTTP (udp, rtp, rtsp) cannot
										// be probed and goes to the player as it is.
										if (response > 0 || !URLUtil.isNetworkUrl(link)) {
											try {
												mMediaPlayer.setMedia(channelMedia);
												mMediaPlayer.play();
											} catch (IllegalStateException ignored) {
											}

											// Wipes leftover subtitle drawing from the previous
											// stream before the new one shows.
											final Canvas c = mSubtitlesSurface != null ? mSubtitlesSurface.getHolder().lockCanvas() : null;
											if (c != null) {
												c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
												mSubtitlesSurface.getHolder().unlockCanvasAndPost(c);
											}
										} else {
											showToast(getString(R.string.destination_unreachable));
										}
									} else {
										Log.d(TAG, "onPostExecute: skip");
									}
									// Cleared on every path, so a later parse event can start a
									// new probe.
									currentChannel.beingProcessed = false;
									super.onPostExecute(aVoid);
								}
							}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}
					}
				}
			}
		}
	};

	public boolean networkState() {
		final ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
		// No active network, or one not yet connected, counts as offline.
		return activeInfo != null && activeInfo.isConnected();
	}

	private void showToast(String message) {
		// Cancels the previous toast, so a new message replaces it at once instead of queuing.
		if (toast != null) {
			toast.cancel();
		}
		toast = Toast.makeText(PlayService.this, message, Toast.LENGTH_SHORT);
		toast.show();
	}

	private void autoSelectAudio() {
		String defaultLanguage = shared.getString("default_audio", "");
		int languageID = 0;
		if (mMediaPlayer.getAudioTracks() != null) {
			for (MediaPlayer.TrackDescription track : mMediaPlayer.getAudioTracks()) {
				// If several tracks match the preferred language, the last one wins.
				if (Statics.getLanguageName(track.name).equalsIgnoreCase(defaultLanguage)) {
					languageID = track.id;
				}
			}
		}
		// Zero also stands for "no match", so the current track is kept then.
		if (languageID != 0) {
			mMediaPlayer.setAudioTrack(languageID);
		}

	}

	private void autoSelectSubs() {
		String defaultLanguage = shared.getString("default_subtitle", "");

		int languageID = 0;
		int langCount = 0;
		if (mMediaPlayer.getSpuTracks() != null) {
			for (MediaPlayer.TrackDescription track : mMediaPlayer.getSpuTracks()) {
				if (Statics.getLanguageName(track.name).equalsIgnoreCase(defaultLanguage)) {
					langCount++;
					languageID = track.id;
				}
			}
			// When several subtitle tracks share the preferred language, the last one whose name
			// contains "dvb" replaces the plain last match.
			if (langCount > 1) {
				for (MediaPlayer.TrackDescription track : mMediaPlayer.getSpuTracks()) {
					if (Statics.getLanguageName(track.name).equalsIgnoreCase(defaultLanguage)) {
						if (track.name.toLowerCase().contains("dvb")) {
							languageID = track.id;
						}
					}
				}
			}
		}
		if (languageID != 0) {
			mMediaPlayer.setSpuTrack(languageID);
		}
		
	}

	public void setAudio(int audio) {
		if (mMediaPlayer != null) {
			// Any failure here is logged rather than passed to the caller.
			try {
				mMediaPlayer.setAudioTrack(audio);
			} catch (Exception e) {
				Log.w(TAG, "cannot set player audio. Instance not found!");
			}
		}
	}

	public void setSubtitle(int subtitle) {
		if (mMediaPlayer != null) {
			mMediaPlayer.setSpuTrack(subtitle);
		}
	}

	public Channel getCurrentChannel() {
		return currentChannel;
	}

	public void setCurrentChannel(Channel currentChannel) {
		this.currentChannel = currentChannel;
	}

	public String getChannelAudio() {
		String cLang = "-";
		try {
			if (mMediaPlayer != null) {
				if (mMediaPlayer.getAudioTracks() != null) {
					// Only a positive current track id is looked up. Otherwise "-" is returned,
					// and so it is when the player throws IllegalStateException.
					if (mMediaPlayer.getAudioTrack() > 0) {
						for (MediaPlayer.TrackDescription track : mMediaPlayer.getAudioTracks()) {
							if (track.id == mMediaPlayer.getAudioTrack()) {
								cLang = Statics.getLanguageName(track.name);
								break;
							}
						}
					}
				}
			}
		} catch (IllegalStateException ignored) {}
		return cLang;
	}

	public String getChannelSubs() {
		String cSubs = "-";
		try {
			if (mMediaPlayer != null) {
				if (mMediaPlayer.getSpuTracks() != null) {
					// Same lookup as getChannelAudio, but over subtitle tracks.
					if (mMediaPlayer.getSpuTrack() > 0) {
						for (MediaPlayer.TrackDescription track : mMediaPlayer.getSpuTracks()) {
							if (track.id == mMediaPlayer.getSpuTrack()) {
								cSubs = Statics.getLanguageName(track.name);
								break;
							}
						}
					}
				}
			}
		}catch(IllegalStateException ignored){}
		return cSubs;
	}

	public MediaPlayer getMediaPlayer() {
		return mMediaPlayer;
	}

	public void changeAspect(int aspect) {
		// Changes the shared mode for this session only; default_aspect is not written.
		CURRENT_SIZE = aspect;
		updateVideoSurfaces();
	}

	private void takeScreenShot() {
		// A screenshot is queued only for a channel with a name, a non-zero number and a location,
		// keyed by that number.
		if (!currentChannel.name.isEmpty() && currentChannel.number != 0 && !currentChannel.uri.isEmpty()) {
			screenShotMaker.addScreenshotQueue(String.valueOf(currentChannel.number), currentChannel);
		}
	}

	public void mediaMetaInfo() {
		Log.d(TAG, "mediaMetaInfo: ----------------------");
		Media m = mMediaPlayer.getMedia();
		if(m != null){
			// Logs each meta index from 0 to 25 of the player's current media.
			for (int i = 0; i < 26; i++) {
				Log.d(TAG, "mediaMetaInfo- " + i + ": " + m.getMeta(i));
			}
		}
		Log.d(TAG, "mediaMetaInfo: ----------------------");
	}
}
