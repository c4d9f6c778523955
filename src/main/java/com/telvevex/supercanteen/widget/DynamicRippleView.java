/*
 * Draws a filled center circle and, around it, stroke rings that grow outward while fading and
 * thinning. A background refresh thread waits until onMeasure has set the center and maximum
 * radius, then calls postInvalidate about every 120 ms while mRunning holds. Each onDraw advances
 * every ring one step, adds a ring when mAppend is set, and moves rings that reached mMaxRadius
 * into a reuse pool. startRippleAnimation starts the thread and schedules a one-shot stop after
 * the given duration; stopRippleAnimation clears the flags so the next draw empties the ring list;
 * quit ends the thread and shuts down the executor.
 */
package com.telvevex.supercanteen.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.telvevex.supercanteen.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

/**
 * Provide ripple effect around a center circle that can be customized by resource config.
 */
public class DynamicRippleView extends View {
    
    /**
     * Callback for observing ripple animation stop event.
     *
     */
    public static interface OnRippleAnimationStop {
        
        /**
         * Called when the scheduled stop time is reached and the ripple animation has been stopped.
         */
        void onAnimationStop();
        
    }
    
    /**
     * Blocks on the view's monitor until onMeasure sets mUiInitialized and calls notify, then
     * loops, parking about 120 ms and requesting a redraw. The park interval is the frame rate,
     * and each frame grows every ring by mRadiusInc.
     */
    private final class RippleRefreshTask implements Runnable {
        private final long mParkTimeNanos = TimeUnit.MILLISECONDS.toNanos(120);

        @Override
        public void run() {
            synchronized (DynamicRippleView.this) {
                // wait until onMeasure() has computed the sizes.
                while (!mUiInitialized) {
                    try {
                        // wait releases the monitor so onMeasure can enter its synchronized block
                        // to notify; the while loop rechecks the flag after any wakeup.
                        DynamicRippleView.this.wait();
                    } catch (InterruptedException e) {
                        // An interrupt is only printed, and the loop goes back to waiting.
                        e.printStackTrace();
                    }
                }
            }
            
            while (mRunning) {
                
                // quit unparks this thread early, so the check below lets it exit without one more
                // redraw.
                LockSupport.parkNanos(mParkTimeNanos);
                if (!mRunning) {
                    break;
                }
                
                // postInvalidate is needed because this is not the UI thread.
                postInvalidate();
            }
        }
    }
    
    /**
     * Shows a circle ripple. 
     * <p>
     * The max size for the half-length of current square, the ripple showing, equals the half-length of diagonal line of the original square.
     */
    private final class Ripple {
        
        /**
         * Stroke width in pixels, reduced by mFillWidthDec on each frame.
         */
        private int mFillWidth;
        
        private int mFillWidthDec;
        
        /**
         * Width used once the decrement takes the stroke to zero or below.
         */
        private int mMinFillWidth;
        
        private int mRadius;
        
        private int mRadiusInc;
        
        /**
         * Once mRadius reaches this, the ring is flagged for removal.
         */
        private int mMaxRadius;
        
        private int mFillColor;
        
        /**
         * Starts at 255 and drops by 15 per frame, so a ring is invisible after 17 frames but
         * keeps growing until mMaxRadius.
         */
        private int mAlpha;
        
        /**
         * Set when the ring reaches its maximum radius; onDraw then removes it and pools it.
         */
        private boolean mRecycled;
        
        /**
         * Makes each ring trigger at most one new ring.
         */
        private boolean mPromptAppend;
        
        /**
         * Resets every field, so a pooled ring restarts opaque, not recycled and able to request
         * one append.
         */
        private void init(int fillWidth, int fillWidthDec, int minFillWidth, int radius, int radiusInc, int maxRadius, int fillColor) {
            mFillWidth = fillWidth;
            mFillWidthDec = fillWidthDec;
            mMinFillWidth = minFillWidth;
            mRadius = radius;
            mRadiusInc = radiusInc;
            mMaxRadius = maxRadius;
            mFillColor = fillColor;
            
            mAlpha = 255;
            mRecycled = false;
            mPromptAppend = true;
        }
        
