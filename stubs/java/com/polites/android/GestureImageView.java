/*
 * Stand-in for GestureImageView (com.polites.android), which no registry serves: an ImageView
 * whose image is drawn at a scale, applied through the image matrix on top of the fit that the
 * scale type asks for (FIT_CENTER when none is set), centred in the view. Two fingers pinch the
 * scale between the minimum scale and 5. With setRecycle(true), a bitmap set through
 * setImageBitmap is recycled when the view leaves its window.
 */
package com.polites.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class GestureImageView extends ImageView {

    // No field initialisers: ImageView's constructor calls the overrides below before they run.
    private ScaleType mFitType;
    private float mScale;
    private float mMinScale;
    private float mMaxScale;
    private boolean mRecycle;
    private Bitmap mRecyclableBitmap;
    private ScaleGestureDetector mScaleDetector;

    public GestureImageView(Context context) {
        super(context);
        init(context);
    }

    public GestureImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mScale = 1f;
        mMinScale = 0.1f;
        mMaxScale = 5f;
        super.setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                setScale(mScale * detector.getScaleFactor());
                return true;
            }
        });
        configureMatrix();
    }

    public void setRecycle(boolean recycle) {
        mRecycle = recycle;
    }

    public void setMinScale(float minScale) {
        mMinScale = minScale;
    }

    /** Sets the scale, kept between the minimum and maximum scale. */
    public void setScale(float scale) {
        mScale = Math.max(mMinScale, Math.min(mMaxScale, scale));
        configureMatrix();
    }

    /** The fit the scale is applied on top of; the view itself always draws through its matrix. */
    @Override
    public void setScaleType(ScaleType scaleType) {
        if (scaleType != ScaleType.MATRIX) {
            mFitType = scaleType;
        }
        super.setScaleType(ScaleType.MATRIX);
        configureMatrix();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        mRecyclableBitmap = null;
        super.setImageDrawable(drawable);
        configureMatrix();
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        mRecyclableBitmap = bitmap;
    }

    @Override
    public void setImageResource(int resId) {
        mRecyclableBitmap = null;
        super.setImageResource(resId);
        configureMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        configureMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        if (event.getPointerCount() > 1 || mScaleDetector.isInProgress()) {
            return true;
        }
        // A single finger is passed on to ImageView and does not pan the image, while the library
        // moves a zoomed image with one-finger drags.
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Bitmap bitmap = mRecyclableBitmap;
        if (mRecycle && bitmap != null && !bitmap.isRecycled()) {
            setImageDrawable(null);
            bitmap.recycle();
        }
    }

    private void configureMatrix() {
        Drawable drawable = getDrawable();
        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        if (drawable == null || mScale <= 0f || viewWidth <= 0 || viewHeight <= 0) {
            return;
        }
        int drawableWidth = drawable.getIntrinsicWidth();
        int drawableHeight = drawable.getIntrinsicHeight();
        if (drawableWidth <= 0 || drawableHeight <= 0) {
            return;
        }
        float fitWidth = (float) viewWidth / drawableWidth;
        float fitHeight = (float) viewHeight / drawableHeight;
        float fit;
        if (mFitType == ScaleType.CENTER) {
            fit = 1f;
        } else if (mFitType == ScaleType.CENTER_CROP) {
            fit = Math.max(fitWidth, fitHeight);
        } else if (mFitType == ScaleType.CENTER_INSIDE) {
            fit = Math.min(1f, Math.min(fitWidth, fitHeight));
        } else {
            fit = Math.min(fitWidth, fitHeight);
        }
        float scale = fit * mScale;
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate(getPaddingLeft() + (viewWidth - drawableWidth * scale) / 2f,
                getPaddingTop() + (viewHeight - drawableHeight * scale) / 2f);
        setImageMatrix(matrix);
    }
}
