/*
 * Starting the app with no playlist saved must show the activity and a list dialog offering two
 * ways to load one: enter a URL, or choose a file, in that order.
 */
package dc.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AlertDialog;
import android.widget.ListAdapter;

import org.junit.Test;

public class StartTest extends AppTest {

    @Test
    public void startWithoutPlaylistAsksHowToLoadOne() {
        startApp();

        AlertDialog prompt = latestAlert();
        assertTrue(activity.getWindow().getDecorView().isShown());
        ListAdapter items = prompt.getListView().getAdapter();
        assertEquals(2, items.getCount());
        assertEquals("Enter a playlist URL", items.getItem(0));
        assertEquals("Choose a file from storage", items.getItem(1));
    }
}
