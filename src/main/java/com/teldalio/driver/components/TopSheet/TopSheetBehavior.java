package com.teldalio.driver.components.TopSheet;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

/**
 * Behavior of a sheet that drops from the top of a CoordinatorLayout: collapsed it sits just
 * above the top edge, expanded it shows in full.
 */
public class TopSheetBehavior extends CoordinatorLayout.Behavior<View> {

    public static final int STATE_EXPANDED = 3;
    public static final int STATE_COLLAPSED = 4;

    private int state = STATE_COLLAPSED;
    private View sheet;
    private Callback callback;

    public TopSheetBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Told when the sheet moves and when its state changes. */
    public abstract static class Callback {
        /** slideOffset: 0 collapsed, 1 expanded. */
        public abstract void onSlide(View topSheet, float slideOffset);

        public abstract void onStateChanged(View topSheet, int newState);
    }

    /** The behavior set on a child of a CoordinatorLayout. */
    public static TopSheetBehavior from(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (!(params instanceof CoordinatorLayout.LayoutParams)
                || !(((CoordinatorLayout.LayoutParams) params).getBehavior() instanceof TopSheetBehavior)) {
            throw new IllegalArgumentException("The view is not a child with a TopSheetBehavior");
        }
        TopSheetBehavior behavior = (TopSheetBehavior) ((CoordinatorLayout.LayoutParams) params).getBehavior();
        behavior.sheet = view;
        return behavior;
    }

    @Override
    public boolean onLayoutChild(CoordinatorLayout parent, View child, int layoutDirection) {
        parent.onLayoutChild(child, layoutDirection);
        sheet = child;
        place();
        return true;
    }

    public void setTopSheetCallback(Callback callback) {
        this.callback = callback;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        if (this.state == state) return;
        this.state = state;
        if (sheet == null) return;
        place();
        if (callback != null) {
            callback.onSlide(sheet, state == STATE_EXPANDED ? 1f : 0f);
            callback.onStateChanged(sheet, state);
        }
    }

    private void place() {
        sheet.setTranslationY(state == STATE_EXPANDED ? 0 : -sheet.getBottom());
    }
}
