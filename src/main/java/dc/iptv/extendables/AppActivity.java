package dc.iptv.extendables;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import dc.iptv.AppClass;

/**
 * An activity that AppClass knows of, so that dialogs closing can give it focus back, and that
 * takes the settings dialog's choices.
 */
public abstract class AppActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registration comes after super.onCreate and unregistration before super.onDestroy, so
        // AppClass holds an activity only while it is alive.
        super.onCreate(savedInstanceState);
        ((AppClass) getApplication()).registerActivity(this);
    }

    @Override
    protected void onDestroy() {
        ((AppClass) getApplication()).unRegisterActivity(this);
        super.onDestroy();
    }

    public abstract void onAspectRatioChanged(int aspectRatio);

    public abstract void onAudioChange(int audioTrack);

    public abstract void onSubtitleChange(int subtitleTrack);

    public abstract void retakeFocus();

    public abstract void checkChannelsInput();
}
