/*
 * Touches go to a GestureDetector, whose drag callbacks pass pixel deltas to doScroll. A fling or
 * a settling glide runs on a Scroller, which computeScroll polls on each frame and turns into the
 * same deltas. doScroll keeps the current item and a pixel offset of less than one row in step, so
 * onDraw needs only those two values to place the rows. justify rounds the offset to the nearest
 * item and glides the rest away, and the scroll counts as finished only once the offset is zero. A
 * null or empty adapter makes touches and drawing do nothing.
 */
package com.telvevex.supercanteen.widget.wheelview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical wheel of text items from a {@link WheelAdapter}; the item in the middle is the
 * current one. It is turned by dragging or flinging and always settles on an item. Changes of the
 * current item are reported to the {@link OnWheelChangedListener}s, and the start and end of each
 * scroll to the {@link OnWheelScrollListener}s.
 */
public class WheelView extends View {

	/**
	 * Rows that fit in the measured height; onDraw draws one more above and one more below.
	 */
	private static final int VISIBLE_ITEMS = 5;
	/**
	 * Length of the settling glide, in milliseconds.
	 */
	private static final int JUSTIFY_DURATION = 300;

	private WheelAdapter mAdapter;
	private int mCurrentItem;
	private boolean mCyclic;
	private String mLabel;
	private int mTextSize;

	/** How far the items are moved down from their rest position, in pixels. */
	private int mScrollOffset;
	/**
	 * True from touch down until justify finds the offset at zero, so each started callback is
	 * followed by exactly one finished callback.
	 */
	private boolean mScrolling;
	/**
	 * Scroller position already applied; fling and startScroll both begin at 0, so this is reset
	 * before each.
	 */
	private int mLastScrollY;

	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mLinePaint = new Paint();
	private final Scroller mScroller;
	private final GestureDetector mGestureDetector;
	private final List<OnWheelChangedListener> mChangingListeners = new ArrayList<OnWheelChangedListener>();
	private final List<OnWheelScrollListener> mScrollingListeners = new ArrayList<OnWheelScrollListener>();