        /**
         * Draws the ring in its current state, then advances it one step. Once its gap beyond the
         * center circle's edge exceeds mZyggotRadiusLimit, it sets mAppend once. For example, at
         * density 1 a ring starts 10 px out and grows 10 px per frame, so it passes 60 on its
         * seventh draw, giving a new ring about every seven frames.
         */
        private void drawable(Canvas canvas) {
            if (mRadius - mCenterRadius > mZyggotRadiusLimit && mPromptAppend) {
                mAppend = true;
                mPromptAppend = false;
            }
            
            mArcPaint.setColor(mFillColor);
            mArcPaint.setAlpha(mAlpha);
            mArcPaint.setStrokeWidth(mFillWidth);
            canvas.drawCircle(mCenterX, mCenterY, mRadius, mArcPaint);
            
            // The clamp keeps the value passed to setAlpha within 0..255.
            mAlpha -= 15;
            if (mAlpha <= 0) {
                mAlpha = 0;
            }
            mFillWidth -= mFillWidthDec;
            // The decrement and the minimum are both 1dp, so once the width reaches zero it stays
            // at the minimum.
            if (mFillWidth <= 0) {
                mFillWidth = mMinFillWidth;
            }
            mRadius += mRadiusInc;
            // The ring is flagged after this step's drawing, so it still appears once at its last
            // radius below the maximum.
            if (mRadius >= mMaxRadius) {
                mRecycled = true;
            }
        }
    }
    
    /**
     * Per-frame radius growth: 10dp converted to pixels and truncated.
     */
    private final int mRadiusInc = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
    
    private final int mMinFillWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
    
    private final int mFillWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
    
    private final int mFillWidthDesc = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
    
