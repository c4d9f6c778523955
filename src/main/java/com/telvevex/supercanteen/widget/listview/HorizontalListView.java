/*
 * Keeps its scroll state as the adapter position of the first child plus that child's left offset,
 * not as one scroll offset for the whole content. Touch events feed a GestureDetector whose scroll
 * and fling callbacks only move mNextX or start the Scroller, then request layout. onLayout turns
 * the change in mNextX into a shift of mFirstLeft, drops and adds children at both ends, and
 * clamps the list to its start and end. It then positions the children. While a fling runs, each
 * layout posts another layout request, which drives the animation; recycled views are kept per
 * view type and passed back to getView.
 */
package com.telvevex.supercanteen.widget.listview;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * A list laid out from left to right that scrolls and flings horizontally, with a gap of
 * setDividerWidth pixels between items. Only the visible items have views; views that leave the
 * screen are reused by view type. A tap on an item calls the OnItemClickListener.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	private ListAdapter mAdapter;
	private int mDividerWidth;

	/** Adapter position of the first child view. */
	private int mFirstPosition;
	/** Left edge of the first child, relative to the left padding; zero or less. */
	private int mFirstLeft;
	/** Scroll position asked for by gestures and flings; only its changes matter. */
	private int mNextX;
	/**
	 * The mNextX value applied in the last layout; the difference between the two is the distance
	 * still to move.
	 */
	private int mCurrentX;
	/**
	 * Set by onChanged so that the next layout rebuilds every child while keeping the first
	 * position and offset.
	 */
	private boolean mDataChanged;

	private final Scroller mScroller;
	private final GestureDetector mGestureDetector;
	/**
	 * Indexed by adapter view type; the lists are created on demand in recycle, up to
	 * getViewTypeCount.
	 */
	private final List<LinkedList<View>> mRecycledViews = new ArrayList<LinkedList<View>>();

	private final DataSetObserver mDataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			// A data change keeps the scroll position, while onInvalidated below resets to the
			// start of the list.
			mDataChanged = true;
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			reset();
			requestLayout();
		}
	};

	public HorizontalListView(Context context) {
		this(context, null);
	}

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// A touch-down stops a running fling, so the finger catches the list.
				mScroller.forceFinished(true);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// distanceX is positive when the finger moves left, so mNextX grows and later
				// items come into view.
				mNextX += (int) distanceX;
				requestLayout();
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// The velocity is negated so that a rightward swipe lowers x. The very wide bounds
				// leave the list ends to onLayout, which stops the scroller at either end.
				mScroller.fling(mNextX, 0, (int) -velocityX, 0, Integer.MIN_VALUE / 2, Integer.MAX_VALUE / 2, 0, 0);
				requestLayout();
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				Rect rect = new Rect();
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					child.getHitRect(rect);
					if (rect.contains((int) e.getX(), (int) e.getY())) {
						// Children always hold consecutive positions, so child i shows position
						// mFirstPosition + i.
						int position = mFirstPosition + i;
						performItemClick(child, position, mAdapter.getItemId(position));
						return true;
					}
				}
				return false;
			}
		});
	}

	public void setDividerWidth(int dividerWidth) {
		mDividerWidth = dividerWidth;
		requestLayout();
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataObserver);
		}
		mAdapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(mDataObserver);
		}
		reset();
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	/**
	 * Scrolls so that the item at the position is the first one shown.
	 */
	@Override
	public void setSelection(int position) {
		recycleAllChildren();
		mScroller.forceFinished(true);
		// A negative position starts at 0, and a position past the end is pulled back by onLayout.
		mFirstPosition = Math.max(0, position);
		mFirstLeft = 0;
		requestLayout();
	}

	private void reset() {
		recycleAllChildren();
		// The recycled lists are dropped as well, since a new or invalidated adapter may use
		// different view types.
		mRecycledViews.clear();
		mScroller.forceFinished(true);
		mFirstPosition = 0;
		mFirstLeft = 0;
		mNextX = mCurrentX = 0;
		mDataChanged = false;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The detector sees every event, even one a child consumed, so a drag started on an item
		// still scrolls the list.
		boolean handled = super.dispatchTouchEvent(ev);
		handled |= mGestureDetector.onTouchEvent(ev);
		return handled;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (mAdapter == null) {
			return;
		}
		int count = mAdapter.getCount();
		// recycleAllChildren runs while mDataChanged is still true, so it discards the children
		// instead of filing them under possibly outdated view types.
		if (mDataChanged) {
			recycleAllChildren();
			mDataChanged = false;
		}
		// After the data shrinks, the first position is clamped to the last item; with an empty
		// adapter it becomes 0.
		if (mFirstPosition >= count) {
			mFirstPosition = Math.max(0, count - 1);
			mFirstLeft = 0;
		}
		// While a fling runs, the scroller supplies the next position.
		if (mScroller.computeScrollOffset()) {
			mNextX = mScroller.getCurrX();
		}
		// Example: if mNextX went from 100 to 130, the content moves left by 30 and mFirstLeft
		// drops by 30.
		mFirstLeft -= mNextX - mCurrentX;
		mCurrentX = mNextX;

		int width = right - left - getPaddingLeft() - getPaddingRight();
		// A second pass is needed only after the end of the list was pulled back into view.
		for (int pass = 0; pass < 2; pass++) {
			// Drop the children that have scrolled out on the left.
			while (mFirstPosition < count - 1) {
				// With no children yet, the first item is obtained here so its width can be
				// tested; the last item is never dropped by this loop.
				View first = getChildCount() > 0 ? getChildAt(0) : obtainView(mFirstPosition, -1);
				int firstRight = mFirstLeft + first.getMeasuredWidth();
				// A child is dropped only when its right edge plus the divider is at or left of
				// zero. For example, an 80-wide child at -90 with a divider of 10 is dropped, and
				// the next child starts at 0.
				if (firstRight + mDividerWidth > 0) {
					break;
				}
				recycle(first, mFirstPosition);
				removeViewInLayout(first);
				mFirstLeft = firstRight + mDividerWidth;
				mFirstPosition++;
			}
			// Fill in items on the left while there is room.
			while (mFirstLeft > 0 && mFirstPosition > 0) {
				mFirstPosition--;
				View child = obtainView(mFirstPosition, 0);
				// Each new child goes in at index 0 and moves mFirstLeft left by its width plus
				// one divider.
				mFirstLeft -= child.getMeasuredWidth() + mDividerWidth;
			}
			// Overscroll past the start is undone by pinning the first item to the left padding
			// and stopping any fling.
			if (mFirstPosition == 0 && mFirstLeft > 0 || count == 0) {
				// At the start of the list.
				mFirstLeft = 0;
				mScroller.forceFinished(true);
			}
			// Walk the children from the left, adding items until the width is filled and dropping
			// the children beyond it.
			int childLeft = mFirstLeft;
			int index = 0;
			// Existing children are reused in place by index, and new ones are appended once those
			// run out. The loop stops at the first item that starts at or past the right edge.
			while (mFirstPosition + index < count && childLeft < width) {
				View child = index < getChildCount() ? getChildAt(index) : obtainView(mFirstPosition + index, -1);
				childLeft += child.getMeasuredWidth() + mDividerWidth;
				index++;
			}
			while (getChildCount() > index) {
				View last = getChildAt(getChildCount() - 1);
				// Children past the fill point are removed from the right, each recycled under its
				// own adapter position.
				recycle(last, mFirstPosition + getChildCount() - 1);
				removeViewInLayout(last);
			}
			// contentRight is the right edge of the last item without its trailing divider; with
			// no children it is mFirstLeft.
			int contentRight = index > 0 ? childLeft - mDividerWidth : mFirstLeft;
			// No correction is needed when more items follow, when the items reach the right edge,
			// or when the list starts at or right of the left edge, as a list shorter than the
			// view does.
			if (mFirstPosition + index < count || contentRight >= width || mFirstPosition == 0 && mFirstLeft >= 0) {
				break;
			}
			// Past the end of the list: shift back so that the last item ends at the right edge, but
			// not past the start of the list.
			int shift = width - contentRight;
			if (mFirstPosition == 0) {
				// At position 0 the shift is capped at -mFirstLeft, so the first item never moves
				// right of the left edge. Example: width 300 and contentRight 250 give a shift of
				// 50; with mFirstLeft at -20, the shift becomes 20.
				shift = Math.min(shift, -mFirstLeft);
			}
			mFirstLeft += shift;
			// The second pass uses the new offset to add any items on the left that the shift
			// brought into view.
			mScroller.forceFinished(true);
		}

		int childTop = getPaddingTop();
		// Children are placed left to right from the first child's offset, one divider apart, with
		// their tops at the top padding.
		int childLeft = getPaddingLeft() + mFirstLeft;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(childLeft, childTop, childLeft + child.getMeasuredWidth(), childTop + child.getMeasuredHeight());
			childLeft += child.getMeasuredWidth() + mDividerWidth;
		}

		if (!mScroller.isFinished()) {
			// Posting avoids asking for layout during the current pass; each frame of a fling
			// takes one more onLayout.
			requestLayoutLater();
		}
	}

	private void requestLayoutLater() {
		post(new Runnable() {
			@Override
			public void run() {
				requestLayout();
			}
		});
	}

	/**
	 * Gets the view for the position from the adapter, reusing a recycled view of its type, and
	 * adds and measures it at the index (-1 for the end).
	 */
	private View obtainView(int position, int index) {
		int type = mAdapter.getItemViewType(position);
		// View types outside the recycled lists, whether negative or not yet created, get no
		// convertView.
		LinkedList<View> recycled = type >= 0 && type < mRecycledViews.size() ? mRecycledViews.get(type) : null;
		View convertView = recycled != null ? recycled.poll() : null;
		View child = mAdapter.getView(position, convertView, this);
		ViewGroup.LayoutParams params = child.getLayoutParams();
		if (params == null) {
			// Children without params wrap their width and fill the height.
			params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}
		// true stops the add from requesting another layout during this one.
		addViewInLayout(child, index, params, true);
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		// Width is measured unconstrained unless the params give a fixed width. Height is exact
		// for a fixed value or MATCH_PARENT, and at most the padded height otherwise.
		int widthSpec = params.width > 0 ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int heightSpec = params.height > 0 ? MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(height, params.height == ViewGroup.LayoutParams.MATCH_PARENT
						? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
		child.measure(widthSpec, heightSpec);
		return child;
	}

	private void recycle(View child, int position) {
		int type = mAdapter.getItemViewType(position);
		// Views of negative types, such as Adapter.IGNORE_ITEM_VIEW_TYPE, are not kept.
		if (type < 0) {
			return;
		}
		while (mRecycledViews.size() < mAdapter.getViewTypeCount()) {
			mRecycledViews.add(new LinkedList<View>());
		}
		// A type at or above getViewTypeCount is dropped rather than stored.
		if (type < mRecycledViews.size()) {
			mRecycledViews.get(type).offer(child);
		}
	}

	private void recycleAllChildren() {
		// After a data change the positions of the children no longer match their view types.
		if (mAdapter != null && !mDataChanged) {
			int count = mAdapter.getCount();
			for (int i = 0; i < getChildCount(); i++) {
				// Only children whose positions still exist in the adapter are recycled; the rest
				// are just removed.
				if (mFirstPosition + i < count) {
					recycle(getChildAt(i), mFirstPosition + i);
				}
			}
		}
		removeAllViewsInLayout();
	}
}
