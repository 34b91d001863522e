package app.driver.api;

/** Told when LocationApi has finished what it was asked to do. */
public interface ReadyCallback {
    void onReady();
}
