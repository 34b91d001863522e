/*
 * Three static wrappers over android.util.Log that record a throwable's message and stack trace
 * under the caller's tag, two as errors and one as a warning.
 */
package app.util;

import android.util.Log;

/**
 * Writes caught errors to the log under the caller's tag.
 */
public class AppLogger {

    public static void logError(String tag, Throwable throwable) {
        // String.valueOf turns a missing message into the text "null".
        Log.e(tag, String.valueOf(throwable.getMessage()), throwable);
    }

    public static void logException(String tag, Exception exception) {
        Log.e(tag, String.valueOf(exception.getMessage()), exception);
    }

    public static void logWarning(String tag, Throwable throwable) {
        Log.w(tag, String.valueOf(throwable.getMessage()), throwable);
    }
}
