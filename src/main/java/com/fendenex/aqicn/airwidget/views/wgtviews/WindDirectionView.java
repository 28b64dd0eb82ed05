/*
 * Draws an arrow drawable rotated to a wind direction. The constructor sets matrix scaling and
 * loads the default arrow, except in a layout editor, where the image stays null. setRotationAngle
 * stores an angle, and updateDrawable reapplies the image and the rotation matrix.
 */
package com.fendenex.aqicn.airwidget.views.wgtviews;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.fendenex.aqicn.airwidget.China.R;

public class WindDirectionView extends ImageView
{
    private Drawable mImage;
    private float mRotationAngle = 0;
    
    private final ImageView mHeaderImage = this;
    private final Matrix mHeaderImageMatrix;
    private float mRotationPivotX, mRotationPivotY;

    public WindDirectionView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        mHeaderImage.setScaleType(ImageView.ScaleType.MATRIX);
        mHeaderImageMatrix = new Matrix();
        mHeaderImage.setImageMatrix(mHeaderImageMatrix);

        mImage = null;
        if (!isInEditMode())
            mImage = context.getResources().getDrawable(getDefaultDrawableResId());
        
        updateDrawable();
    }

    /**
     * Rotates about the drawable's centre, half its intrinsic width and height. It does nothing
     * while no image is loaded, but the stored angle is kept for later.
     */
    public final void updateDrawable()
    {
        if (mImage != null)
        {
            // Set Drawable, and save width/height
            mHeaderImage.setImageDrawable(mImage);
            mRotationPivotX = Math.round(mImage.getIntrinsicWidth() / 2f);
            mRotationPivotY = Math.round(mImage.getIntrinsicHeight() / 2f);
    
            // Now update the matrix
            mHeaderImageMatrix.setRotate(mRotationAngle, mRotationPivotX, mRotationPivotY);
            mHeaderImage.setImageMatrix(mHeaderImageMatrix);
        }
    }
    
    public void setRotationAngle(float angle)
    {
        // Adds a fixed 90 degree offset, so an input of 0 rotates the arrow 90 degrees and 180
        // rotates it 270.
        mRotationAngle = 90f + angle;
        updateDrawable();
    }

    protected int getDefaultDrawableResId()
    {
        return R.drawable.arrow2;
    }
}
