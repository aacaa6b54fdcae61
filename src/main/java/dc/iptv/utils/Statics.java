/*
 * Holds shared constants for preferences, intent actions and player defaults. Its helpers pull a
 * bracketed language name from a track label, log numeric media events by name, list libVLC
 * options and build the image-update broadcast intent.
 */
package dc.iptv.utils;

import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.videolan.libvlc.Media;

public class Statics {

    public static final String SHARED_NAME = "channel_app_prefs";
    public static final String SAVED_CHANNEL_HISTORY = "saved_channels";
    public static final String SELECTED_CATEGORY = "selected_category";

    /**
     * This is the action string for screenshot-ready broadcasts, and receivers filter on it.
     */
    public static class IntentActions {
        public static final String IMG_UPDATE = "screenshot.action.update";
    }

    public static final String DEFAULT_SUBTITLE_LANGUAGE = "default_subtitle";
    public static final String DEFAULT_AUDIO_LANGUAGE = "default_audio";
    public static final String DEFAULT_ASPECT_RATIO = "default_aspect";

    /**
     * The greedy group takes everything from the first "[" to the last "]": "Track 1 - [English]"
     * gives "English", "[a] x [b]" gives "a] x [b", and a label with no bracket pair gives "-".
     */
    public static String getLanguageName(String string){
        Pattern pattern = Pattern.compile("\\[((.+))\\]");
        Matcher matcher = pattern.matcher(string);
        if (matcher.find())
            return matcher.group(1);
        return "-";

    }

    /**
     * Builds a fresh code-to-name map on every call and logs the code and its name, or "not found"
     * for codes outside 0 to 7; the names are padded to equal width so log lines align.
     */
    public static void logMediaEvent(int event){
        String TAG = "MediaEvent";
        Map<Integer,String> eventsMap = new HashMap<>();
        eventsMap.put(0, "MetaChanged     ");
        eventsMap.put(1, "SubItemAdded    ");
        eventsMap.put(2, "DurationChanged ");
        eventsMap.put(3, "ParsedChanged   ");
        eventsMap.put(4, "Freed           ");
        eventsMap.put(5, "StateChanged    ");
        eventsMap.put(6, "SubItemTreeAdded");
        eventsMap.put(7, "ParsedStatus    ");
        Log.d(TAG, "onEvent: ----------Media.Event "+event+" --------------------------");
        Log.d("Media.Event", "onEvent: "+(eventsMap.containsKey(event)?eventsMap.get(event):"not found"));
    }
    
    /**
     * Works like logMediaEvent for player events 256 to 278, and prints "no event" for any other
     * code.
     */
    public static void logMediaPlayerEvent(int event){
        String TAG = "MediaPlayerEvent";
        Map<Integer,String> eventsMap = new HashMap<>();
        eventsMap.put(256, "MediaChanged    ");
        eventsMap.put(257, "NothingSpecial  ");
        eventsMap.put(258, "Opening         ");
        eventsMap.put(259, "Buffering       ");
        eventsMap.put(260, "Playing         ");
        eventsMap.put(261, "Paused          ");
        eventsMap.put(262, "Stopped         ");
        eventsMap.put(263, "Forward         ");
        eventsMap.put(264, "Backward        ");
        eventsMap.put(265, "EndReached      ");
        eventsMap.put(266, "EncounteredError");
        eventsMap.put(267, "TimeChanged     ");
        eventsMap.put(268, "PositionChanged ");
        eventsMap.put(269, "SeekableChanged ");
        eventsMap.put(270, "PausableChanged ");
        eventsMap.put(271, "TitleChanged    ");
        eventsMap.put(272, "SnapshotTaken   ");
        eventsMap.put(273, "LengthChanged   ");
        eventsMap.put(274, "Vout            ");
        eventsMap.put(275, "ScrambledChanged");
        eventsMap.put(276, "ESAdded         ");
        eventsMap.put(277, "ESDeleted       ");
        eventsMap.put(278, "ESSelected      ");
        Log.d(TAG, "onEvent: ------------MediaPlayer.Event-----------------------");
        Log.d("MediaPlayer.Event","onEvent: "+ event);
        Log.d("MediaPlayer.Event","onEvent: "+(eventsMap.get(event)!=null?eventsMap.get(event):"no event"));
    }

    /**
     * Returns a new list on each call, so a caller's changes do not affect later calls.
     */
    public static ArrayList<String> getVlcOptions(){
        ArrayList<String> options = new ArrayList<>();
        options.add("--avcodec-skip-frame");
        options.add("--http-reconnect");
        options.add("--video-filter=deinterlace");
        options.add("--deinterlace=-1");
        return options;
    }

    public static Media addOptions(Media media){
        return media;
    }

    /**
     * Carries the thumbnail name in the "item" extra; ScreenShotMaker sends one of these after
     * each grab attempt.
     */
    public static Intent getPictureIntent(String name) {
        Intent intent = new Intent();
        intent.setAction(IntentActions.IMG_UPDATE);
        intent.putExtra("item", name);
        return intent;
    }
    
}
