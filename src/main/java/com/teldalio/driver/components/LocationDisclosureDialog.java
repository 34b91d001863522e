/*
 * Shows a non-cancelable disclosure dialog about location use, with the app's name filled into its
 * message. Subclasses supply onNext, which runs when the Next button is tapped; with cancel turned
 * off, that button is the user's way forward.
 */
package com.teldalio.driver.components;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.teldalio.driver.R;

public abstract class LocationDisclosureDialog extends Dialog {
    public LocationDisclosureDialog(@NonNull Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.location_prominet_discloser_dialog);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        // The private handler adapts the View-based click callback to the argument-less abstract
        // hook.
        findViewById(R.id.btnNext).setOnClickListener(this::onNextClicked);
        ((TextView) findViewById(R.id.tvMessage)).setText(
                context.getResources().getString(R.string.msg_location_prominent_disclosure,
                        context.getResources().getString(R.string.app_name)
                ));
        // Back press and outside taps do nothing, so the user has to press Next.
        setCancelable(false);
    }

    private void onNextClicked(View view) {
        onNext();
    }

    public abstract void onNext();
}
