/*
 * Downloads one image on a background thread and, back on the main thread, puts it into an
 * ImageView held only weakly. A response other than 200, an I/O error or a body that can't be
 * decoded gives null, and a null bitmap or a view already collected leaves the view as it was.
 */
package jp.co.dranorix.habapp.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 画像URLをダウンロードしてImageViewに表示する。失敗したときは表示を変えない。
 */
public class ImageManager extends AsyncTask<String, Void, Bitmap> {
    private static final String TAG = "ImageManager";

    // 画面が閉じられた後まで保持しない
    private final WeakReference<ImageView> mImageViewRef;

    public ImageManager(ImageView imageView) {
        mImageViewRef = new WeakReference<>(imageView);
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        HttpURLConnection con = null;
        try {
            // Only the first execute argument is read as the URL; any further arguments are
            // ignored.
            con = (HttpURLConnection) new URL(urls[0]).openConnection();
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (InputStream in = con.getInputStream()) {
                // decodeStream returns null for data it cannot decode, and onPostExecute then
                // treats it like a failed download.
                return BitmapFactory.decodeStream(in);
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            return null;
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        ImageView imageView = mImageViewRef.get();
        if (bitmap != null && imageView != null) {
            imageView.setImageBitmap(bitmap);
        }
    }
}
