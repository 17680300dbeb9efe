package com.galvorio.realtunes;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

/**
 * Toggles a row's toolbar. A closed toolbar is GONE with a bottom margin of minus its height: it is
 * made VISIBLE and its margin runs to 0. An open one runs its margin to minus its height and ends
 * GONE.
 */
public class ExpandAnimation extends Animation {
    private final View mToolbar;
    private final LinearLayout.LayoutParams mParams;
    private final boolean mOpening;
    private final int mMarginStart;
    private final int mMarginEnd;

    public ExpandAnimation(View toolbar, int durationMs) {
        setDuration(durationMs);
        mToolbar = toolbar;
        mParams = (LinearLayout.LayoutParams) toolbar.getLayoutParams();
        mOpening = toolbar.getVisibility() != View.VISIBLE;
        mMarginStart = mParams.bottomMargin;
        mMarginEnd = mOpening ? 0 : -toolbar.getHeight();
        if (mOpening) {
            toolbar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        mParams.bottomMargin = mMarginStart + (int) ((mMarginEnd - mMarginStart) * interpolatedTime);
        if (interpolatedTime >= 1f && !mOpening) {
            mToolbar.setVisibility(View.GONE);
        }
        mToolbar.requestLayout();
    }
}
