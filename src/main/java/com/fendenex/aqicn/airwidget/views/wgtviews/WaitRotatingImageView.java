/*
 * Shows a drawable that spins without end as a wait indicator. The constructor switches the view
 * to matrix scaling and builds a linear rotation animation around the view's centre, starting it
 * at once. It then loads the default drawable through setLoadingDrawable, except in a layout
 * editor. setLoadingDrawable can be called again to swap the image, and it resets the matrix each
 * time.
 */
package com.fendenex.aqicn.airwidget.views.wgtviews;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.fendenex.aqicn.airwidget.China.R;

public class WaitRotatingImageView extends ImageView
{
    private final ImageView mHeaderImage = this;
    private final Matrix mHeaderImageMatrix;

    private float mRotationPivotX, mRotationPivotY;

    private final Animation mRotateAnimation;

    final static int ROTATION_ANIMATION_DURATION = 1200;
    final static LinearInterpolator ANIMATION_INTERPOLATOR = new LinearInterpolator();
    
    public WaitRotatingImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        mHeaderImage.setScaleType(ImageView.ScaleType.MATRIX);
        mHeaderImageMatrix = new Matrix();
        mHeaderImage.setImageMatrix(mHeaderImageMatrix);

        // Two full turns (0 to 720 degrees) per 1200 ms cycle, which is 600 degrees per second.
        // The pivot is the view's own centre, not the drawable's, and the cycle restarts forever.
        mRotateAnimation = new RotateAnimation(0, 720, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                0.5f);
        mRotateAnimation.setInterpolator(ANIMATION_INTERPOLATOR);
        mRotateAnimation.setDuration(ROTATION_ANIMATION_DURATION);
        mRotateAnimation.setRepeatCount(Animation.INFINITE);
        mRotateAnimation.setRepeatMode(Animation.RESTART);

        // Start Animation
        mHeaderImage.startAnimation(mRotateAnimation);

        // Apply a Loading Drawable
        if (!isInEditMode())
            setLoadingDrawable(context.getResources().getDrawable(getDefaultDrawableResId()));
    }

    /**
     * The pivot is half the drawable's intrinsic size, e.g. a 48x32 drawable gives 24,16. Because
     * the angle here is zero, the matrix draws the drawable unrotated at its natural size.
     */
    public final void setLoadingDrawable(Drawable imageDrawable)
    {
        // Set Drawable, and save width/height
        mHeaderImage.setImageDrawable(imageDrawable);
        mRotationPivotX = Math.round(imageDrawable.getIntrinsicWidth() / 2f);
        mRotationPivotY = Math.round(imageDrawable.getIntrinsicHeight() / 2f);

        // Now update the matrix
        mHeaderImageMatrix.setRotate(0f, mRotationPivotX, mRotationPivotY);
        mHeaderImage.setImageMatrix(mHeaderImageMatrix);
    }

    protected int getDefaultDrawableResId()
    {
        return R.drawable.default_ptr_rotate;
    }
}
