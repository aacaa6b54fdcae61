/*
 * Grabs a still frame from each queued channel stream and saves it as a PNG in the app cache, one
 * grab at a time. Requests sit in a name-keyed map. A ThumbMaker task takes one entry, writes the
 * file off the UI thread, drops the entry, broadcasts an image-update intent for that name, and
 * starts another task while entries remain. The thumbInProcess flag means adding a request only
 * starts a task when none is running.
 */
package dc.iptv.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import dc.iptv.R;
import dc.iptv.extendables.Channel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import wseemann.media.FFmpegMediaMetadataRetriever;

public class ScreenShotMaker{
    private final String TAG="ScreenShotMaker";
    private Context context;

    /**
     * Because the map is keyed by name, it holds at most one pending channel per name, and HashMap
     * iteration order means requests are not served in arrival order.
     */
    private Map<String,Channel> queue=new HashMap<>();
    private boolean thumbInProcess=false;
    
    public ScreenShotMaker(Context ctx) {
        context=ctx;
    }
    
    /**
     * The flag check relies on executeOnExecutor running onPreExecute, which sets thumbInProcess,
     * before it returns, so this is called from the UI thread.
     */
    public synchronized void addScreenshotQueue(String name,Channel channel){
        // Re-adding a name replaces its earlier channel, so only the latest request is kept.
        if (queue.containsKey(name))
            queue.remove(name);
        queue.put(name,channel);
        if (!thumbInProcess)
            new ThumbMaker().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    
    /**
     * Returns an arbitrary pending entry without removing it; the entry stays queued until
     * onPostExecute removes it.
     */
    public synchronized Map.Entry<String,Channel> getScreenshotItem(){
        if (queue.size()>0) {
            Iterator<Map.Entry<String,Channel>> it = queue.entrySet().iterator();
            if (it.hasNext()) 
                return it.next();
        }
        return null;
    }
    
    public synchronized void removeQueueItem(String name){
        queue.remove(name);
    }
    
    private class ThumbMaker extends AsyncTask<Void,Void,Void>{

        String CACHE_DIR=context.getCacheDir().getAbsolutePath();
        String name ="";
        Channel channel = null;
        Bitmap mImage;
        String filePath;
        /**
         * The dimension is already in pixels; width and height are the same value.
         */
        int width=(int) context.getResources().getDimension(R.dimen.screen_shot_size);
        int height=(int) context.getResources().getDimension(R.dimen.screen_shot_size);
        
        @Override protected void onPreExecute() {
            super.onPreExecute();
            Map.Entry<String,Channel> entry=getScreenshotItem();

            if (entry!=null) {
                name = entry.getKey();
                channel = entry.getValue();
            }
            else Log.w(TAG, "onPreExecute: NULL item!!!!!" );
            filePath = CACHE_DIR + "/" + name +".png";
            File f = new File(filePath);
            // Any old thumbnail for this name is deleted first, so a failed grab leaves no file
            // rather than a stale one.
            if (f.isFile())
                f.delete();
            thumbInProcess=true;
        }
        
        @Override protected Void doInBackground(Void... voids) {
            FFmpegMediaMetadataRetriever mmr = null;
            try {
                // Constructing the retriever loads its native library; if that fails, the task
                // returns with no image, but onPostExecute still clears the entry and broadcasts.
                mmr = new  FFmpegMediaMetadataRetriever();
            } catch (UnsatisfiedLinkError e){
                Log.e(TAG, "doInBackground: pirmas" );
                return null;}
            try {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                    mmr.setDataSource(channel.uri);
                else {

                    mmr.setDataSource(channel.uri, new HashMap<String, String>());
                }
            } catch (IllegalArgumentException e){Log.e(TAG, "doInBackground: andtras" );mmr.release();return null;}

            // The time is in microseconds, so this asks for the frame nearest two seconds in,
            // scaled to the configured square size; a null result writes nothing.
            mImage = mmr.getScaledFrameAtTime(2000000,FFmpegMediaMetadataRetriever.OPTION_CLOSEST,width,height);
            mmr.release();
            File f = new File(filePath);
            if (mImage!=null) {
                try {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality argument of 0 is ignored.
                    mImage.compress(Bitmap.CompressFormat.PNG, 0, bos);
                    byte[] bitmapdata = bos.toByteArray();
                    FileOutputStream fos = new FileOutputStream(f);
                    try {
                        fos.write(bitmapdata);
                        fos.flush();
                    } finally {
                        fos.close();
                    }
                    mImage = null;
                    f.renameTo(new File(filePath));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
        
        @Override protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // A request queued again for this name while the grab ran stays queued.
            if (queue.get(name) == channel)
                removeQueueItem(name);
            thumbInProcess=false;
            // The broadcast goes out whether or not a file was written, so a receiver may find no
            // file for the name.
            context.sendBroadcast(Statics.getPictureIntent(name));
            // Each finished task starts the next one, so the queue drains one stream at a time.
            if (queue.size()>0) {
                Log.d(TAG, "onPostExecute: launching new screenshot maker!! left: "+queue.size());
                new ThumbMaker().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }else {Log.d(TAG, "onPostExecute: Queue is empty!");}
        }
    }
}
