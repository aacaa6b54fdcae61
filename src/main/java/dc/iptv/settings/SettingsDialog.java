/*
 * A full-screen dialog fragment lets the user step through aspect ratio, audio track, subtitle
 * track, hardware or software decoding, and deinterlace method, using arrow buttons or D-pad
 * left/right. newInstance seeds the aspect index and the filtered track lists before any view
 * exists. onCreate opens the shared preferences that every later step reads and writes. When the
 * host is an AppActivity, aspect, audio and subtitle changes are saved and passed straight to it.
 * Decoding and deinterlace choices are saved per channel URI and applied by replaying the current
 * channel after a one-second timer, and the menu key or a tap outside the frame dismisses the
 * dialog.
 */
package dc.iptv.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dc.iptv.R;
import dc.iptv.VideoActivity;
import dc.iptv.extendables.AppActivity;
import dc.iptv.extendables.Channel;
import dc.iptv.tvgrid.ChannelCollection;
import dc.iptv.utils.Statics;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.videolan.libvlc.MediaPlayer;

public class SettingsDialog extends DialogFragment {
    /**
     * Index into both aspectNames and aspectValues; newInstance sets it from the caller, so it
     * must lie in 0..6 or the first getString in onCreateView indexes past the array.
     */
    int selectedAspectRatio = 0;
    /**
     * The position in this array is what gets stored under "dm_" plus the channel URI, so
     * reordering entries changes the meaning of every saved value.
     */
    public static int[] deinterlaceMethods = {R.string.discard, R.string.blend, R.string.mean, R.string.bob, R.string.linear, R.string.x, R.string.yadif, R.string.yadif2x, R.string.phosphor, R.string.ivtc};
    public static int[] aspectNames = {R.string.best_fit, R.string.fit_horizontal, R.string.fit_vertical, R.string.fill, R.string.ar_16_9, R.string.ar_4_3, R.string.original_size};
    /**
     * Parallel to aspectNames; the value saved as "default_aspect" and handed to the activity
     * comes from here rather than from the index, although the two are currently equal.
     */
    public static int[] aspectValues = {0, 1, 2, 3, 4, 5, 6};
    /**
     * Only a starting value; onCreateView replaces it from preferences before anything reads it.
     */
    int selectedDeinterlaceMethod = 3;
    View mainView;
    SharedPreferences shared;
    /**
     * Holds at most one pending channel reload; each new change cancels the previous one.
     */
    Timer timer;
    List<MediaPlayer.TrackDescription> audioTracks = new ArrayList<>();
    int selectedAudioTrackPosition = 0;
    List<MediaPlayer.TrackDescription> subtitleTracks = new ArrayList<>();
    int selectedSubtitleTrackPosition = 0;
    /**
     * Stays true unless the host is a VideoActivity, in which case onCreateView reads it from
     * preferences under the bare channel URI key.
     */
    boolean hardwareAcc = true;
    /**
     * Stays empty when the host is not a VideoActivity, so the decoding key is then "" and the
     * deinterlace key is just "dm_".
     */
    String channelLink = "";