	public WheelView(Context context) {
		this(context, null);
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16,
				context.getResources().getDisplayMetrics());
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mLinePaint.setColor(0xFFCCCCCC);
		mScroller = new Scroller(context);
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// A touch stops a running fling or glide, so the finger takes over from where the
				// wheel is.
				mScroller.forceFinished(true);
				startScrolling();
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// distanceY is the previous finger position minus the current one, so it is
				// negated to make a downward drag a positive offset.
				doScroll((int) -distanceY);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				mLastScrollY = 0;
				// Starts at 0 with bounds of half the int range either way, so only deceleration
				// ends the fling.
				mScroller.fling(0, 0, 0, (int) velocityY, 0, 0, -0x7FFFFFFF / 2, 0x7FFFFFFF / 2);
				invalidate();
				return true;
			}
		});
	}

	public void setAdapter(WheelAdapter adapter) {
		mAdapter = adapter;
		mScrollOffset = 0;
		// A shorter list would leave the current item past its end, so it is clamped, which fires
		// the change listeners; with an empty list setCurrentItem does nothing and the old index
		// stays.
		if (adapter != null && mCurrentItem >= adapter.getItemsCount()) {
			setCurrentItem(adapter.getItemsCount() - 1);
		}
		requestLayout();
		invalidate();
	}

	public WheelAdapter getAdapter() {
		return mAdapter;
	}

	public void setCyclic(boolean cyclic) {
		mCyclic = cyclic;
		invalidate();
	}

	public void setLabel(String label) {
		mLabel = label;
		invalidate();
	}

	public void setTextSize(int textSizePx) {
		mTextSize = textSizePx;
		requestLayout();
		invalidate();
	}

	public int getCurrentItem() {
		return mCurrentItem;
	}

	public void setCurrentItem(int index) {
		if (mAdapter == null || mAdapter.getItemsCount() == 0) {
			return;
		}
		// Out-of-range indexes are clamped, e.g. 15 on a 12-item list becomes 11.
		index = Math.max(0, Math.min(index, mAdapter.getItemsCount() - 1));
		if (index != mCurrentItem) {
			int old = mCurrentItem;
			mCurrentItem = index;
			// Listeners are called on a copy, so one may add or remove listeners while being
			// notified.
			for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(mChangingListeners)) {
				listener.onChanged(this, old, index);
			}
			invalidate();
		}
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		mChangingListeners.add(listener);
	}

	public void removeChangingListener(OnWheelChangedListener listener) {
		mChangingListeners.remove(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		mScrollingListeners.add(listener);
	}

	public void removeScrollingListener(OnWheelScrollListener listener) {
		mScrollingListeners.remove(listener);
	}

	private int getItemHeight() {
		// Each row is twice the text size; measuring, scrolling and drawing all rely on this.
		return mTextSize * 2;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = getItemHeight() * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom();
		// Five rows tall and four text sizes wide, then fitted to the parent's spec by
		// resolveSize.
		int width = mTextSize * 4 + getPaddingLeft() + getPaddingRight();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mAdapter == null || mAdapter.getItemsCount() == 0) {
			return true;
		}
		boolean handled = mGestureDetector.onTouchEvent(event);
		int action = event.getAction();
		// A release with no fling running settles now; a fling settles in computeScroll when it
		// ends.
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && mScroller.isFinished()) {
			justify();
		}
		// Keeps a scrolling parent from taking over the vertical drag.
		getParent().requestDisallowInterceptTouchEvent(true);
		return handled || action == MotionEvent.ACTION_UP;
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			int y = mScroller.getCurrY();
			// The scroller gives an absolute position, which is turned into the delta since the
			// last frame.
			doScroll(y - mLastScrollY);
			mLastScrollY = y;
			if (mScroller.isFinished()) {
				justify();
			} else {
				invalidate();
			}
		}
	}

	private void startScrolling() {
		if (!mScrolling) {
			mScrolling = true;
			for (OnWheelScrollListener listener : mScrollingListeners) {
				listener.onScrollingStarted(this);
			}
		}
	}

	/**
	 * Moves the items down by delta pixels; every whole item moved changes the current item.
	 */
	private void doScroll(int delta) {
		mScrollOffset += delta;
		int itemHeight = getItemHeight();
		// Division truncates toward zero, so the remainder keeps the drag's sign: with 64-pixel
		// rows, current item 5 and offset 150, steps is 2, the item becomes 3 and 22 pixels
		// remain.
		int steps = mScrollOffset / itemHeight;
		int count = mAdapter.getItemsCount();
		int newItem = mCurrentItem - steps;
		if (mCyclic) {
			// Wraps both ways, e.g. item -2 of 12 becomes 10.
			newItem %= count;
			if (newItem < 0) {
				newItem += count;
			}
		} else if (newItem < 0 || newItem >= count) {
			// At either end of a non-cyclic list the item is clamped, the fling stopped and the
			// offset set so the subtraction below makes it zero: current 1 and offset 150 give
			// item 0, steps 1, offset 0.
			newItem = newItem < 0 ? 0 : count - 1;
			steps = mCurrentItem - newItem;
			mScroller.forceFinished(true);
			// No moving past the first or last item.
			mScrollOffset = steps * itemHeight;
		}
		mScrollOffset -= steps * itemHeight;
		setCurrentItem(newItem);
		invalidate();
	}

	/**
	 * Settles the wheel on the nearest item, then ends the scroll.
	 */
	private void justify() {
		int itemHeight = getItemHeight();
		// Past half a row the wheel moves a full row: with 64-pixel rows an offset of 40 gets a
		// delta of 24, reaching 64, one step back and offset 0; -40 moves one item forward the
		// same way.
		if (Math.abs(mScrollOffset) > itemHeight / 2) {
			doScroll(mScrollOffset > 0 ? itemHeight - mScrollOffset : -itemHeight - mScrollOffset);
		}
		if (mScrollOffset != 0) {
			mLastScrollY = 0;
			// The remainder glides back to zero; when the glide ends computeScroll calls justify
			// again, and that call ends the scroll.
			mScroller.startScroll(0, 0, 0, -mScrollOffset, JUSTIFY_DURATION);
			invalidate();
			return;
		}
		if (mScrolling) {
			mScrolling = false;
			for (OnWheelScrollListener listener : mScrollingListeners) {
				listener.onScrollingFinished(this);
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mAdapter == null || mAdapter.getItemsCount() == 0) {
			return;
		}
		int itemHeight = getItemHeight();
		int count = mAdapter.getItemsCount();
		float centerX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
		float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		canvas.drawLine(0, centerY - itemHeight / 2f, getWidth(), centerY - itemHeight / 2f, mLinePaint);
		canvas.drawLine(0, centerY + itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, mLinePaint);

		mTextPaint.setTextSize(mTextSize);
		Paint.FontMetrics fm = mTextPaint.getFontMetrics();
		// ascent is negative and descent positive, so this lowers the baseline by half the glyph
		// height and centres the text on y.
		float baselineOffset = -(fm.ascent + fm.descent) / 2f;
		// Three rows each side of the middle, one more than the visible five, so rows sliding in
		// are already drawn.
		int half = VISIBLE_ITEMS / 2 + 1;
		for (int i = -half; i <= half; i++) {
			int index = mCurrentItem + i;
			if (mCyclic) {
				// Wraps negative indexes too, e.g. -1 of 12 becomes 11.
				index = ((index % count) + count) % count;
			} else if (index < 0 || index >= count) {
				continue;
			}
			String text = mAdapter.getItem(index);
			if (text == null) {
				continue;
			}
			// i is 0 for the current item, which is drawn between the two lines and shifted by the
			// scroll offset like the rest.
			float y = centerY + i * itemHeight + mScrollOffset;
			boolean current = i == 0;
			mTextPaint.setColor(current ? 0xFF333333 : 0xFF999999);
			if (current && mLabel != null) {
				text = text + mLabel;
			}
			canvas.drawText(text, centerX, y + baselineOffset, mTextPaint);
		}
	}
}
