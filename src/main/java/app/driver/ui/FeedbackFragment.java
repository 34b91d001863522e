/*
 * Collects the driver's rating and comment for the finished trip and sends them to the rating
 * endpoint. onCreateView binds views and sets the texts, and onActivityCreated fills in the trip's
 * time, distance, user name and photo and wires both buttons to onClick. Submitting needs a
 * nonzero rating. A successful reply, like cancelling, clears the current trip data and returns to
 * the map screen if the fragment is still attached.
 */
package app.driver.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;

import com.google.gson.Gson;
import com.teldalio.driver.R;
import com.teldalio.driver.components.MyFontButton;
import com.teldalio.driver.components.MyFontEdittextView;
import com.teldalio.driver.components.MyFontTextView;
import com.teldalio.driver.models.responsemodels.IsSuccessResponse;
import com.teldalio.driver.models.responsemodels.LanguageModel;
import com.teldalio.driver.models.singleton.CurrentTrip;

import api.ApiManager;
import api.ProviderApi;
import api.RetrofitFactory;

import app.util.AppLogger;
import app.util.AppUtils;
import com.bumptech.glide.Glide;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Inherits activity from BaseDrawerFragment, set in onCreate before onCreateView runs, so the host
 * activity is already available while views are built here.
 */
public class FeedbackFragment extends BaseDrawerFragment {

