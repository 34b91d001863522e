package fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.util.AppUtils;
import models.SurveyQuestion;

/**
 * Base of a survey question's screen: inflates the subclass's layout, binds its views and keeps the
 * question and the listener told of its answer.
 */
public abstract class SurveyBaseFragment extends Fragment {

    protected SurveyQuestion question;
    protected SurveyListener listener;
    protected TextView titleView;

    protected abstract int getLayoutId();

    public abstract String getAnswer();

    public void setListener(SurveyListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);
        bindViews(view, savedInstanceState);
        return view;
    }

    /** Finds the subclass's views in the inflated layout. */
    protected void bindViews(View parent, Bundle savedInstanceState) {
    }

    /** Called once the answer field is bound; the subclass starts watching it itself. */
    protected void setupAnswerWatcher() {
    }

    /** The text of a string resource in the app's language pack, else the resource's own text. */
    protected String getLocalizedString(int resId) {
        String text = AppUtils.getText(requireContext(), getResources().getResourceEntryName(resId));
        return text != null ? text : getString(resId);
    }
}
