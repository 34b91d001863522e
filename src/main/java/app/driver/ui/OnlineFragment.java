package app.driver.ui;

/**
 * Names the log entries of the online driver's map lookups (the trip screen's address and
 * distance requests).
 */
public final class OnlineFragment {

    private OnlineFragment() {
    }
}
