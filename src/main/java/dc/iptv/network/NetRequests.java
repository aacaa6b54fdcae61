package dc.iptv.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;

import dc.iptv.AppClass;

/**
 * Network work of the screens: whether a network is up, and channel logos through the app's
 * shared Volley queue.
 */
public class NetRequests {
    private final Context context;

    public NetRequests(Context context) {
        this.context = context;
    }

    public boolean networkState() {
        final ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
        // No active network gives null, which counts as offline.
        return activeInfo != null && activeInfo.isConnected();
    }

    /**
     * The image at url becomes the view's background when it arrives; a failed load leaves the
     * view as it was.
     */
    public void imageBackgroundRequest(String url, final View view) {
        // A max width and height of 0 decode the bitmap at full size, and the error listener is
        // null. The application context must be AppClass for the queue.
        ImageRequest request = new ImageRequest(url, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                view.setBackgroundDrawable(new BitmapDrawable(view.getResources(), response));
            }
        }, 0, 0, ImageView.ScaleType.CENTER_INSIDE, Bitmap.Config.ARGB_8888, null);
        ((AppClass) context.getApplicationContext()).getRequestQueue().add(request);
    }
}
