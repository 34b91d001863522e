package app.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Files for a screen's pictures: the file the camera writes to, and a local file for a picked
 * picture's URI.
 */
public class ActivityHelper {

    private final Activity activity;

    public ActivityHelper(Activity activity) {
        this.activity = activity;
    }

    /** A new file in the app's pictures folder (shared through the FileProvider) for the camera. */
    public File createImageFile() {
        File folder = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (folder == null) folder = activity.getFilesDir();
        folder.mkdirs();
        return new File(folder, "IMG_" + System.currentTimeMillis() + ".jpg");
    }

    /**
     * The local file of a picture: the file itself for a file URI, else a copy of the content in
     * the cache folder; null when the URI cannot be read.
     */
    public static File getFileFromUri(Context context, ContentResolver resolver, Uri uri) {
        if (uri == null) return null;
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) return new File(uri.getPath());
        File copy = new File(context.getCacheDir(), "picked_" + System.currentTimeMillis() + ".jpg");
        try (InputStream in = resolver.openInputStream(uri); OutputStream out = new FileOutputStream(copy)) {
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) != -1; ) out.write(buffer, 0, read);
            return copy;
        } catch (IOException | NullPointerException | SecurityException e) {
            AppLogger.logError(ActivityHelper.class.getSimpleName(), e);
            return null;
        }
    }

    /** The path of getFileFromUri's file, or "" when the URI cannot be read. */
    public String getRealPathFromUri(Uri uri) {
        File file = getFileFromUri(activity, activity.getContentResolver(), uri);
        return file == null ? "" : file.getPath();
    }
}
