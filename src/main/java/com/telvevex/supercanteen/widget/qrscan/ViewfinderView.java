package com.telvevex.supercanteen.widget.qrscan;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Overlay over the camera preview: darkens everything outside a centred square frame, draws the
 * frame's corners and moves a scan line down the frame until stopDrawViewfinder is called.
 */
public class ViewfinderView extends View {

	private static final long ANIMATION_DELAY = 20L;
	private static final int MASK_COLOR = 0x60000000;
	private static final int FRAME_COLOR = 0xFF00FF00;

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Rect mFrame = new Rect();
	private final float mDensity;
	private int mScanLineTop = -1;
	private boolean mDrawing = true;

	public ViewfinderView(Context context) {
		this(context, null);
	}

	public ViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mDensity = context.getResources().getDisplayMetrics().density;
	}

	/**
	 * Stops the scan line; the frame stays drawn.
	 */
	public void stopDrawViewfinder() {
		mDrawing = false;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		int size = Math.min(width, height) * 3 / 5;
		int left = (width - size) / 2;
		int top = (height - size) / 2;
		mFrame.set(left, top, left + size, top + size);

		mPaint.setColor(MASK_COLOR);
		canvas.drawRect(0, 0, width, mFrame.top, mPaint);
		canvas.drawRect(0, mFrame.top, mFrame.left, mFrame.bottom, mPaint);
		canvas.drawRect(mFrame.right, mFrame.top, width, mFrame.bottom, mPaint);
		canvas.drawRect(0, mFrame.bottom, width, height, mPaint);

		mPaint.setColor(FRAME_COLOR);
		int corner = (int) (16 * mDensity);
		int thick = (int) (3 * mDensity);
		canvas.drawRect(mFrame.left, mFrame.top, mFrame.left + corner, mFrame.top + thick, mPaint);
		canvas.drawRect(mFrame.left, mFrame.top, mFrame.left + thick, mFrame.top + corner, mPaint);
		canvas.drawRect(mFrame.right - corner, mFrame.top, mFrame.right, mFrame.top + thick, mPaint);
		canvas.drawRect(mFrame.right - thick, mFrame.top, mFrame.right, mFrame.top + corner, mPaint);
		canvas.drawRect(mFrame.left, mFrame.bottom - thick, mFrame.left + corner, mFrame.bottom, mPaint);
		canvas.drawRect(mFrame.left, mFrame.bottom - corner, mFrame.left + thick, mFrame.bottom, mPaint);
		canvas.drawRect(mFrame.right - corner, mFrame.bottom - thick, mFrame.right, mFrame.bottom, mPaint);
		canvas.drawRect(mFrame.right - thick, mFrame.bottom - corner, mFrame.right, mFrame.bottom, mPaint);

		if (mDrawing) {
			if (mScanLineTop < mFrame.top || mScanLineTop >= mFrame.bottom - thick) {
				mScanLineTop = mFrame.top;
			} else {
				mScanLineTop += (int) (4 * mDensity);
			}
			canvas.drawRect(mFrame.left + thick, mScanLineTop, mFrame.right - thick, mScanLineTop + thick / 2 + 1, mPaint);
			postInvalidateDelayed(ANIMATION_DELAY, mFrame.left, mFrame.top, mFrame.right, mFrame.bottom);
		}
	}
}
