/*
 * Gives drawer screens a shared base: onCreate caches the host as MainDrawerActivity, and tag
 * holds the runtime subclass's simple name for logging.
 */
package app.driver.ui;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.teldalio.driver.MainDrawerActivity;

public abstract class BaseDrawerFragment extends Fragment implements View.OnClickListener {

    public String tag = getClass().getSimpleName();
    protected MainDrawerActivity activity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (MainDrawerActivity) getActivity();
    }


}
