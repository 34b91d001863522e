/*
 * The app's start on this machine (Robolectric is its host here): starts the backend replacement,
 * launches SplashScreenActivity, follows the app to the screen it reaches and prints that screen's
 * name and texts. Run with the README's start command.
 */
package backend;

import android.app.Activity;
import android.content.Intent;

import com.teldalio.driver.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Backend.start();
        Activity screen = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        for (Intent next = Host.nextStartedActivity(); next != null && next.getComponent() != null; next = Host.nextStartedActivity()) {
            screen = Host.open(next);
        }
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        for (String text : Host.texts(screen.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
    }
}
