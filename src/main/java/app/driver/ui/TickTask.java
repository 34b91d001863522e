/*
 * Timer task whose every run posts a TickUpdater to the UI thread, so views change only there.
 */
package app.driver.ui;

import java.util.TimerTask;

class TickTask extends TimerTask {
    int count;
    final TripFragment fragment;
    final int duration;

    TickTask(TripFragment fragment, int duration) {
        this.fragment = fragment;
        this.duration = duration;
        // Counting starts at duration and rises.
        this.count = duration;
    }

    @Override
    public void run() {
        this.fragment.activity.runOnUiThread(new TickUpdater(this));
    }
}
