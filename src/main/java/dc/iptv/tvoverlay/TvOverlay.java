/*
 * Shows a channel info overlay on top of video playback and hides it on its own after a period
 * with no interaction. The creator calls newInstance, which fills fields through setters, and
 * onCreateView then builds the info text, icon and scroll behaviour. The first onStart fades the
 * view in, builds the recent-channel row and starts the hide timer. Each interaction calls
 * delayClosing to restart the countdown, and when it runs out fadeOutDialog animates the view and
 * then calls closeDialog. A receiver, registered only between onStart and onStop, reloads a
 * history thumbnail when a matching screenshot broadcast arrives; the static playlist dialogs use
 * the application's dialog counter.
 */
package dc.iptv.tvoverlay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.URLUtil;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import dc.iptv.AppClass;
import dc.iptv.R;
import dc.iptv.VideoActivity;
import dc.iptv.extendables.AppDialogFragment;
import dc.iptv.fileexplorer.FileMover;
import dc.iptv.fileexplorer.StorageExplorer;
import dc.iptv.network.NetRequests;
import dc.iptv.settings.SettingsDialog;
import dc.iptv.tvgrid.ChannelCollection;
import dc.iptv.utils.IconMaker;
import dc.iptv.utils.ImgLoader;
import dc.iptv.views.AppScrollView;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class TvOverlay extends AppDialogFragment {
	String channelName = "";
	int channelNumber = 0;
	String lang = "-";
	String subs = "-";
	String res = "-";
	String TAG = "TvOverlay";
	boolean autoFocus = false;
	/**
	 * Idle delay before the fade-out starts. Each delayClosing call restarts the full 3000 ms.
	 */
	long dialogHideTime = 3000; // ms
	/**
	 * Replaced on every delayClosing call. cancelDelay stops the previous timer first, so only the
	 * latest schedule can fire.
	 */
	Timer timer;
/**
 * Keyed by channel number. After setChannelHistory this map holds the caller's entries in reverse
 * order, and showChannelHistory skips its first entry.
 */
Map<Integer, ChannelHistoryItem> channelHistory = new LinkedHashMap<>();
	View mainView;
	/**
	 * Separates the first onStart from later ones. A later start, for example after the activity
	 * was stopped, dismisses the overlay instead of showing it again.
	 */
	boolean fragmentStarted = false;
	IconMaker iconMaker ;
	
	/**
	 * Maps a history key, as a string, to its thumbnail view so the screenshot receiver can find
	 * the view to reload. showChannelHistory clears and refills it.
	 */
	Map<String,ImageView> historyImageViews = new HashMap<>();
/**
 * Shared by the three buttons and every history item. It restarts the hide timer, enlarges the
 * focused view, scrolls it into sight, and on focus loss resets the view to the standard size.
 */
View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
	@Override
	public void onFocusChange(final View v, boolean hasFocus) {
		delayClosing();
		if (hasFocus) {
			// padidinam dydi
			LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) v.getLayoutParams();
			// Scales the current params by 1.2, for example 100 px becomes 120 px. Focus loss puts
			// back fresh params from getCItemParams instead of dividing, so repeated focus changes
			// cannot drift through rounding.
			p.width = (int) (p.width * 1.2);
			p.height = (int) (p.height * 1.2);
			v.setLayoutParams(p);
			// slinkinam scroll view
			switch (v.getId()) {
				case R.id.tv_overlay_channels:
					// Posting delays the scroll until after the layout pass caused by
					// setLayoutParams, so getTop reflects the new size. The 50 px offset leaves
					// some space above the button.
					mainView.findViewById(R.id.tv_overlay_channels).post(new Runnable() {
						@Override
						public void run() {
							((ScrollView)mainView.findViewById(R.id.overlay_scroll)).smoothScrollTo(0,mainView.findViewById(R.id.tv_overlay_channels).getTop() -50);
						}
					});
					break;
				case R.id.tv_overlay_settings:
					// The settings row sits at the bottom, so this scrolls to the bottom edge of
					// the scroll view.
					mainView.findViewById(R.id.overlay_scroll).post(new Runnable() {
						@Override
						public void run() {
							((ScrollView)mainView.findViewById(R.id.overlay_scroll)).smoothScrollTo(0,mainView.findViewById(R.id.overlay_scroll).getBottom());
						}
					});
					break;
			}
		} else {
			// sumazinam dydi
			v.setLayoutParams(getCItemParams());
		}
	}
};

/**
 * Read in onCreateView for the default_aspect index into SettingsDialog.aspectNames.
 */
