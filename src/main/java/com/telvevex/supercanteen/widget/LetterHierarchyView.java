/*
 * Draws the 27 characters A–Z and '#' in equal horizontal bands down the view and tracks a finger
 * over them. While touched, it highlights the band under the finger, shows a translucent
 * background, shows the letter large in a centered overlay window, and reports the letter to a
 * callback, with '#' going to onUnfiled. onMeasure rebuilds the band rectangles that onDraw and
 * onTouchEvent use. Release or cancel removes the overlay, clears the highlight and background and
 * lets the parent intercept touches again.
 */
package com.telvevex.supercanteen.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.TextView;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.application.SuperCanteenApplication;

/**
 * Indicator view of the available letters A-Z and '#', for quick selection by letter.
 *
 */
public class LetterHierarchyView extends View {
    
    public interface OnLetterSelectedCallback {
        
        void onLetterSelected(String letter);
        
        void onUnfiled();
    }
    
    /**
     * Array order is the band order from top to bottom.
     */
    private static final char[] mLetters = new char[] {
        'A','B','C','D','E','F','G','H','I','J','K','L','M','N','O','P','Q','R','S','T','U','V','W','X','Y','Z', '#'
    };
    
    private TextPaint mTextPaint;
    
    /**
     * Integer division leaves spare pixels below the last band: a height of 550 gives 20 px bands
     * and 10 px unused.
     */
    private int mLetterHeight;
    
    /**
     * Band currently shown in white, reset to dark on the next touch or on release.
     */
    private LetterRect mAttachedLetterRect;
    
    /**
     * Set to the translucent drawable while touched and null otherwise, so the background shows
     * only during a gesture.
     */
    private Drawable mBackground;
    
    private Drawable mDefaultBackground;
    
    private OnLetterSelectedCallback mCallback;
    
    private TextView mDecorText;
    
    /**
     * Tracks the overlay so addView and removeView each run once per gesture.
     */
    private boolean mDecorViewAttached;
    
    private int mLetterPadding;
    
    private WindowManager mWindowManager;
    
    private static final class LetterRect {
        
        private Rect mRect;
        
        private char mChar;
        
        /**
         * Holds a color resource id, not a color value.
         */
        private int mColor;
        
        private int width() {
            return mRect != null ? mRect.width() : 0;
        }
        
        private int height() {
            return mRect != null ? mRect.height() : 0;
        }
    }
    
    private LetterRect[] mLetterRects = new LetterRect[mLetters.length];

    public LetterHierarchyView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mTextPaint = new TextPaint();
        mTextPaint.setColor(getResources().getColor(R.color.dark_black));
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    public LetterHierarchyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTextPaint = new TextPaint();
        mTextPaint.setColor(getResources().getColor(R.color.dark_black));
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    public LetterHierarchyView(Context context) {
        super(context);
        mTextPaint = new TextPaint();
        mTextPaint.setColor(getResources().getColor(R.color.dark_black));
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }
    
    // requires the resources dimen_letter_padding, translucent and dark_black.
    {
        // The padding sits both above and below each letter inside its band.
        mLetterPadding = SuperCanteenApplication.getApplication().getResources().getDimensionPixelSize(R.dimen.dimen_letter_padding);
        mDefaultBackground = getResources().getDrawable(R.drawable.translucent);
    }
    
    public void setOnLetterSelectedCallback(OnLetterSelectedCallback callback) {
        mCallback = callback;
    }
    
    
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();
        mLetterHeight = h / mLetters.length;
        
