package app.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.teldalio.driver.models.responsemodels.LanguageModel;

/**
 * Static helpers shared by the screens: the progress dialog, toasts with texts from the language
 * pack, version checks and small formatting helpers.
 */
public class AppUtils {

    private static ProgressDialog progressDialog;

    public static void showProgressDialog(Context context, String message, boolean cancelable,
                                          DialogInterface.OnCancelListener cancelListener) {
        dismissProgressDialog();
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(cancelable);
        progressDialog.setOnCancelListener(cancelListener);
        progressDialog.show();
    }

    public static void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (IllegalArgumentException e) {
                // The window of a finished activity is already gone.
                AppLogger.logError(AppUtils.class.getSimpleName(), e);
            }
        }
        progressDialog = null;
    }

    public static void showToast(String message, Context context) {
        if (context != null && !TextUtils.isEmpty(message)) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows the text of a server error code: the language pack's {@code error_code_<code>}, else the
     * string resource of that name.
     */
    public static void showErrorToast(int errorCode, Context context) {
        showToast(getText(context, "error_code_" + errorCode), context);
    }

    /**
     * Shows the text of a server message code ({@code message_code_<code>}), or the message itself
     * when it is not a known code.
     */
    public static void showMessageCode(String message, Context context) {
        String text = getText(context, "message_code_" + message);
        showToast(TextUtils.isEmpty(text) ? message : text, context);
    }

    /**
     * A text by its name: from the stored language pack when it has it, else from the string
     * resources; null when neither has it.
     */
    public static String getText(Context context, String name) {
        LanguageModel language = new Gson().fromJson(PreferenceManager.getInstance(context).getLanguageJson(), LanguageModel.class);
        if (language != null) {
            try {
                Object text = LanguageModel.class.getField(name).get(language);
                if (text != null) return (String) text;
            } catch (NoSuchFieldException | IllegalAccessException ignored) {
                // Not a pack text: the resources are tried below.
            }
        }
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? null : context.getString(id);
    }

    /** Whether the camera gets its file through a content URI (API 23 and later). */
    public static boolean isMarshmallowOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /** Whether the text's length is between min and max, both included. */
    public static boolean isLengthInRange(String text, int max, int min) {
        return text.length() >= min && text.length() <= max;
    }

    public static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            AppLogger.logException(AppUtils.class.getSimpleName(), e);
            return "";
        }
    }

    /**
     * @param versionName version name from the admin panel
     * @return true if it is newer than the current version or has a different number of parts, else false
     */
    public static boolean isUpdateRequired(Context context, String versionName) {
        // Parts are compared left to right and must be numeric, or valueOf throws
        // NumberFormatException. For current "1.2.0", "1.3.0" gives true at the second part and
        // "1.1.9" gives false there. "1.2.0" runs through and gives false, and "1.2" gives true
        // only because the part counts differ.
        String[] storeVersion = versionName.split("\\.");
        String[] myCurrentVersion = getAppVersionName(context).split("\\.");
        if (storeVersion.length != myCurrentVersion.length) return true;
        else {
            for (int i = 0; i < storeVersion.length; i++) {
                // A lower part returns false at once, so later parts matter only while earlier
                // ones are equal.
                if (Double.valueOf(storeVersion[i]) > Double.valueOf(myCurrentVersion[i])) return true;
                else {
                    if (!Integer.valueOf(storeVersion[i]).equals(Integer.valueOf(myCurrentVersion[i]))) return false;
                }
            }
            return false;
        }
    }

    /** Comma-separated parts trimmed, empty ones dropped, joined by ", ": " A,B ,, C" gives "A, B, C". */
    public static String normalizeSeparatedValues(String values) {
        StringBuilder normalized = new StringBuilder();
        for (String value : values.split(",")) {
            if (value.trim().isEmpty()) continue;
            if (normalized.length() > 0) normalized.append(", ");
            normalized.append(value.trim());
        }
        return normalized.toString();
    }

    /** The distance unit's text: kilometres for unit 1, else miles. */
    public static String getUnitString(Context context, int unit) {
        return getText(context, unit == 1 ? "text_unit_kms" : "text_unit_mile");
    }

    /** The English ordinal of a number: 1st, 2nd, 3rd, 4th, 11th, 12th, 13th, 21st... */
    public static String toOrdinal(int number) {
        int lastTwo = number % 100;
        if (lastTwo >= 11 && lastTwo <= 13) return number + "th";
        switch (number % 10) {
            case 1:
                return number + "st";
            case 2:
                return number + "nd";
            case 3:
                return number + "rd";
            default:
                return number + "th";
        }
    }

    /** A day number as the French dates show it: the number alone. */
    public static String intToString(int number) {
        return String.valueOf(number);
    }

    /** The drawable drawn at its own size (at least one pixel each way). */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
                Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    public static Bitmap getResourceBitmap(Context context, int drawableRes) {
        return drawableToBitmap(ContextCompat.getDrawable(context, drawableRes));
    }

    /** Opens the dialer with the number filled in. */
    public static void dialPhone(Context context, String number) {
        context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
    }
}