private SharedPreferences shared;

	public TvOverlay () {
	}

	/**
	 * Stores the values through setters, not an arguments Bundle. The history passes through
	 * setChannelHistory, so its order is reversed here.
	 */
	public static TvOverlay newInstance(int number, String channelName, String resolution, String lang, String subs, Map<Integer, ChannelHistoryItem> channelHistory, boolean autoFocus) {
		TvOverlay tvOverlay = new TvOverlay();
		tvOverlay.setLang(lang);
		tvOverlay.setSubs(subs);
		tvOverlay.setChannelNumber(number);
		tvOverlay.setChannelName(channelName);

		tvOverlay.setChannelHistory(channelHistory);
		tvOverlay.setRes(resolution);
		tvOverlay.setAutoFocus(autoFocus);
		return tvOverlay;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		iconMaker = new IconMaker(getActivity());
		setStyle(STYLE_NORMAL, R.style.TvOverlay);
		// Handles "screenshot.action.update" broadcasts. When the "item" extra names a thumbnail
		// that is currently shown, it reloads <cacheDir>/<item>.png into that view and restarts
		// the hide timer. Any other names are ignored.
		screenshotReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.d(TAG, "onReceive: IMG update " + intent.toString());
				if (intent.getExtras() != null) {
					String name = intent.getExtras().getString("item");
					if (historyImageViews.containsKey(name)) {
						// yra tokia imageView
						String filePath = getActivity().getCacheDir().getAbsolutePath() + "/" + name + ".png";
						delayClosing();
						new ImgLoader(historyImageViews.get(name), filePath).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					}
				}
			}
		};

		shared = getActivity().getSharedPreferences("channel_app_prefs", Context.MODE_PRIVATE);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		mainView = inflater.inflate(R.layout.tv_overlay, null);
		// Tapping outside the inner controls dismisses the overlay at once.
		mainView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeDialog();
			}
		});
		// Builds two lines: the resolution plus the name of the saved aspect mode (index 0 if none
		// is saved), then a newline, then the language and subtitle labels with their values.
		String channelSubTitle = res + " " + getString(SettingsDialog.aspectNames[shared.getInt("default_aspect",0)]);
		channelSubTitle += "\n";
		channelSubTitle += getString(R.string.lang) + lang;
		channelSubTitle += ", ";
		channelSubTitle += getString(R.string.subs) + subs;

		((TextView) mainView.findViewById(R.id.tv_channel_info)).setText(channelSubTitle);
		// Tapping the info bar closes the overlay first and then opens the settings overlay.
		mainView.findViewById(R.id.tv_info_bar).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeDialog();
				((VideoActivity) getActivity()).showSettingsOverlay();
			}
		});

		((TextView) mainView.findViewById(R.id.tv_channel_name)).setText(channelName);
		((TextView) mainView.findViewById(R.id.tv_channel_number)).setText(String.valueOf(channelNumber));
		// Looks up the channel by name to get its icon link. A link that is a valid URL is loaded
		// remotely, but only while the network is available, and the letter is cleared. Otherwise
		// a generated icon is used with the name's first letter in upper case. With an empty name
		// neither branch runs.
		String link = "";
		if (getActivity() != null && getActivity() instanceof VideoActivity) {
			ChannelCollection.ChannelItem channelItem = ((VideoActivity) getActivity()).getChannelCollection().channelMap.get(channelName);
			if (channelItem != null) {
				link = channelItem.iconLink;
			}
		}
		if (!link.isEmpty() && URLUtil.isValidUrl(link) && new NetRequests(getActivity()).networkState()) {
			new NetRequests(getActivity()).imageBackgroundRequest(link, mainView.findViewById(R.id.channel_letter));
			((TextView) mainView.findViewById(R.id.channel_letter)).setText("");
		} else if (!channelName.isEmpty()) {
			mainView.findViewById(R.id.tv_channel_icon).setBackgroundDrawable(iconMaker.makeIcon());
			((TextView) mainView.findViewById(R.id.channel_letter)).setText( channelName.trim().substring(0, 1)
					.toUpperCase());
		}
		// Pauses the hide timer while a finger is down on the history row and restarts it on
		// release. It returns false so the scroll view still receives the touch.
		mainView.findViewById(R.id.tv_overlay_history_scroll).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						cancelDelay();
						break;
					case MotionEvent.ACTION_UP:
						delayClosing();
						break;
				}
				return false;
			}
		});
		// Makes the outer scroll height 1.8 times the item size, for example 100 px items give a
		// 180 px viewport.
		mainView.findViewById(R.id.overlay_scroll).getLayoutParams().height = (int) ((int) getResources().getDimension(R.dimen.channel_overlay_item_size)*1.8);
		((AppScrollView)mainView.findViewById(R.id.overlay_scroll)).setOnScrollChangedListener(new AppScrollView.OnScrollChangedListener() {
			@Override
			public void scrollChanged() {
			// Any scrolling keeps the overlay open by restarting the timer.
			delayClosing();
			}
		});
		return mainView;
	}

	BroadcastReceiver screenshotReceiver;
	@Override
	public void onStart() {
		super.onStart();
		if (!fragmentStarted) {
			fadeInDialog();
			showChannelHistory();
			delayClosing();
			fragmentStarted = true;
		} else {
			closeDialog();
		}
		// The receiver is registered here and unregistered in onStop, so thumbnails update only
		// while the fragment is started.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("screenshot.action.update");
		getActivity().registerReceiver(screenshotReceiver, intentFilter);
	}

	@Override
	public void onStop() {
		super.onStop();
			getActivity().unregisterReceiver(screenshotReceiver);
	}
	/**
	 * Stops any pending hide and dismisses. An IllegalStateException from dismiss is ignored, so a
	 * late timer or animation callback does not crash.
	 */
	private void closeDialog() {
		try {
			cancelDelay();
			dismiss();
		} catch (IllegalStateException e) {
		}
	}

	private void cancelDelay() {
		if (timer != null) {
			timer.cancel();
			// purge drops the cancelled tasks from the timer's queue.
			timer.purge();
		}
	}

	/**
	 * The task runs on the Timer's own thread, so it posts fadeOutDialog to the UI thread. If the
	 * fragment is already detached from its activity, nothing is done.
	 */
	private void delayClosing() {
		cancelDelay();
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							fadeOutDialog();
						}
					});
				}
			}
		}, dialogHideTime);
	}

	/**
	 * Animates the overlay in and wires the three buttons. Each button gets fresh size params, the
	 * shared focus listener and explicit D-pad targets: channels to settings on down, settings to
	 * channels on up and to playlist on right, playlist to settings on left. Other directions
	 * point back at the button itself so focus stays put.
	 */
	private void fadeInDialog() {
		Animation fadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
		mainView.startAnimation(fadeIn);
		View tvChannelsButton = mainView.findViewById(R.id.tv_overlay_channels);
		tvChannelsButton.setLayoutParams(getCItemParams());
		tvChannelsButton.setNextFocusDownId(R.id.tv_overlay_settings);
		tvChannelsButton.setNextFocusLeftId(R.id.tv_overlay_channels);
		tvChannelsButton.setNextFocusUpId(R.id.tv_overlay_channels);
		// The right target is locked only when there is at most one history entry, because then no
		// history item is shown. Otherwise right can move into the history row.
		if(channelHistory.size()<=1) {
			tvChannelsButton.setNextFocusRightId(R.id.tv_overlay_channels);
		}
		tvChannelsButton.setNextFocusForwardId(R.id.tv_overlay_channels);
		tvChannelsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With an empty channel list, opening the list makes no sense, so this offers the
				// playlist options instead. Otherwise it shows the list positioned at the current
				// channel number.
				if (((VideoActivity) getActivity()).getChannelCollection().channelMap.size() == 0) {
					playlistOptionsDialog((AppCompatActivity) TvOverlay.this.getActivity(), 1);
				} else {
					((VideoActivity) getActivity()).getChannelCollection().showChannelCollection(channelNumber);
				}
				closeDialog();
			}
		});
		Animation slideUp = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_up);
		// Without autoFocus the buttons cannot take focus in touch mode, and focus is parked on
		// the content wrapper so no button starts enlarged.
		tvChannelsButton.setFocusableInTouchMode(isAutoFocus());
		tvChannelsButton.setOnFocusChangeListener(onFocusChangeListener);
		if (isAutoFocus()) {
			tvChannelsButton.requestFocus();
		} else {
			mainView.findViewById(R.id.overlay_content_wrap).setFocusableInTouchMode(true);
			mainView.findViewById(R.id.overlay_content_wrap).requestFocus();
		}
		tvChannelsButton.startAnimation(slideUp);

		// Settings button


		View tvSettings = mainView.findViewById(R.id.tv_overlay_settings);
		tvSettings.setLayoutParams(getCItemParams());
		tvSettings.setFocusableInTouchMode(isAutoFocus());
		tvSettings.setOnFocusChangeListener(onFocusChangeListener);
		tvSettings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((VideoActivity) getActivity()).showSettingsOverlay();
				closeDialog();
			}
		});
		tvSettings.setNextFocusDownId(R.id.tv_overlay_settings);
		tvSettings.setNextFocusLeftId(R.id.tv_overlay_settings);
		tvSettings.setNextFocusRightId(R.id.tv_overlay_playlist);
		tvSettings.setNextFocusUpId(R.id.tv_overlay_channels);
		tvSettings.setNextFocusForwardId(R.id.tv_overlay_settings);

		// Playlits settings

		View playlistSetting = mainView.findViewById(R.id.tv_overlay_playlist);
		playlistSetting.setLayoutParams(getCItemParams());
		playlistSetting.setFocusableInTouchMode(isAutoFocus());
		playlistSetting.setOnFocusChangeListener(onFocusChangeListener);
		playlistSetting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				playlistOptionsDialog((AppCompatActivity) TvOverlay.this.getActivity(), 1);
				closeDialog();
			}
		});
		playlistSetting.setNextFocusDownId(R.id.tv_overlay_playlist);
		playlistSetting.setNextFocusLeftId(R.id.tv_overlay_settings);
		playlistSetting.setNextFocusRightId(R.id.tv_overlay_playlist);
		playlistSetting.setNextFocusUpId(R.id.tv_overlay_channels);
	}

	/**
	 * Returns a new square params object with equal margins on every call, so views never share
	 * one instance that the focus listener would then scale.
	 */
	private LinearLayout.LayoutParams getCItemParams() {
		int size = (int) getResources().getDimension(R.dimen.channel_overlay_item_size);
		int margin = (int) getResources().getDimension(R.dimen.channel_overlay_item_margins);
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(size, size);
		p.setMargins(margin, margin, margin, margin);
		return p;
	}

	/**
	 * Can be called while the overlay is showing. It keeps the overlay open, reverses and stores
	 * the new history, and rebuilds the row.
	 */
	public void updateHistory(Map<Integer, ChannelHistoryItem> channelHistory) {
		delayClosing();
		setChannelHistory(channelHistory);
		showChannelHistory();
	}
