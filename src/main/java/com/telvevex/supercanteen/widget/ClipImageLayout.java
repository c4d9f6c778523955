/*
 * Cropping view made of an ImageView in MATRIX mode with an overlay FrameView that draws the
 * square frame. onLayout places the frame and resets mMatrix for a new image. The touch and scale
 * handlers change mMatrix, and applyMatrix clamps it so the image covers the frame before handing
 * a copy to the ImageView. clip() inverts the same matrix to find which bitmap pixels lie under
 * the frame.
 */
package com.telvevex.supercanteen.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.telvevex.supercanteen.common.utils.ImageUtil;

/**
 * Image cropper: shows an image under a square frame, lets the user move it with one finger and
 * zoom it with two, always keeping the frame covered by the image. clip() returns the part of the
 * image inside the frame.
 */
public class ClipImageLayout extends FrameLayout {

	/** Largest image file read at full size; bigger files are sampled down. */
	private static final int IMAGE_THRESHOLD = 1024 * 1024;
	private static final float MAX_SCALE_FACTOR = 4f;

	private final ImageView mImageView;
	private final int mHorizontalPadding;
	private final RectF mFrame = new RectF();
	private final Matrix mMatrix = new Matrix();
	private final ScaleGestureDetector mScaleDetector;
	private Bitmap mBitmap;
	/**
	 * False after a new image, so the next onLayout resets the matrix even when the size has not
	 * changed.
	 */
	private boolean mMatrixReady;
	private float mLastX;
	private float mLastY;
	/**
	 * Finger count of the previous event; reset to 0 when a gesture ends so the next touch starts
	 * a new drag.
	 */
	private int mLastPointerCount;

	public ClipImageLayout(Context context) {
		this(context, null);
	}

