/*
 * Paints a message image as a rounded rectangle and, while loading is shown, overlays a cycling
 * spinner frame centred on the canvas. The first draw starts a periodic task that posts
 * invalidation to the host view, and invalidateSelf drops the cached shader so the next draw
 * rebuilds it from getBackground(). Subclasses supply the background and the hooks that start and
 * cancel transfers, and scheduleDrawing starts the one matching mMode. Once the callback is no
 * longer a View, the periodic task stops itself and cancels both transfers.
 */
package com.telvevex.supercanteen.widget.xmpp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.application.SuperCanteenApplication;
import com.telvevex.supercanteen.common.utils.CommonThreadPool;
import com.telvevex.supercanteen.common.utils.Util;
import com.telvevex.supercanteen.module.xmpp.bean.MessageInfo;

import java.io.Serializable;
import java.util.concurrent.ScheduledFuture;

public abstract class OfflineTaskDrawable extends Drawable implements Serializable {
	public enum Mode{UPLOAD, DOWNLOAD};

	/**
	 * Static, so every instance advances one shared spinner sequence.
	 */
	private static int mLoadingIndex = 0;
	/**
	 * Widest fill in pixels; wider intrinsic sizes are shrunk to it, keeping the aspect ratio.
	 */
	private static final int MAX_IMAGE_WIDTH = Util.dpToPx(SuperCanteenApplication.getApplication().getResources(), 200);
	private final static int[] mLoadingResources = new int[]{
			R.drawable.loading_0, 
			R.drawable.loading_1, 
			R.drawable.loading_2,
			R.drawable.loading_3, 
			R.drawable.loading_4, 
			R.drawable.loading_5, 
			R.drawable.loading_6,
			R.drawable.loading_7};
	/**
	 * Spinner frames keyed by resource id and shared across instances, so each frame is loaded
	 * from resources once.
	 */
	private static final SparseArray<Drawable> mDrawableCache = new SparseArray<Drawable>(8);
	protected static Drawable defalltBackgroundDrawable;
	
	/**
	 * Read by draw and by the periodic task on different threads, hence volatile.
	 */
	private volatile boolean drawLoadingRequired = true;
	private transient ScheduledFuture<?> mDrawingFuture = null;
	protected final Mode mMode;
	
	protected transient MessageInfo mMessageInfo;
	private transient RectF mRect = new RectF();
	protected volatile BitmapShader mBitmapShader;
	private float mRoundRectRadius;
	private Paint mBackgroundPaint;
	private Matrix mMatrix;
	