        for (int i = 0, j = mLetters.length; i < j; i++) {
            Rect rect = new Rect();
            rect.set(0, mLetterHeight * i, w, mLetterHeight * (i + 1));
            LetterRect letterRect = new LetterRect();
            letterRect.mRect = rect;
            letterRect.mChar = mLetters[i];
            // Every remeasure builds new rects, so any highlight is reset to dark.
            letterRect.mColor = R.color.dark_black;
            mLetterRects[i] = letterRect;
        }
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBackground != null) {
            mBackground.setBounds(0, 0, getMeasuredWidth(), getMeasuredHeight());
            mBackground.draw(canvas);
        }
        
        for (int i = 0, j = mLetters.length; i < j; i++) {
            LetterRect rect = mLetterRects[i];
            drawableLetter(canvas, rect);
        }
    }
    
    /**
     * Text size is the band height minus padding on both sides, the baseline is padding above the
     * band bottom, and x centers the measured glyph. Example: a 20 px band with 2 px padding gives
     * 16 px text with its baseline 2 px above the bottom.
     */
    private void drawableLetter(Canvas canvas, LetterRect rect) {
        mTextPaint.setTextSize(rect.height() - mLetterPadding * 2);
        // mColor holds a color resource id
        mTextPaint.setColor(getResources().getColor(rect.mColor));
        float len = mTextPaint.measureText(String.valueOf(rect.mChar));
        canvas.save();
        canvas.translate(0, rect.mRect.bottom - mLetterPadding);
        canvas.drawText(String.valueOf(rect.mChar), (rect.width() - len)/2, 0, mTextPaint);
        canvas.restore();
    }
    
    /**
     * Stops the parent from intercepting so a scrolling container does not take the gesture;
     * onTouchEvent releases this on up or cancel.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Returns true for every event so the view keeps receiving the gesture. The callback fires on
     * each down and move event, even when the letter has not changed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_MOVE:
            // 1-based position of the touched letter
            int position = (int) (event.getY(0) / mLetterHeight) + 1;
            // Clamping keeps the index inside the array: y = -5 with 20 px bands gives
            // (int)(-0.25)+1 = 1, and a y below the last band gives at most 27, the '#' band.
            position = position < 1 ? 1 : position;
            position = position >= mLetters.length  ? mLetters.length : position;
            LetterRect rect = mLetterRects[position - 1];
            // Highlight color resource for the touched band.
            rect.mColor = android.R.color.white;
            if (mAttachedLetterRect != null) {
                mAttachedLetterRect.mColor = R.color.dark_black;
            }
            mAttachedLetterRect = rect;
            mBackground = mDefaultBackground;
            showDecorView(String.valueOf(rect.mChar));
            invalidate();
            if (mCallback != null) {
                if ('#' == rect.mChar) {
                    mCallback.onUnfiled();
                } else {
                    mCallback.onLetterSelected(String.valueOf(rect.mChar));
                }
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            hideDecorView();
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(false);
            }
            mBackground = null;
            if (mAttachedLetterRect != null) {
                mAttachedLetterRect.mColor = R.color.dark_black;
            }
            invalidate();
            break;
        }
        return true;
    }
    
    /**
     * Inflates the overlay text view once and attaches it only when not yet attached, then updates
     * its text on each call. The window is a centered 100dp square at half alpha, and the
     * not-focusable and not-touchable flags let touches pass through to this view.
     */
    private void showDecorView(String text) {
        if (mDecorText == null) {
            mDecorText = (TextView) View.inflate(getContext(), R.layout.letter_decor, null);
        }
        if (!mDecorViewAttached) {
            LayoutParams lp = new LayoutParams();
            lp.type = LayoutParams.TYPE_SYSTEM_ALERT;
            lp.gravity = Gravity.CENTER;
            lp.format = PixelFormat.RGBA_8888;
            lp.flags |= LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCHABLE | LayoutParams.FLAG_NOT_TOUCH_MODAL;
            final int len = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics());
            lp.width = len;
            lp.height =  len;
            lp.x = 0;
            lp.y = 0;
            lp.alpha = 0.5f;
            mWindowManager.addView(mDecorText, lp);
            mDecorViewAttached = true;
        }
        mDecorText.setText(text);
    }
    
    /**
     * The flag is cleared before removal, so the next showDecorView attaches the overlay again.
     */
    private void hideDecorView() {
        if (mDecorViewAttached) {
            mDecorViewAttached = false;
            mWindowManager.removeView(mDecorText);
        }
    }

}