    /**
     * The two track arguments are ids, not list positions; the track setup runs here so the lists
     * already exist when onCreateView decides whether to wire the language and subtitle arrows.
     */
    public static SettingsDialog newInstance(int currentAspect, MediaPlayer.TrackDescription[] audios, int currentAudioTrack, MediaPlayer.TrackDescription[] subs, int currentSubtitleTrack) {
        SettingsDialog fragment = new SettingsDialog();
        fragment.selectedAspectRatio = currentAspect;

        fragment.setupAudioSettings(audios, currentAudioTrack);
        fragment.setupSubtitleSettings(subs, currentSubtitleTrack);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before onCreateView and every change method, since all of them use shared
        // without a null check.
        shared = getActivity().getSharedPreferences("channel_app_prefs", Context.MODE_PRIVATE);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.SettingsOverlay);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.settings_dialog, null);

        ((TextView) mainView.findViewById(R.id.aspect_name)).setText(getString(aspectNames[selectedAspectRatio]));

        mainView.findViewById(R.id.prev_aspect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeAspect(-1);
            }
        });
        mainView.findViewById(R.id.next_aspect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeAspect(1);
            }
        });
        // On key-up, left and right simulate clicks on the arrow buttons, so D-pad input reuses
        // the click logic. Returning false leaves the event unconsumed, so normal focus handling
        // still sees it.
        mainView.findViewById(R.id.setting_aspect).setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int code, KeyEvent keyEvent) {
                if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                    switch (code) {
                        case KeyEvent.KEYCODE_MENU:
                            closeDialog();
                            break;
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                            mainView.findViewById(R.id.prev_aspect).performClick();
                            break;
                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                            mainView.findViewById(R.id.next_aspect).performClick();
                            break;
                    }
                }
                return false;
            }
        });

        // The arrows get listeners only when at least one track exists; with an empty list
        // changeAudio would index position -1, and the label keeps its layout text.
        if (audioTracks.size() > 0) {
            ((TextView) mainView.findViewById(R.id.lang_name)).setText(Statics.getLanguageName(audioTracks.get(selectedAudioTrackPosition).name));
            mainView.findViewById(R.id.prev_lang).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeAudio(-1);
                }
            });
            mainView.findViewById(R.id.next_lang).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeAudio(1);
                }
            });
        }
        // Set even with no tracks; performClick on an arrow with no listener then does nothing.
        mainView.findViewById(R.id.setting_language).setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int code, KeyEvent keyEvent) {
                if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                    switch (code) {
                        case KeyEvent.KEYCODE_MENU:
                            closeDialog();
                            break;
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                            mainView.findViewById(R.id.prev_lang).performClick();
                            break;
                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                            mainView.findViewById(R.id.next_lang).performClick();
                            break;
                    }
                }
                return false;
            }
        });

        // Same guard as for audio, so changeSubtitle never runs on an empty list.
        if (subtitleTracks.size() > 0) {
            ((TextView) mainView.findViewById(R.id.subs_name)).setText(getSubtitleName(subtitleTracks.get(selectedSubtitleTrackPosition).name));
            mainView.findViewById(R.id.prev_subs).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeSubtitle(-1);
                }
            });
            mainView.findViewById(R.id.next_subs).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeSubtitle(1);
                }
            });
        }
        mainView.findViewById(R.id.setting_subtitle).setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int code, KeyEvent keyEvent) {
                if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                    switch (code) {
                        case KeyEvent.KEYCODE_MENU:
                            closeDialog();
                            break;
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                            mainView.findViewById(R.id.prev_subs).performClick();
                            break;
                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                            mainView.findViewById(R.id.next_subs).performClick();
                            break;
                    }
                }
                return false;
            }
        });

        // Only a VideoActivity supplies a channel URI; otherwise the decoding label is never set
        // from code and hardwareAcc stays true.
        if (getActivity() != null && getActivity() instanceof VideoActivity) {
            channelLink = ((VideoActivity) getActivity()).currentChannel.uri;
            hardwareAcc = shared.getBoolean(channelLink, true);

            changeAccelerationText();
        }

        // Both arrows toggle, because there are only two states; each press saves the new value
        // and schedules a reload.
        mainView.findViewById(R.id.next_decode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeAccelerationSetting();
                changeAccelerationText();
            }
        });
        mainView.findViewById(R.id.prev_decode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeAccelerationSetting();
                changeAccelerationText();
            }
        });
        mainView.findViewById(R.id.setting_decoding).setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int code, KeyEvent keyEvent) {
                if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                    switch (code) {
                        case KeyEvent.KEYCODE_MENU:
                            closeDialog();
                            break;
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                            mainView.findViewById(R.id.prev_decode).performClick();
                            break;
                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                            mainView.findViewById(R.id.next_decode).performClick();
                            break;
                    }
                }
                return false;
            }
        });

        mainView.findViewById(R.id.next_deinterlace).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeDeinterlaceMethod(1);
            }
        });
        mainView.findViewById(R.id.prev_deinterlace).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeDeinterlaceMethod(-1);
            }
        });

        mainView.findViewById(R.id.setting_deinterlacing).setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_MENU:
                            closeDialog();
                            break;
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                            mainView.findViewById(R.id.prev_deinterlace).performClick();
                            break;
                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                            mainView.findViewById(R.id.next_deinterlace).performClick();
                            break;
                    }
                }
                return false;
            }
        });

        // Runs for any host, so without a VideoActivity the key is just "dm_".
        selectedDeinterlaceMethod = shared.getInt("dm_" + channelLink, 3); // method 3 is Bob
        setDeinterlaceMethodText();

        // The root fills the screen (see onStart), so a tap anywhere outside the inner frame lands
        // here and closes the dialog.
        mainView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDialog();
            }
        });
        mainView.findViewById(R.id.settings_dialog_frame).setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int code, KeyEvent keyEvent) {
                if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                    switch (code) {
                        case KeyEvent.KEYCODE_MENU:
                            closeDialog();
                            break;
                    }
                }
                return false;
            }
        });
        // Gives the frame initial focus so its key listener receives the menu key as soon as the
        // dialog opens.
        mainView.findViewById(R.id.settings_dialog_frame).requestFocus();
        // Making the frame clickable lets it take taps inside it, so they never reach the root's
        // dismiss listener.
        mainView.findViewById(R.id.settings_dialog_frame).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Block the click event
            }
        });

        return mainView;
    }

    /**
     * Flips the value, saves it under the channel URI, then replays the channel so the change is
     * acted on.
     */
    private void changeAccelerationSetting() {
        hardwareAcc = !hardwareAcc;
        shared.edit().putBoolean(channelLink, hardwareAcc).apply();
        reloadChannel();
    }

    /**
     * Wraps at both ends: index 9 plus 1 gives 10, which is above 9, so it becomes 0; index 0
     * minus 1 gives -1, so it becomes 9.
     */
    private void changeDeinterlaceMethod(int dir) {
        selectedDeinterlaceMethod += dir;
        if (selectedDeinterlaceMethod > deinterlaceMethods.length - 1)
            selectedDeinterlaceMethod = 0;
        else if (selectedDeinterlaceMethod < 0)
            selectedDeinterlaceMethod = deinterlaceMethods.length - 1;
        setDeinterlaceMethodText();
        shared.edit().putInt("dm_" + channelLink, selectedDeinterlaceMethod).apply();
        reloadChannel();
    }

    /**
     * Debounces reloads: three quick presses cancel the first two timers, and one
     * onChannelSelected call fires about a second after the last press. The activity is captured
     * at schedule time, and runOnUiThread moves the listener call onto the UI thread. A channel
     * with an empty URI is skipped.
     */
    private void reloadChannel() {
        final FragmentActivity activity = getActivity();
        if (timer != null) {
            timer.cancel();
            // A cancelled Timer cannot take new tasks, which is why a fresh one is created below.
            timer.purge();
        }
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (activity != null && activity instanceof ChannelCollection.ChannelChangedListener && activity instanceof VideoActivity) {
                            Channel channel = ((VideoActivity) activity).currentChannel;
                            if (!channel.uri.isEmpty())
                                ((ChannelCollection.ChannelChangedListener) activity).onChannelSelected(channel.number, channel.name, channel.uri);
                        }
                    }
                });
            }
        }, 1000);

    }

    private void setDeinterlaceMethodText() {
        ((TextView) mainView.findViewById(R.id.deinterlace_name)).setText(getString(deinterlaceMethods[selectedDeinterlaceMethod]));
    }

    private void changeAccelerationText() {
        ((TextView) mainView.findViewById(R.id.decode_name)).setText(getString(hardwareAcc ? R.string.hw_decoding : R.string.sw_decoding));
    }

    private void closeDialog() {
        dismiss();
    }

    /**
     * Matches "teletext" case-insensitively and adds "[Teletext]" on a second line of the label,
     * so two tracks in the same language can be told apart.
     */
    private String getSubtitleName(String name) {
        String res = Statics.getLanguageName(name);
        if (name.toLowerCase().contains("teletext")) {
            res += "\n";
            res += "[Teletext]";
        }
        return res;
    }

    /**
     * Wraps like the deinterlace list, so 0 with -1 goes to 6 and 6 with +1 goes to 0. The saved
     * "default_aspect" key is global, not per channel.
     */
    private void changeAspect(int direction) {
        // Translate selected values to previous or next
        if (direction == -1 && selectedAspectRatio == 0)
            selectedAspectRatio = aspectNames.length - 1;
        else if (direction == 1 && selectedAspectRatio == aspectNames.length - 1)
            selectedAspectRatio = 0;
        else
            selectedAspectRatio += direction;
        // Update TextViews
        ((TextView) mainView.findViewById(R.id.aspect_name)).setText(getString(aspectNames[selectedAspectRatio]));
        // Save selected values
        shared.edit().putInt("default_aspect", aspectValues[selectedAspectRatio]).apply();
        // Pass new values to activity if it is a AppActivity
        if (getActivity() instanceof AppActivity)
            ((AppActivity) getActivity()).onAspectRatioChanged(aspectValues[selectedAspectRatio]);
    }

    /**
     * Tracks with id 0 or below are dropped, so the audio list can come out empty. The selected
     * position is the list index whose id equals currentTrackId. If no id matches, or audios is
     * null, it falls back to 0.
     */
    private void setupAudioSettings(MediaPlayer.TrackDescription[] audios, int currentTrackId) {
        // These locals shadow the fields, which are replaced only after the new list is complete.
        List<MediaPlayer.TrackDescription> audioTracks = new ArrayList<>();
        int selectedAudioTrackPosition = 0;
        if (audios != null) {
            for (MediaPlayer.TrackDescription track : audios) {
                if (track.id > 0)
                    audioTracks.add(track);
            }
            // Find track position
            for (int i = 0; i < audioTracks.size(); i++) {
                // The loop does not break, so if several tracks share the id, the last match wins.
                if (audioTracks.get(i).id == currentTrackId)
                    selectedAudioTrackPosition = i;
            }
        }
        this.selectedAudioTrackPosition = selectedAudioTrackPosition;
        this.audioTracks = audioTracks;
    }

    /**
     * Unlike audio, every subtitle track is kept, including any with a non-positive id. If no id
     * matches currentTrackId, the selection falls back to index 0.
     */
    private void setupSubtitleSettings(MediaPlayer.TrackDescription[] subs, int currentTrackId) {
        // Mirrors the audio setup, building the list in locals before assigning the fields.
        List<MediaPlayer.TrackDescription> subtitleTracks = new ArrayList<>();
        int selectedSubtitleTrackPosition = 0;
        if (subs != null) {
            for (MediaPlayer.TrackDescription track : subs) {
                subtitleTracks.add(track);
            }
            for (int i = 0; i < subtitleTracks.size(); i++) {
                // As with audio, the last matching id wins.
                if (subtitleTracks.get(i).id == currentTrackId)
                    selectedSubtitleTrackPosition = i;
            }
        }
        this.selectedSubtitleTrackPosition = selectedSubtitleTrackPosition;
        this.subtitleTracks = subtitleTracks;
    }

    /**
     * Needs a non-empty list, which the wiring in onCreateView ensures. At position 2 of 3, +1
     * wraps to 0. The language name is saved as "default_audio", while the activity receives the
     * track id.
     */
    private void changeAudio(int direction) {
        // Translate selected values to previous or next
        if (direction == -1 && selectedAudioTrackPosition == 0)
            selectedAudioTrackPosition = audioTracks.size() - 1;
        else if (direction == 1 && selectedAudioTrackPosition == audioTracks.size() - 1)
            selectedAudioTrackPosition = 0;
        else
            selectedAudioTrackPosition += direction;
        // Update TextViews
        ((TextView) mainView.findViewById(R.id.lang_name)).setText(Statics.getLanguageName(audioTracks.get(selectedAudioTrackPosition).name));
        // Save selected values
        shared.edit().putString("default_audio", Statics.getLanguageName(audioTracks.get(selectedAudioTrackPosition).name)).apply();
        // Pass new values to activity if it is a AppActivity
        if (getActivity() instanceof AppActivity)
            ((AppActivity) getActivity()).onAudioChange(audioTracks.get(selectedAudioTrackPosition).id);
    }

    /**
     * The saved name comes from getLanguageName without the teletext suffix, while the label uses
     * getSubtitleName. The activity receives the track id.
     */
    private void changeSubtitle(int direction) {
        // Translate selected values to previous or next
        if (direction == -1 && selectedSubtitleTrackPosition == 0)
            selectedSubtitleTrackPosition = subtitleTracks.size() - 1;
        else if (direction == 1 && selectedSubtitleTrackPosition == subtitleTracks.size() - 1)
            selectedSubtitleTrackPosition = 0;
        else
            selectedSubtitleTrackPosition += direction;
        // Update TextViews
        ((TextView) mainView.findViewById(R.id.subs_name)).setText(getSubtitleName(subtitleTracks.get(selectedSubtitleTrackPosition).name));
        // Save selected values
        shared.edit().putString("default_subtitle", Statics.getLanguageName(subtitleTracks.get(selectedSubtitleTrackPosition).name)).apply();
        // Pass new values to activity if it is a AppActivity
        if (getActivity() instanceof AppActivity)
            ((AppActivity) getActivity()).onSubtitleChange(subtitleTracks.get(selectedSubtitleTrackPosition).id);
    }

    /**
     * Stretches the dialog window to fill the screen after super.onStart has created it, so the
     * root view covers everything and outside taps reach its dismiss listener.
     */
    @Override
    public void onStart() {
        super.onStart();
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }
}
