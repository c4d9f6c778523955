/*
 * Draws the normal ImageView content into an offscreen layer. A cached opaque circle bitmap is
 * then drawn over it with DST_IN, which keeps image pixels only where the circle is opaque, and
 * the layer is restored onto the canvas. Without a drawable, or with no size, it draws as a plain
 * ImageView.
 */
package com.telvevex.supercanteen.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that shows its image cut to the largest circle that fits the view: the image is drawn
 * into a layer as usual and then masked with a circle through a DST_IN Xfermode.
 */
public class XfermodeRoundImageView extends ImageView {

	private final Paint mMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	private final PorterDuffXfermode mXfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
	private Bitmap mMask;

	public XfermodeRoundImageView(Context context) {
		super(context);
	}

	public XfermodeRoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		if (getDrawable() == null || width <= 0 || height <= 0) {
			super.onDraw(canvas);
			return;
		}
		// The layer limits the masking to this view's own drawing; without it, DST_IN would also
		// clear what was drawn behind the view outside the circle.
		int layer = canvas.saveLayer(0, 0, width, height, null, Canvas.ALL_SAVE_FLAG);
		super.onDraw(canvas);
		mMaskPaint.setXfermode(mXfermode);
		canvas.drawBitmap(getMask(width, height), 0, 0, mMaskPaint);
		mMaskPaint.setXfermode(null);
		canvas.restoreToCount(layer);
	}

	// The circle mask is made once per view size.
	private Bitmap getMask(int width, int height) {
		// Rebuilt only when the size changes. A 200 by 100 view gets a circle centred at 100,50
		// with radius 50.
		if (mMask == null || mMask.getWidth() != width || mMask.getHeight() != height) {
			mMask = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(mMask);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			// Only alpha matters to DST_IN: the opaque circle keeps the image at full opacity, and
			// the transparent rest of the bitmap removes it.
			paint.setColor(0xFF000000);
			canvas.drawCircle(width / 2f, height / 2f, Math.min(width, height) / 2f, paint);
		}
		return mMask;
	}
}