    private MyFontTextView distanceView, timeView, driverNameView;
    private ImageView driverImage;
    private MyFontEdittextView commentInput;
    private MyFontButton submitButton, cancelButton;
    private RatingBar ratingBar;
    MyFontTextView timeLabel;
    MyFontTextView distanceLabel;
    MyFontTextView commentLabel;
    /**
     * Parsed from the session's language JSON in onCreateView; null means string resources are
     * used instead, and onClick and submitFeedback check it the same way.
     */
    LanguageModel language;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_feedback, container, false);
        distanceView = (MyFontTextView) view.findViewById(R.id.tvTripDistance);
        timeView = (MyFontTextView) view.findViewById(R.id.tvTripTime);
        driverImage = (ImageView) view.findViewById(R.id.ivDriverImage);
        commentInput = (MyFontEdittextView) view.findViewById(R.id.etComment);
        ratingBar = (RatingBar) view.findViewById(R.id.ratingBar);
        driverNameView = (MyFontTextView) view.findViewById(R.id.tvDriverFullName);
        submitButton = (MyFontButton) view.findViewById(R.id.btnFeedBackDone);
        cancelButton = (MyFontButton) view.findViewById(R.id.btnFeedBackCancel);
        timeLabel = (MyFontTextView) view.findViewById(R.id.tvTime);
        distanceLabel = (MyFontTextView) view.findViewById(R.id.tvDistance);
        commentLabel = (MyFontTextView) view.findViewById(R.id.tvernComment);
        Gson gson = new Gson();
        language = gson.fromJson(activity.userSession.getLanguageJson(), LanguageModel.class);
        if (language != null) {
            activity.setToolbarTitle(language.text_feed_back);
            timeLabel.setText(language.text_time);
            distanceLabel.setText(language.text_distance);
            commentInput.setHint(language.text_comment_hint);
            commentLabel.setText(language.text_comment_caps);
            submitButton.setText(language.text_submit);
            cancelButton.setText(language.text_cancel);
        } else {
            activity.setToolbarTitle(activity.getResources().getString(R.string.text_feed_back));
            timeLabel.setText(activity.getResources().getString(R.string.text_time));
            distanceLabel.setText(activity.getResources().getString(R.string.text_distance));
            commentInput.setHint(activity.getResources().getString(R.string.text_comment_hint));
            commentLabel.setText(activity.getResources().getString(R.string.text_comment_caps));
            submitButton.setText(activity.getResources().getString(R.string.text_submit));
            cancelButton.setText(activity.getResources().getString(R.string.text_cancel));
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        activity.setToolbarBackground(true, R.drawable.toolbar_bg_rounded_bottom, R.dimen.toolbar_elevation);
        // Time and distance come from the CurrentTrip singleton through the shared decimalFormat;
        // time always gets the minutes unit from resources, while distance gets the unit string
        // for the trip's unit.
        timeView.setText(activity.apiManager.decimalFormat.format(CurrentTrip.getInstance().getTotalTime()) + " " + activity.getResources().getString(R.string.text_unit_mins));

        distanceView.setText(activity.apiManager.decimalFormat.format(CurrentTrip.getInstance().getTotalDistance()) + " " + AppUtils.getUnitString(activity, CurrentTrip.getInstance().getUnit()));
        // Glide loads the user's profile image at 200 by 200 pixels, showing the ellipse drawable
        // while loading and on error, with no fade animation.
        Glide.with(activity).load(activity.currentTrip.getUserProfileImage()).error(R.drawable.ellipse).placeholder(R.drawable.ellipse).override(200, 200).dontAnimate().into(driverImage);
        driverNameView.setText(activity.currentTrip.getUserFirstName() + " " + activity.currentTrip.getUserLastName());
        // Both buttons use this fragment as listener, the View.OnClickListener declared by
        // BaseDrawerFragment.
        submitButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnFeedBackDone:
                // A rating of zero blocks sending, and a toast asks for a rating instead.
                if (ratingBar.getRating() != 0) {
                    submitFeedback();
                } else {
                    AppUtils.showToast((language != null) ? language.msg_give_ratting : activity.getResources().getString(R.string.msg_give_ratting), activity);
                }
                break;
            case R.id.btnFeedBackCancel:
                // Cancelling drops the trip data without sending anything to the server.
                activity.currentTrip.clearData();
                // isAdded guards the screen switch in case the fragment is no longer attached to
                // its activity.
                if (isAdded())
                    activity.showMapFragment(false);
                break;
        }
    }

    public void submitFeedback() {
        JSONObject object = new JSONObject();
        if (language != null) {
            AppUtils.showProgressDialog(activity, language.msg_waiting_for_ratting, false, null);
        } else {
            AppUtils.showProgressDialog(activity, activity.getResources().getString(R.string.msg_waiting_for_ratting), false, null);
        }
        try {
            object.accumulate("provider_id", activity.userSession.getProviderId());
            object.accumulate("trip_id", activity.userSession.getTripId());
            // The comment may be empty; only the rating is checked before sending.
            object.accumulate("review", commentInput.getText().toString());
            object.accumulate("token", activity.userSession.getSessionToken());
            // The rating goes in as the RatingBar's float, so fractional values such as 3.5 are
            // sent unchanged if the bar allows them.
            object.accumulate("rating", ratingBar.getRating());
            RetrofitFactory.getRetrofit().create(ProviderApi.class).giveRating(RetrofitFactory.toJsonBody(object)).enqueue(new Callback<IsSuccessResponse>() {
                @Override
                public void onFailure(Call<IsSuccessResponse> call, Throwable t) {
                    // On failure the dialog is closed and the error logged; the screen stays so
                    // the user can submit again.
                    AppUtils.dismissProgressDialog();
                    AppLogger.logError(FeedbackFragment.class.getSimpleName(), t);
                }

                @Override
                public void onResponse(Call<IsSuccessResponse> call, Response<IsSuccessResponse> response) {
                    if (ApiManager.getInstance().isValidResponse(response)) {
                        if (response.body().isSuccess()) {
                            // A successful rating ends the trip flow the same way as cancel; the
                            // isAdded check matters because the reply may arrive after the
                            // fragment was removed.
                            activity.currentTrip.clearData();
                            if (isAdded())
                                activity.showMapFragment(false);
                        } else {
                            // On a server-side error the code is shown as a toast and the screen
                            // stays for another try.
                            AppUtils.showErrorToast(response.body().getErrorCode(), activity);
                        }
                        AppUtils.dismissProgressDialog();
                    }
                }

            });
        } catch (JSONException e) {
            // tag is the runtime class's simple name from BaseDrawerFragment, here
            // FeedbackFragment.
            AppLogger.logException(tag, e);
        }
    }


}
