/*
 * Decodes an image file into a bitmap on a background thread, then shows it in the given ImageView
 * on the UI thread; a missing or undecodable file leaves the view unchanged.
 */
package dc.iptv.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.File;

public class ImgLoader extends AsyncTask<Void,Object,Void> {
    
    ImageView imageView;
    String path="";
    Bitmap bitmap=null;
    String TAG="IMGLOADER";
    
    public ImgLoader(ImageView imageView, String path) {
        this.imageView = imageView;
        this.path = path;
    }
    
    @Override protected void onPreExecute() {
        super.onPreExecute();
    }
    
    @Override protected Void doInBackground(Void... voids) {
        File imgFile = new File(path);
        // A path that is absent or names a directory skips decoding, so bitmap stays null.
        if (imgFile.isFile()) {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inPreferredConfig = Bitmap.Config.ARGB_8888;
            bitmap = BitmapFactory.decodeFile(path, o);
        }
        return null;
    }
    
    @Override protected void onPostExecute(Void aVoid) {
        // decodeFile returns null for data it cannot decode, and this check covers that case too.
        if (bitmap!=null) {
            try {
                imageView.setImageBitmap(bitmap);
            } catch (Exception e) {
            }
        }
        super.onPostExecute(aVoid);
    }

}
