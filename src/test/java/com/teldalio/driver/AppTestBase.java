package com.teldalio.driver;

import android.app.Dialog;

import androidx.core.content.FileProvider;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Map;

import com.teldalio.driver.models.singleton.CurrentTrip;

import api.ApiManager;
import app.util.AppUtils;
import app.driver.api.LocationApi;
import app.util.PreferenceManager;
import backend.Backend;

/**
 * Each test starts from a fresh app: no stored preferences, the backend replacement as seeded.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected Backend backend;

    @Before
    public void freshApp() throws Exception {
        // The app's singletons outlive a test's application; each test gets new ones.
        for (Class<?> singleton : new Class<?>[]{PreferenceManager.class, ApiManager.class, LocationApi.class, CurrentTrip.class,
                FirebaseDatabase.class}) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        Field progressDialog = AppUtils.class.getDeclaredField("progressDialog");
        progressDialog.setAccessible(true);
        progressDialog.set(null, null);
        // FileProvider keeps each authority's folders, which are the previous test's.
        Field fileProviderCache = FileProvider.class.getDeclaredField("sCache");
        fileProviderCache.setAccessible(true);
        ((Map<?, ?>) fileProviderCache.get(null)).clear();
        backend = Backend.start();
    }

    /** Whether the app's progress dialog is up. */
    protected static boolean progressShowing() {
        try {
            Field field = AppUtils.class.getDeclaredField("progressDialog");
            field.setAccessible(true);
            Dialog dialog = (Dialog) field.get(null);
            return dialog != null && dialog.isShowing();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
