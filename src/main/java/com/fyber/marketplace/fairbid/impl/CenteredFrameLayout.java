/*
 * A FrameLayout that centers the children whose layout params pass through its conversion method
 * and, when its parent offers a positive height, sizes itself exactly to the offered width and
 * height. Each touch is reported to DetectTouchUtils before normal dispatch.
 */
package com.fyber.marketplace.fairbid.impl;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.safedk.android.analytics.brandsafety.DetectTouchUtils;

public class CenteredFrameLayout extends FrameLayout
{

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams layoutparams) {
        LayoutParams layoutparams1;
        layoutparams1 = (LayoutParams) super.generateLayoutParams(layoutparams);
        // Any gravity the caller's params carried is replaced, so children whose params are
        // converted here are centered.
        layoutparams1.gravity = Gravity.CENTER;
        return layoutparams1;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the sizes are read, not the modes: an AT_MOST 500 by AT_MOST 300 offer is
        // remeasured as EXACTLY 500 by EXACTLY 300, filling the space instead of wrapping content.
        int modeWidth = MeasureSpec.getSize(widthMeasureSpec);
        int modeHeight = MeasureSpec.getSize(heightMeasureSpec);
        if (modeHeight > 0) {
            // a height is known: measure both dimensions exactly at the given sizes
            int newWidth = MeasureSpec.makeMeasureSpec(modeWidth, MeasureSpec.EXACTLY);
            int newHeight = MeasureSpec.makeMeasureSpec(modeHeight, MeasureSpec.EXACTLY);
            super.onMeasure(newWidth, newHeight);

        } else {
            // no height given: measure with the specs as passed
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }


    }

    public CenteredFrameLayout(Context context) {
        super(context);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Reporting happens before dispatch, and the result of super is returned unchanged, so
        // touch handling is unaffected.
        DetectTouchUtils.viewOnTouch("com.heyzap", this, ev);
        return super.dispatchTouchEvent(ev);
    }
}