	public ClipImageLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mHorizontalPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
				getResources().getDisplayMetrics());
		mImageView = new ImageView(context);
		mImageView.setScaleType(ImageView.ScaleType.MATRIX);
		addView(mImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// Added after the image so the overlay is drawn on top of it.
		addView(new FrameView(context), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				if (mBitmap != null) {
					float scale = currentScale();
					float factor = detector.getScaleFactor();
					float max = minScale() * MAX_SCALE_FACTOR;
					// Caps the zoom at four times minScale. Example: minScale 0.5 gives a cap of
					// 2. At scale 1.8, a factor of 1.25 would reach 2.25, so the factor becomes 2
					// / 1.8, about 1.11.
					if (scale * factor > max) {
						factor = max / scale;
					}
					mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
					applyMatrix();
				}
				return true;
			}
		});
	}

	public void setImageUri(Uri uri) {
		mBitmap = uri == null ? null : ImageUtil.resolveScaledBitmap(getContext(), uri, IMAGE_THRESHOLD);
		mImageView.setImageBitmap(mBitmap);
		// Clearing the flag and requesting a layout makes onLayout fit the new image to the frame.
		mMatrixReady = false;
		requestLayout();
	}

	/**
	 * The part of the image inside the frame, at most as many pixels wide as the frame. Null when
	 * no image is shown.
	 */
	public Bitmap clip() {
		Bitmap bitmap = mBitmap;
		if (bitmap == null || mFrame.isEmpty()) {
			return null;
		}
		Matrix inverse = new Matrix();
		synchronized (mMatrix) {
			mMatrix.invert(inverse);
		}
		RectF source = new RectF(mFrame);
		// Maps the frame from view coordinates into bitmap pixels; the lines below then clamp that
		// rectangle to the bitmap.
		inverse.mapRect(source);
		int left = Math.max(0, Math.round(source.left));
		int top = Math.max(0, Math.round(source.top));
		int width = Math.min(bitmap.getWidth() - left, Math.round(source.width()));
		int height = Math.min(bitmap.getHeight() - top, Math.round(source.height()));
		if (width <= 0 || height <= 0) {
			return null;
		}
		Bitmap clipped = Bitmap.createBitmap(bitmap, left, top, width, height);
		int frameSize = Math.round(mFrame.width());
		if (width > frameSize) {
			// Example: a 2000x1500 bitmap at minScale under a 640 px frame maps to a 1500x1500
			// source, which is scaled down to 640x640. The height is computed to keep the clip's
			// aspect ratio.
			clipped = Bitmap.createScaledBitmap(clipped, frameSize, frameSize * height / width, true);
		}
		return clipped;
	}

	/**
	 * Releases the image; call when the screen is destroyed.
	 */
	public void destroy() {
		mImageView.setImageBitmap(null);
		if (mBitmap != null) {
			mBitmap.recycle();
			mBitmap = null;
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		int width = right - left;
		int height = bottom - top;
		float size = width - 2 * mHorizontalPadding;
		// A square as wide as the view less 20dp on each side, centred vertically. For example,
		// width 720, height 1280 and 40 px padding give a 640 px square from y 320 to 960.
		mFrame.set(mHorizontalPadding, (height - size) / 2f, mHorizontalPadding + size, (height + size) / 2f);
		// Only a size change or a new image resets the matrix, so other layout passes keep the
		// user's pan and zoom.
		if ((changed || !mMatrixReady) && mBitmap != null && width > 0) {
			// Start with the image just covering the frame, centred on it.
			float scale = minScale();
			synchronized (mMatrix) {
				mMatrix.reset();
				mMatrix.postScale(scale, scale);
				mMatrix.postTranslate(mFrame.centerX() - mBitmap.getWidth() * scale / 2f,
						mFrame.centerY() - mBitmap.getHeight() * scale / 2f);
			}
			mMatrixReady = true;
			applyMatrix();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mBitmap == null) {
			return true;
		}
		mScaleDetector.onTouchEvent(event);
		int pointerCount = event.getPointerCount();
		float x = 0;
		float y = 0;
		for (int i = 0; i < pointerCount; i++) {
			x += event.getX(i);
			y += event.getY(i);
		}
		// The centre of all fingers is tracked, so moving two fingers together pans the image
		// while pinching zooms it.
		x /= pointerCount;
		y /= pointerCount;
		// A change in the number of fingers restarts the drag from the new centre.
		if (pointerCount != mLastPointerCount) {
			mLastX = x;
			mLastY = y;
			mLastPointerCount = pointerCount;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			mMatrix.postTranslate(x - mLastX, y - mLastY);
			applyMatrix();
			mLastX = x;
			mLastY = y;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mLastPointerCount = 0;
			break;
		default:
			break;
		}
		return true;
	}

	private float minScale() {
		// The larger ratio makes both sides cover the frame. A 2000x1500 bitmap under a 640 px
		// frame gives max(0.32, 0.427) = 0.427, so the height fits exactly and the width
		// overhangs.
		return Math.max(mFrame.width() / mBitmap.getWidth(), mFrame.height() / mBitmap.getHeight());
	}

	private float currentScale() {
		float[] values = new float[9];
		mMatrix.getValues(values);
		// The matrix only receives uniform scales and translations, so the X scale is the overall
		// scale.
		return values[Matrix.MSCALE_X];
	}

	/**
	 * Keeps the image at least as large as the frame and covering it, then shows it.
	 */
	private void applyMatrix() {
		synchronized (mMatrix) {
			float scale = currentScale();
			float minScale = minScale();
			if (scale < minScale) {
				mMatrix.postScale(minScale / scale, minScale / scale, mFrame.centerX(), mFrame.centerY());
			}
			RectF bounds = new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
			mMatrix.mapRect(bounds);
			float dx = 0;
			float dy = 0;
			// Because the image is at least as large as the frame, at most one side per axis can
			// show a gap, and the shift closes it.
			if (bounds.left > mFrame.left) {
				dx = mFrame.left - bounds.left;
			} else if (bounds.right < mFrame.right) {
				dx = mFrame.right - bounds.right;
			}
			if (bounds.top > mFrame.top) {
				dy = mFrame.top - bounds.top;
			} else if (bounds.bottom < mFrame.bottom) {
				dy = mFrame.bottom - bounds.bottom;
			}
			mMatrix.postTranslate(dx, dy);
			mImageView.setImageMatrix(new Matrix(mMatrix));
		}
	}

	/**
	 * Darkens the area outside the frame and outlines the frame.
	 */
	private final class FrameView extends View {
		private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		FrameView(Context context) {
			super(context);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			int width = getWidth();
			int height = getHeight();
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setColor(0xAA000000);
			// Four strips surround the frame: full-width ones above and below, then left and right
			// pieces only between its top and bottom, so no area is darkened twice.
			canvas.drawRect(0, 0, width, mFrame.top, mPaint);
			canvas.drawRect(0, mFrame.bottom, width, height, mPaint);
			canvas.drawRect(0, mFrame.top, mFrame.left, mFrame.bottom, mPaint);
			canvas.drawRect(mFrame.right, mFrame.top, width, mFrame.bottom, mPaint);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeWidth(2);
			mPaint.setColor(0xFFFFFFFF);
			canvas.drawRect(mFrame, mPaint);
		}
	}
}
