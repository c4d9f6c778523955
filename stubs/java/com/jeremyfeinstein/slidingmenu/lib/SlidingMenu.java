/*
 * Stand-in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu), which no registry
 * serves: a view that holds the content view above and a menu (the "behind" view) under it. When
 * the menu shows, the content moves aside by the menu's width (the screen width less the behind
 * offset) and the menu is visible beside it; a tap on the content that is still visible closes
 * the menu. It moves without animation and does not follow drags; the touch mode and fade degree
 * are stored only.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends ViewGroup {

    /** The menu lies at the left of the content. */
    public static final int LEFT = 0;

    /** Only a drag that starts at the edge of the content opens the menu. */
    public static final int TOUCHMODE_MARGIN = 0;

    public interface OnOpenListener {
        void onOpen();
    }

    public interface OnOpenedListener {
        void onOpened();
    }

    public interface OnCloseListener {
        void onClose();
    }

    /** Lets the app change the canvas the menu is drawn on, given how far the menu is open (0 to 1). */
    public interface CanvasTransformer {
        void transformCanvas(Canvas canvas, float percentOpen);
    }

    private final FrameLayout mBehind;
    private final FrameLayout mAbove;
    private int mMode = LEFT;
    private int mTouchModeAbove = TOUCHMODE_MARGIN;
    private int mBehindOffset;
    private float mFadeDegree;
    private boolean mMenuShowing;
    private boolean mClosingTap;
    private OnOpenListener mOpenListener;
    private OnOpenedListener mOpenedListener;
    private OnCloseListener mCloseListener;
    private CanvasTransformer mTransformer;

    public SlidingMenu(Context context) {
        super(context);
        mBehind = new FrameLayout(context);
        mAbove = new FrameLayout(context);
        mBehind.setVisibility(View.INVISIBLE);
        addView(mBehind);
        addView(mAbove);
    }

    public void setContent(View view) {
        setContent(view, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setContent(View view, LayoutParams params) {
        mAbove.removeAllViews();
        mAbove.addView(view, params);
    }

    public void setMenu(View view) {
        setMenu(view, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMenu(View view, LayoutParams params) {
        mBehind.removeAllViews();
        mBehind.addView(view, params);
    }

    /**
     * The mode is stored only and the menu is always laid out at the left, while the library also
     * places it at the right for its RIGHT and LEFT_RIGHT modes.
     */
    public void setMode(int mode) {
        mMode = mode;
    }

    public void setTouchModeAbove(int touchMode) {
        mTouchModeAbove = touchMode;
    }

    /** The width of the content that stays visible when the menu shows, in pixels. */
    public void setBehindOffset(int offset) {
        mBehindOffset = offset;
        requestLayout();
    }

    public void setBehindOffsetRes(int resId) {
        setBehindOffset((int) getContext().getResources().getDimension(resId));
    }

    public void setFadeDegree(float degree) {
        mFadeDegree = degree;
    }

    public void setOnOpenListener(OnOpenListener listener) {
        mOpenListener = listener;
    }

    public void setOnOpenedListener(OnOpenedListener listener) {
        mOpenedListener = listener;
    }

    public void setOnCloseListener(OnCloseListener listener) {
        mCloseListener = listener;
    }

    public void setBehindCanvasTransformer(CanvasTransformer transformer) {
        mTransformer = transformer;
    }

    public boolean isMenuShowing() {
        return mMenuShowing;
    }

    public void showMenu() {
        showMenu(true);
    }

    public void showMenu(boolean animate) {
        if (mMenuShowing) {
            return;
        }
        if (mOpenListener != null) {
            mOpenListener.onOpen();
        }
        mMenuShowing = true;
        mBehind.setVisibility(View.VISIBLE);
        requestLayout();
        invalidate();
        // onOpened follows onOpen at once because nothing animates here, while in the library it
        // comes only when the opening scroll has ended.
        if (mOpenedListener != null) {
            mOpenedListener.onOpened();
        }
    }

    public void showContent() {
        showContent(true);
    }

    public void showContent(boolean animate) {
        if (!mMenuShowing) {
            return;
        }
        if (mCloseListener != null) {
            mCloseListener.onClose();
        }
        mMenuShowing = false;
        mBehind.setVisibility(View.INVISIBLE);
        requestLayout();
        invalidate();
    }

    public void toggle() {
        toggle(true);
    }

    public void toggle(boolean animate) {
        if (mMenuShowing) {
            showContent(animate);
        } else {
            showMenu(animate);
        }
    }

    private int behindWidth(int width) {
        return Math.max(0, width - mBehindOffset);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(width, height);
        int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        mBehind.measure(MeasureSpec.makeMeasureSpec(behindWidth(width), MeasureSpec.EXACTLY), heightSpec);
        mAbove.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        int menuWidth = behindWidth(width);
        mBehind.layout(0, 0, menuWidth, height);
        int shift = mMenuShowing ? menuWidth : 0;
        mAbove.layout(shift, 0, shift + width, height);
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        if (child == mBehind && mTransformer != null) {
            canvas.save();
            // Only 0 or 1 is passed because the menu jumps between closed and open, while the
            // library passes the growing fraction as the content slides.
            mTransformer.transformCanvas(canvas, mMenuShowing ? 1f : 0f);
            boolean result = super.drawChild(canvas, child, drawingTime);
            canvas.restore();
            return result;
        }
        return super.drawChild(canvas, child, drawingTime);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            mClosingTap = mMenuShowing && ev.getX() >= mAbove.getLeft();
        }
        return mClosingTap;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mClosingTap) {
            return super.onTouchEvent(ev);
        }
        int action = ev.getAction();
        if (action == MotionEvent.ACTION_UP) {
            mClosingTap = false;
            showContent();
        } else if (action == MotionEvent.ACTION_CANCEL) {
            mClosingTap = false;
        }
        return true;
    }
}