// dialogus propmtas pasirinkti
	public synchronized static void playlistOptionsDialog (final AppCompatActivity activity, int minCount) {
		if (( ((AppClass) activity.getApplication()).getDialogCount() <= minCount   )) {
			((AppClass) activity.getApplication()).registerDialog();
			final FragmentManager fm = activity.getSupportFragmentManager();
			AlertDialog.Builder ab = new AlertDialog.Builder(activity);
			String[] options = activity.getResources().getStringArray(R.array.playlist_options);
			ab.setTitle(activity.getString(R.string.choose_playlist_input_method));
			ab.setItems(options, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Item 0 asks for a URL. Item 1 registers another dialog and opens the storage
					// explorer.
					switch (which) {
						case 0:
							showUrlInput(activity);
							break;
						case 1:
							((AppClass) activity.getApplication()).registerDialog();
							new StorageExplorer().show(fm, "explore");
							break;
					}
				}
			});
			AlertDialog ad = ab.create();
			ad.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					((AppClass) activity.getApplication()).unRegisterDialog();
				}
			});
			ad.show();
		}
	}

	public static void showUrlInput(final AppCompatActivity activity) {
		AlertDialog.Builder ab = new AlertDialog.Builder(activity);
		ab.setTitle(activity.getString(R.string.enter_playlist_link));
		View v = activity.getLayoutInflater().inflate(R.layout.url_input_layout, null);
		final EditText input = (EditText) v.findViewById(R.id.url_edittext);
		ab.setView(v);
		ab.setPositiveButton(activity.getString(R.string.continue_), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (input.getText().toString().matches("\\w+://.+")) {
					new FileMover(activity, true, input.getText().toString());
				} else {
					Toast.makeText(activity, activity.getString(R.string.bad_location), Toast.LENGTH_SHORT).show();
				}
			}
		});
		ab.setNegativeButton(activity.getString(R.string.cancel_), null);
		AlertDialog ad = ab.create();
		ad.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				((AppClass) activity.getApplication()).registerDialog();
			}
		});
		ad.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				((AppClass) activity.getApplication()).unRegisterDialog();
			}
		});
		ad.show();
	}

	/**
	 * Rebuilds the recent-channel row from scratch. The first entry is skipped and the rest get
	 * staggered fade-ins of pos*100 ms: 100, 200, 300 ms and so on. If the dialog disappears
	 * partway, the loop stops and leaves only the items already added.
	 */
	private void showChannelHistory() {
		if (channelHistory != null && channelHistory.size() > 0 && getActivity() != null) {
			historyImageViews.clear();
			((LinearLayout) mainView.findViewById(R.id.channel_history_wrap)).removeAllViews();
			final LayoutInflater inflater = getActivity().getLayoutInflater();
			boolean first = true;
			int pos = 1;
			for (final Map.Entry<Integer, ChannelHistoryItem> entry : channelHistory.entrySet()) {
				if (!first) {
					if (getDialog() != null) {
						final View v = inflater.inflate(R.layout.overlay_channels_history_item, null);
						final ChannelHistoryItem channelHistoryItem = entry.getValue();
						// Thumbnails come from the cache file named after the channel key. The
						// same path is used by the screenshot receiver.
						String filePath = getActivity().getCacheDir().getAbsolutePath() + "/" + entry.getKey() + ".png";
						v.setLayoutParams(getCItemParams());
						// Each item stays invisible until its delayed fade-in ends, so it does not
						// appear before its animation starts.
						v.setVisibility(View.INVISIBLE);
						((TextView) v.findViewById(R.id.c_history_item_title)).setText(channelHistoryItem.getName());
						historyImageViews.put(String.valueOf(entry.getKey()), (ImageView) v.findViewById(R.id.c_history_item_icon));
						new ImgLoader((ImageView) v.findViewById(R.id.c_history_item_icon), filePath).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						v.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (getDialog() != null) {
									Animation fadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
									fadeIn.setAnimationListener(new Animation.AnimationListener() {
										@Override
										public void onAnimationStart(Animation animation) {

										}

										@Override
										public void onAnimationEnd(Animation animation) {
											v.setVisibility(View.VISIBLE);
										}

										@Override
										public void onAnimationRepeat(Animation animation) {

										}
									});
									v.startAnimation(fadeIn);
								}
							}
						}, pos * 100);
						v.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Switching channel requires the activity to implement
								// ChannelChangedListener. Otherwise the click does nothing and the
								// overlay stays open.
								if (getActivity() != null && getActivity() instanceof ChannelCollection.ChannelChangedListener) {
									((ChannelCollection.ChannelChangedListener) getActivity()).onChannelSelected(channelHistoryItem.getNumber(), channelHistoryItem.getName(), channelHistoryItem.getUrl());
									closeDialog();
								}
							}
						});
						v.setFocusableInTouchMode(true);
						v.setOnFocusChangeListener(onFocusChangeListener);
						((LinearLayout) mainView.findViewById(R.id.channel_history_wrap)).addView(v);
						pos++;
					} else {
						return;
					}
				} else {
					first = false;
				}
			}
		}
	}

	// Animuoti izeinimo efekta
	private void fadeOutDialog() {
		// With no activity, no animation can be loaded, so the overlay closes at once. Otherwise
		// it closes when the fade-out ends.
		if (getActivity() == null) {
			closeDialog();
		} else {
			final Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
			fadeOut.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					closeDialog();
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});
			mainView.startAnimation(fadeOut);
		}
	}

	public void setChannelName(String channelName) {
		this.channelName = channelName;
	}

	public void setChannelNumber(int channelNumber) {
		this.channelNumber = channelNumber;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}

	public void setSubs(String subs) {
		this.subs = subs;
	}

	public Map<Integer, ChannelHistoryItem> getChannelHistory() {
		return channelHistory;
	}

	/**
	 * A null or empty input gives a new empty map. Otherwise the entries are copied into a new map
	 * in reverse order, so keys 5, 7, 9 become 9, 7, 5, and the caller's map is left unchanged.
	 */
	public void setChannelHistory(Map<Integer, ChannelHistoryItem> channelHistory) {
		if (channelHistory == null || channelHistory.size() == 0) {
			this.channelHistory = new LinkedHashMap<>();
		} else {
			Map<Integer, ChannelHistoryItem> inverted = new LinkedHashMap<>();
			Integer[] raktai = channelHistory.keySet().toArray(new Integer[channelHistory.size()]);
			for (int i = raktai.length - 1; i > -1; i--) {
				inverted.put(raktai[i], channelHistory.get(raktai[i]));
			}
			this.channelHistory = inverted;
		}
	}

	public String getRes() {
		return res;
	}

	public void setRes(String res) {
		this.res = res;
	}

	public boolean isAutoFocus() {
		return autoFocus;
	}

	public void setAutoFocus(boolean autoFocus) {
		this.autoFocus = autoFocus;
	}


}
