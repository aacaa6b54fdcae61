/*
 * Extends ScrollView so that a single listener, set through setOnScrollChangedListener, is told
 * after each change of scroll position; the new and old offsets are not passed on.
 */
package dc.iptv.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that tells a listener each time it scrolls.
 */
public class AppScrollView extends ScrollView {
    private OnScrollChangedListener onScrollChangedListener;

    public AppScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollChangedListener(OnScrollChangedListener onScrollChangedListener) {
        this.onScrollChangedListener = onScrollChangedListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // With no listener set, this behaves like a plain ScrollView.
        if (onScrollChangedListener != null) {
            onScrollChangedListener.scrollChanged();
        }
    }

    public interface OnScrollChangedListener {
        void scrollChanged();
    }
}
