package dc.iptv.fileexplorer;

import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import dc.iptv.R;
import dc.iptv.VideoActivity;
import dc.iptv.extendables.AppActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a playlist, from a link or from a file, to list.m3u in the cache dir off the UI thread,
 * then has the activity load it. When the copy fails, the user is asked for a playlist again.
 */
public class FileMover extends AsyncTask<Void, Void, Boolean> {
    private final String TAG = "FileMover";
    private final AppCompatActivity activity;
    private final boolean fromUrl;
    private final String source;

    public FileMover(AppCompatActivity activity, boolean fromUrl, String source) {
        this.activity = activity;
        this.fromUrl = fromUrl;
        this.source = source;
        // Starting in the constructor means creating a FileMover runs it; THREAD_POOL_EXECUTOR
        // keeps it from waiting behind other AsyncTasks on the default serial executor.
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // A server that answers with an error status makes openStream throw too.
        try (InputStream in = fromUrl ? new URL(source).openStream() : new FileInputStream(source);
             OutputStream out = new FileOutputStream(new File(activity.getCacheDir(), "list.m3u"))) {
            byte[] buffer = new byte[8192];
            // -1 marks the end of the stream; a read may fill only part of the buffer, so only
            // read bytes are written.
            for (int read; (read = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, read);
            }
            return true;
        } catch (IOException e) {
            Log.w(TAG, "doInBackground: cannot copy " + source, e);
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean copied) {
        // Runs on the UI thread. The activity must be a VideoActivity on success and an
        // AppActivity on failure, or the cast throws.
        if (copied) {
            ((VideoActivity) activity).rescanChannels();
        } else {
            Toast.makeText(activity, activity.getString(R.string.destination_unreachable), Toast.LENGTH_SHORT).show();
            ((AppActivity) activity).checkChannelsInput();
        }
    }
}
