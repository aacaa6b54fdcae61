/*
 * Application-wide state shared by the app's activities: it starts Crashlytics at launch, lazily
 * builds one Volley request queue, counts open dialogs and keeps a list of registered AppActivity
 * instances. Dialogs call registerDialog and unRegisterDialog around their lifetime. Each
 * unregister gives focus back to the first registered activity, and when the count reaches zero it
 * also re-hides that activity's system bars.
 */
package dc.iptv;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.view.WindowManager;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.crashlytics.android.Crashlytics;

import dc.iptv.extendables.AppActivity;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.List;

public class AppClass extends Application {
    String TAG = "AppClass";
    int dialogCount = 0;
    private RequestQueue requestQueue;
    List<AppActivity> activities = new ArrayList<>();

    /**
     * Built on the first call and reused after that, so every caller shares one queue.
     */
    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
            requestQueue.start();
        }
        return requestQueue;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());
    }

    public synchronized void registerDialog() {
        dialogCount++;
    }

    public synchronized void unRegisterDialog() {
        dialogCount--;
        // An unregister with no matching register would push the count below zero, so it is
        // clamped back to 0.
        if (dialogCount < 0) {
            dialogCount = 0;
        }
        if (getDialogCount() == 0 && activities.size() > 0) {
            activities.get(0).getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            final View decorView = activities.get(0).getWindow().getDecorView();
            // Hiding is delayed one second and the count is checked again, so a dialog opened
            // during the delay keeps the bars visible.
            decorView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getDialogCount() == 0) {
                        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
                        decorView.setSystemUiVisibility(uiOptions);
                    }
                }
            }, 1000);
        }
        if (activities.size() > 0) {
            activities.get(0).retakeFocus();
        }
    }

    public void registerActivity(AppActivity activity) {
        activities.add(activity);
    }

    public void unRegisterActivity(Activity activity) {
        activities.remove(activity);
    }

    public synchronized int getDialogCount() {
        return dialogCount;
    }

}