	static {
		// Gray bitmap of the suggested image size, used by draw whenever the subclass returns no
		// background.
		Bitmap defalutBg = Bitmap.createBitmap(
				(int)(SuperCanteenApplication.getApplication().getResources().getDimensionPixelSize(R.dimen.im_image_suggested_width)), 
				(int)(SuperCanteenApplication.getApplication().getResources().getDimensionPixelSize(R.dimen.im_image_suggested_height)), 
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(defalutBg);
		canvas.drawColor(SuperCanteenApplication.getApplication().getResources().getColor(R.color.gray));
		defalltBackgroundDrawable = new BitmapDrawable(defalutBg);
	}
	
	protected OfflineTaskDrawable(MessageInfo msgInfo, Mode mode) {
		mRoundRectRadius = SuperCanteenApplication.getApplication().getResources().getDimensionPixelSize(R.dimen.im_bg_round_conor);
		mBackgroundPaint = new Paint();
		mMatrix = new Matrix();
		mMode = mode;
		mMessageInfo = msgInfo;
	}
	
	public void setDrawLoading(boolean drawLoading) {
		drawLoadingRequired = drawLoading;
	}
	
	/**
	 * Returns null when the callback is not a View, which includes having no callback at all.
	 */
	protected final Context getContext() {
		Context context = null;
		Drawable.Callback callback = getCallback();
		if (callback instanceof View) {
			View view = (View) callback;
			context = view.getContext();
		} 
		return context;
	}

	@SuppressLint("NewApi")
	public final void invalidate() {
		if (getCallback() instanceof View) {
			((View)getCallback()).post(new Runnable() {

				@Override
				public void run() {
					invalidateSelf();
				}
			});
		}
    }
	
	@Override
	public void invalidateSelf() {
		// Holds the same lock as the shader block in draw, so the shader is never cleared while it
		// is being built.
		synchronized (this) {
			mBitmapShader = null;
			super.invalidateSelf();
		}
	}
	
	public final void scheduleDrawing() {
		// Starts a new cycle only when none is pending or running.
		if (mDrawingFuture == null || mDrawingFuture.isCancelled() || mDrawingFuture.isDone()) {
			mDrawingFuture = CommonThreadPool.schedulePeriodicTask(new Runnable() {

				@SuppressLint("NewApi")
				@Override
				public void run() {
					try {
						if (getContext() == null) {//No longer attached to a view
							//Cancel painting
							stopScheduling();
							//Cancel uploading/downloading
							cancelUpload();
							cancelDownload();
						} else {
							invalidate();
						}
					} catch (Exception exp) {
						Log.e("Schedule Painting Thread", "Exception occurred scheduling repaint");
					}
				}
			}, 200, 200);
			
			if (Mode.UPLOAD == mMode) {
				scheduleUploadTask();
			} else if (Mode.DOWNLOAD == mMode) {
				scheduleDownloadTask();
			}
		}
	}
	
	protected abstract void scheduleDownloadTask();
	protected abstract void scheduleUploadTask();
	protected abstract void cancelUpload();
	protected abstract void cancelDownload();
	
	protected final void stopScheduling() {
		if (mDrawingFuture != null) {
			 mDrawingFuture.cancel(true);
			 mDrawingFuture = null;
		}
	}
	
	@Override
	public void draw(Canvas canvas) {
		// Restarts the repaint cycle when loading is still shown but no task is scheduled, for
		// example after stopScheduling.
		if (drawLoadingRequired && mDrawingFuture == null) {
			scheduleDrawing();
		}
		
		//Draw background
		int boundsWidth = canvas.getWidth();	
		int boundsHeight = canvas.getHeight();
		synchronized (this) {
			Drawable drawable = getBackground();
			if (drawable == null) {
				drawable = defalltBackgroundDrawable;
			}
			// Picks the larger ratio so the bitmap covers the whole canvas: a 400x300 canvas and a
			// 200x200 bitmap give max(2.0, 1.5) = 2.0.
			float scale = Math.max(1.0f * boundsWidth / ((BitmapDrawable)drawable).getBitmap().getWidth(), 
					1.0f * boundsHeight / ((BitmapDrawable)drawable).getBitmap().getHeight());
			mMatrix.setScale(scale, scale);
			
			// Reused across frames until invalidateSelf nulls it.
			if (mBitmapShader == null) {
				mBitmapShader = new BitmapShader(((BitmapDrawable)drawable).getBitmap(), Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			}
			mBitmapShader.setLocalMatrix(mMatrix);			
			mBackgroundPaint.setShader(mBitmapShader);				
		}		
		
		int fillWidth = getIntrinsicWidth();
		int fillHeight = getIntrinsicHeight();
		
		// With a 400 px limit, an 800x600 intrinsic size gives scaleFactor 2 and a 400x300 fill.
		if (fillWidth > MAX_IMAGE_WIDTH) {
			float scaleFactor = fillWidth * 1.0f / MAX_IMAGE_WIDTH;
			fillWidth = MAX_IMAGE_WIDTH;
			fillHeight = (int)(fillHeight / scaleFactor);
		}
		
		mRect.set(0, 0, fillWidth, fillHeight);
    	canvas.drawRoundRect(mRect, mRoundRectRadius, mRoundRectRadius, mBackgroundPaint);
		
		Context context = getContext();
		if (context != null && drawLoadingRequired) {
			Drawable drawable = nextLoadingDrawable();
			if (drawable != null) {
				
				int intrinsicWidth = drawable.getIntrinsicWidth();
				int intrinsicHeight = drawable.getIntrinsicHeight();
				// Centred on the canvas rather than on the filled rectangle.
				int left = (boundsWidth - intrinsicWidth) / 2;
				int top = (boundsHeight - intrinsicHeight) / 2;
				
				drawable.setBounds(left - 30, top - 30, left + intrinsicWidth, top + intrinsicHeight);
				drawable.draw(canvas);
			}
		}
	}
	
	private final Drawable nextLoadingDrawable() {
		// The index advances even when no drawable can be returned, and wraps to 0 after the
		// eighth frame.
		int idx = mLoadingIndex++;
		int id = mLoadingResources[idx];
		if (mLoadingIndex >= mLoadingResources.length) {
			mLoadingIndex = 0;
		}
		
		Drawable drawable = mDrawableCache.get(id);
		if (drawable == null) {			
			Context context = getContext();
			if (context != null) {
				// With no context the frame stays uncached, null is returned, and draw skips the
				// spinner.
				drawable = context.getResources().getDrawable(id);
				mDrawableCache.put(id, drawable);
			}
		}
		return drawable;
	}

	protected abstract Drawable getBackground();

	@Override
	public void setAlpha(int alpha) {
		// Forwarded to the background only; nothing happens when it is null.
		if (null != getBackground()) {
			getBackground().setAlpha(alpha);
		}
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		if (null != getBackground()) {
			getBackground().setColorFilter(cf);
		}
	}

	@Override
	public int getOpacity() {
		if (null != getBackground()) {
			return getBackground().getOpacity();
		}
		
		// Returned when the subclass has no background yet.
		return PixelFormat.UNKNOWN;
	}
	
	@Override
	public int getMinimumWidth() {
		// Same 200 dp as MAX_IMAGE_WIDTH.
		return Util.dpToPx(SuperCanteenApplication.getApplication().getResources(), 200);
	}

	@Override
	public int getMinimumHeight() {
		return Util.dpToPx(SuperCanteenApplication.getApplication().getResources(), 200);
	}
}
