package com.teldalio.driver.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * The round progress indicator of the full-screen loading dialog.
 */
public class CustomCircularProgressView extends ProgressBar {

    public CustomCircularProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows the indicator spinning. */
    public void startAnimation() {
        setIndeterminate(true);
        setVisibility(VISIBLE);
    }
}
