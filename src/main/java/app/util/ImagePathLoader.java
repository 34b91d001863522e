/*
 * execute starts a new thread for scaledDown, then posts the resulting path to the main looper so
 * the callback set by setCallback runs on the UI thread. Whenever no copy is written, the original
 * path comes back unchanged.
 */
package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Prepares a picked picture for upload off the main thread: a picture larger than MAX_SIDE pixels
 * is halved until it fits, into a JPEG copy in the cache folder; the callback gets the path to
 * upload.
 */
public class ImagePathLoader {

    private static final int MAX_SIDE = 1280;

    private final Context context;
    private PathCallback callback;

    public interface PathCallback {
        void onPathLoaded(String path);
    }

    public ImagePathLoader(Context context) {
        this.context = context.getApplicationContext();
    }

    public ImagePathLoader setCallback(PathCallback callback) {
        this.callback = callback;
        return this;
    }

    public void execute(String path) {
        Handler mainThread = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            String loaded = scaledDown(path);
            mainThread.post(() -> {
                // The callback is read only when the result arrives, so one set after execute
                // still gets it; with none set the path is dropped.
                if (callback != null) callback.onPathLoaded(loaded);
            });
        }).start();
    }

    private String scaledDown(String path) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // Only the size is read here; an unreadable file leaves outWidth at -1, so it counts as
        // small enough and its path is returned as is.
        BitmapFactory.decodeFile(path, bounds);
        int side = Math.max(bounds.outWidth, bounds.outHeight);
        if (side <= MAX_SIDE) return path;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 2;
        while (side / options.inSampleSize > MAX_SIDE) options.inSampleSize *= 2;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) return path;
        File scaled = new File(context.getCacheDir(), "upload_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream out = new FileOutputStream(scaled)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
            return scaled.getPath();
        } catch (IOException e) {
            AppLogger.logError(ImagePathLoader.class.getSimpleName(), e);
            return path;
        }
    }
}
