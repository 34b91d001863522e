package app.driver.ui;

import android.os.Bundle;

/**
 * The trip screen opened on a request the driver has not answered yet. The trip whose id comes
 * as the "newTrip" argument becomes the stored trip, and the trip screen shows its request with
 * the countdown, accept and reject.
 */
public class NewTripFragment extends TripFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity.userSession.saveLastTripId(requireArguments().getString("newTrip"));
        // The request is on screen now; a later start shows the stored trip on the trip screen.
        activity.userSession.setNewTripData(null);
    }
}
