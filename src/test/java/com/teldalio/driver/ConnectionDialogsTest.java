/*
 * Flips GPS and connectivity through Robolectric's shadow services and sends the system broadcast
 * that each change would cause. It then runs the main looper so the open screen reacts before the
 * asserts. Each dialog is caught as the latest shown dialog and told apart by its message text.
 */
package com.teldalio.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** GPS or the connection going off shows its dialog, coming back closes it, through BaseActivity's listeners. */
public class ConnectionDialogsTest extends AppTestBase {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void gpsDialogFollowsGpsOnPaymentsAndInternetDialogFollowsConnectionOnSignIn() {
        Activity payments = Robolectric.buildActivity(PaymentActivity.class).setup().get();
        setGps(false);
        Dialog gpsDialog = ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.msg_gps_enable), message(gpsDialog));
        assertTrue(gpsDialog.isShowing());
        setGps(true);
        // The same dialog object is hidden rather than replaced.
        assertFalse(gpsDialog.isShowing());
        // Finishing the payments screen leaves only the sign-in screen to react to the connection
        // change.
        payments.finish();

        Robolectric.buildActivity(SignInActivity.class).setup();
        setConnected(false);
        Dialog internetDialog = ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.msg_internet_enable), message(internetDialog));
        assertTrue(internetDialog.isShowing());
        setConnected(true);
        assertFalse(internetDialog.isShowing());
    }

    private void setGps(boolean on) {
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        context.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        // Broadcast receivers run on the main looper; without idling, the dialog would not yet
        // have changed.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private void setConnected(boolean connected) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network info stands for being offline; a connected Wi-Fi info stands for being
        // back online.
        shadowOf(connectivity).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static String message(Dialog dialog) {
        // Both dialogs share the tvDialogMessageEnable view, so its text is what tells them apart.
        return ((TextView) dialog.findViewById(R.id.tvDialogMessageEnable)).getText().toString();
    }
}