    /**
     * Gap beyond the center circle's edge that a ring must pass before it asks for the next ring.
     */
    private final int mZyggotRadiusLimit = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics());
    
    /**
     * When false, onDraw draws only the center circle and empties the ring list.
     */
    private volatile boolean mRefreshRequired;
    
    /**
     * Request to add one ring on the next onDraw. It is set by startRippleAnimation and by a ring
     * passing the gap limit, and cleared once consumed or by a stop.
     */
    private volatile boolean mAppend;
    
    /**
     * Loop condition of the refresh thread. Only quit clears it, and nothing sets it back to true.
     */
    private volatile boolean mRunning = true;
    
    private Paint mArcPaint;
    
    private Paint mCirclePain;
    
    /**
     * Set by onMeasure; the refresh thread waits on the view's monitor until it becomes true.
     */
    private boolean mUiInitialized;
    
    /**
     * Taken from the attribute; if that is 0, onMeasure computes it once from the view size.
     */
    private int mCenterRadius;
    
    private int mCenterX;
    
    private int mCenterY;
    
    private int mCenterCicleFillColor;
    
    /**
     * Half the diagonal of the padded content area, the radius at which a ring is retired.
     */
    private int mMaxRadius;
    
    private List<Ripple> mRippleList = new ArrayList<Ripple>(5);
    
    /**
     * Concurrent queue of retired rings reused by newRipple.
     */
    private Queue<Ripple> mRecycledRipples = new ConcurrentLinkedQueue<Ripple>();
    
    private Thread mAnimationThread;
    
    /**
     * Non-null while a scheduled stop is pending, which keeps repeated starts from scheduling a
     * second stop or extending the duration.
     */
    private Future<?> mStopAnimationFuture;
    
    private OnRippleAnimationStop mAnimationStopListener;
    
    private ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    
    /**
     * Runs on the executor thread, so the listener is also called on that thread and not on the UI
     * thread. The future is cleared first so a later start can schedule a new stop.
     */
    private final Runnable mStopAnimationTask = new Runnable() {
        
        @Override
        public void run() {
            mStopAnimationFuture = null;
            stopRippleAnimation();
            
            if (mAnimationStopListener != null) {
                mAnimationStopListener.onAnimationStop();
            }
        }
        
    };

    public DynamicRippleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init (context, attrs);
    }

    public DynamicRippleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init (context, attrs);
    }

    public DynamicRippleView(Context context) {
        super(context);
        init(context, null);
    }
    
    public void setOnRippleAnimationStop(OnRippleAnimationStop listener) {
        mAnimationStopListener = listener;
    }
    
    /**
     * Example: a 300x200 view with no padding gives len 200, center radius (200/3)>>1 = 33, center
     * (150,100) and max radius sqrt(150²+100²) = 180. The final notify wakes the refresh thread.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int w = getMeasuredWidth();
        final int h = getMeasuredHeight();
        int len = Math.min(w, h);
        if (mCenterRadius == 0) {
            // Runs only while the radius is 0, so an attribute value is kept and a computed value
            // is fixed after the first measure.
            mCenterRadius = (len / 3) >> 1;
        }
        mCenterX = w >> 1;
        mCenterY = h >> 1;
        // r = sqrt(r1^2 + r2^2)
        mMaxRadius = (int) Math.sqrt(Math.pow(
                (getMeasuredWidth() - getPaddingLeft() - getPaddingRight()) >> 1, 2) + 
                Math.pow((getMeasuredHeight() - getPaddingTop() - getPaddingBottom()) >> 1, 2));
        
        mUiInitialized = true;
        synchronized (this) {
            // notify must hold the monitor that the refresh thread waits on.
            notify();
        }
    }
    
    /**
     * Reads the center color at index 0 and the center radius at index 1 of the styled attributes,
     * then builds a stroke paint for the rings and a fill paint for the center circle.
     */
    private void init(Context context, AttributeSet attrs) {
        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.DynamicRipple);
        if (arr != null) {
            mCenterCicleFillColor = arr.getColor(0, Color.RED);
            mCenterRadius = (int) arr.getDimension(1, 0);
            arr.recycle();
        }
        // A color that resolves to 0, including fully transparent, is replaced by red.
        if (mCenterCicleFillColor == 0) {
            mCenterCicleFillColor = Color.RED;
        }
        
        mArcPaint = new Paint();
        mArcPaint.setAntiAlias(true);
        mArcPaint.setStyle(Style.STROKE);
        
        mCirclePain = new Paint();
        mCirclePain.setAntiAlias(true);
        mCirclePain.setColor(mCenterCicleFillColor);
        mCirclePain.setStyle(Style.FILL);
    }
    
    /**
     * Sets both flags so the next frame adds a ring. The refresh thread starts only if none is
     * alive, and a stop is scheduled after duration milliseconds only if none is pending.
     */
    public void startRippleAnimation(int duration) {
        mRefreshRequired = true;
        mAppend = true;
        if (mAnimationThread == null || !mAnimationThread.isAlive()) {
            mAnimationThread = new Thread(new RippleRefreshTask());
            mAnimationThread.start();
        }
        
        if (mStopAnimationFuture == null) {
            mStopAnimationFuture = executor.schedule(mStopAnimationTask, duration, TimeUnit.MILLISECONDS);
        }
    }
    
    public void stopRippleAnimation() {
        // Taken under the same monitor as onDraw's append check, so a ring cannot be added between
        // that check and these writes. The refresh thread keeps running, and the next draw clears
        // the list.
        synchronized (this) {
            mRefreshRequired = false;
            mAppend = false;
            postInvalidate();
        }
    }
    
    /**
     * Clears mRunning before unparking, so the woken thread sees the new value and exits.
     * Cancelling the pending stop means the listener does not fire. After shutdown the executor
     * rejects any new schedule.
     */
    public void quit() {
        mRunning = false;
        if (mAnimationThread != null) {
            LockSupport.unpark(mAnimationThread);
        }
        
        if (mStopAnimationFuture != null) {
            mStopAnimationFuture.cancel(true);
        }
        executor.shutdown();
    }
    
    /**
     * Draws the center circle, then while refreshing advances every ring, may append one and
     * retires the finished ones. A new ring is added after the drawing loop, so it first appears
     * on the next frame.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        Drawable background = getBackground();
        if (background != null) {
            background.draw(canvas); 
        }
        canvas.drawCircle(mCenterX, mCenterY, mCenterRadius, mCirclePain);
        
        if (mRefreshRequired) {
            List<Ripple> ripples = mRippleList;
            for (Ripple ripple : ripples) {
                ripple.drawable(canvas);
            }
            // Both flags are checked together under the lock that stopRippleAnimation takes, so a
            // stop cannot be overridden by a late append.
            synchronized (this) {
                if (mAppend && mRefreshRequired) {
                    ripples.add(newRipple());
                    mAppend = false;
                }
            }
            
            // Removal goes through the iterator so the list can shrink during the scan; removed
            // rings are pooled.
            Iterator<Ripple> iter = ripples.iterator();
            while (iter != null && iter.hasNext()) {
                Ripple ripple = iter.next();
                if (ripple.mRecycled) {
                    iter.remove();
                    mRecycledRipples.offer(ripple);
                }
            }
            
            return;
        }
        
        // Rings cleared here are not returned to the pool.
        mRippleList.clear();
    }
    
    /**
     * Reuses a pooled ring if one exists. Every ring starts 10 px outside the center circle and
     * uses the center circle's color.
     */
    private Ripple newRipple() {
        Ripple ripple = mRecycledRipples.poll();
        if (ripple == null) {
            ripple = new Ripple();
        }
        
        ripple.init(mFillWidth, mFillWidthDesc, mMinFillWidth, mCenterRadius + 10, mRadiusInc, mMaxRadius, mCenterCicleFillColor);
        
        return ripple;
    }
}
