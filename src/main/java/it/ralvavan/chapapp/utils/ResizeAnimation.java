/*
 * Animation that on each frame sets the view's layout height by straight-line interpolation
 * between start and target, then requests layout. The view must already have layout params.
 */
package it.ralvavan.chapapp.utils;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Moves a view's height from the start height to the target height.
 */
public class ResizeAnimation extends Animation {

    private final View mView;
    private final int mTargetHeight;
    private final int mStartHeight;

    /**
     * Note the argument order: the target height comes before the start height.
     */
    public ResizeAnimation(View view, int targetHeight, int startHeight) {
        mView = view;
        mTargetHeight = targetHeight;
        mStartHeight = startHeight;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // For example, start 100 and target 300 at interpolated time 0.25 give 150; the cast
        // truncates toward zero.
        mView.getLayoutParams().height = (int) (mStartHeight + (mTargetHeight - mStartHeight) * interpolatedTime);
        mView.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        // Tells the animation framework that the view's bounds change while this runs.
        return true;
    }
}
