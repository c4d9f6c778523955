/*
 * Adds a header that grows as the finger drags the top of the list down, and a footer whose height
 * and text show whether more data can be loaded. onTouchEvent sets the header's height and, on
 * release, either starts a refresh or collapses it. Scroll callbacks are intercepted so that
 * reaching the end during a user scroll starts a load, then passed on to the caller's own
 * OnScrollListener. The refreshing and loading flags make each operation start once until the
 * caller ends it, and no load starts while a refresh runs.
 */
package com.telvevex.supercanteen.widget.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telvevex.supercanteen.R;

/**
 * ListView with pull-down-to-refresh and load-more.
 * <p>
 * The refresh header is the first header view, so callers that subtract getHeaderViewsCount()
 * from list positions skip it too. Pulling the list down past the header's height and releasing
 * calls {@link IXListViewListener#onRefresh()}; stopRefresh() hides the header again. The
 * load-more footer is added by setAdapter. When load-more is enabled and there is more data
 * (setHasMore), scrolling to the end of the list or tapping the footer calls
 * {@link IXListViewListener#onLoadMore()}; stopLoadMore() ends the loading state.
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {

	/** Finger movement is divided by this to give the header's growth. */
	private static final float PULL_RESISTANCE = 1.8f;

	private IXListViewListener mListener;
	/**
	 * The caller's listener. The list itself stays registered as the real OnScrollListener so that
	 * it can watch for the end of the list.
	 */
	private OnScrollListener mScrollListener;

	private StatusView mHeaderView;
	private StatusView mFooterView;
	private boolean mFooterAdded;

	private boolean mPullRefreshEnable = true;
	private boolean mPullLoadEnable = true;
	/**
	 * Starts true, so the footer shows until the caller says otherwise.
	 */
	private boolean mHasMore = true;
	/**
	 * Cleared only by stopRefresh; until then, further pulls are ignored.
	 */
	private boolean mRefreshing;
	private boolean mLoadingMore;

	/**
	 * -1 marks that no gesture is in progress; onTouchEvent then takes the current y as the start.
	 */
	private float mLastY = -1;
	private int mScrollState = SCROLL_STATE_IDLE;

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	public XListView(Context context) {
		super(context);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mHeaderView = new StatusView(context, true);
		mHeaderView.setVisibleHeight(0);
		// Not selectable, and added in init so that it comes before any header the caller adds.
		addHeaderView(mHeaderView, null, false);
		mFooterView = new StatusView(context, false);
		mFooterView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		// super is called because this class's setOnScrollListener only stores the caller's
		// listener.
		super.setOnScrollListener(this);
		updateFooter();
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// The footer goes after any footer the caller added, and before the adapter is set.
		if (!mFooterAdded) {
			mFooterAdded = true;
			// The flag keeps a second setAdapter call from adding the footer twice.
			addFooterView(mFooterView, null, false);
		}
		super.setAdapter(adapter);
	}

	@Override
	public void setOnScrollListener(OnScrollListener l) {
		mScrollListener = l;
	}

	public void setXListViewListener(IXListViewListener listener) {
		mListener = listener;
	}

	public void setPullRefreshEnable(boolean enable) {
		mPullRefreshEnable = enable;
		// A refresh in progress keeps its header until stopRefresh.
		if (!enable && !mRefreshing) {
			mHeaderView.setVisibleHeight(0);
		}
	}

	public void setPullLoadEnable(boolean enable) {
		mPullLoadEnable = enable;
		updateFooter();
	}

	/**
	 * Whether the data source has more pages; load-more is offered only while this is true.
	 */
	public void setHasMore(boolean hasMore) {
		mHasMore = hasMore;
		updateFooter();
	}

	public void stopRefresh() {
		mRefreshing = false;
		mHeaderView.setState(StatusView.STATE_NORMAL);
		mHeaderView.setVisibleHeight(0);
	}

	public void stopLoadMore() {
		mLoadingMore = false;
		updateFooter();
	}

	/**
	 * Shows the refreshing header at the top of the list and calls onRefresh, as a pull would.
	 */
	public void performRefresh() {
		if (mRefreshing) {
			return;
		}
		// The header is the first row, so scrolling to 0 makes the refreshing header visible.
		setSelection(0);
		startRefresh();
	}

	private void startRefresh() {
		mRefreshing = true;
		mHeaderView.setState(StatusView.STATE_LOADING);
		// While refreshing, the header is held at exactly its content height.
		mHeaderView.setVisibleHeight(mHeaderView.getContentHeight());
		if (mListener != null) {
			mListener.onRefresh();
		}
	}

	private void startLoadMore() {
		// Ignored while a load or refresh runs, when load-more is off, or when there is no more
		// data. Because of this, repeated end-of-list scroll events start only one load.
		if (mLoadingMore || mRefreshing || !mPullLoadEnable || !mHasMore) {
			return;
		}
		mLoadingMore = true;
		updateFooter();
		if (mListener != null) {
			mListener.onLoadMore();
		}
	}

	private void updateFooter() {
		boolean show = mPullLoadEnable && mHasMore;
		// WRAP_CONTENT shows the row at its content height, and 0 hides it. The footer stays in
		// the list either way, so row positions don't change.
		mFooterView.setVisibleHeight(show ? LinearLayout.LayoutParams.WRAP_CONTENT : 0);
		mFooterView.setState(mLoadingMore ? StatusView.STATE_LOADING : StatusView.STATE_NORMAL);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Covers a gesture whose down event was not seen here; its first move then counts as zero
		// distance.
		if (mLastY == -1) {
			mLastY = ev.getRawY();
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			if (mPullRefreshEnable && !mRefreshing && getFirstVisiblePosition() == 0
					&& (mHeaderView.getVisibleHeight() > 0 || deltaY > 0)) {
				// Example: a 90 px downward move adds 50 px to the header, and the height never
				// goes below 0. An upward move shrinks a header that is already showing.
				int height = Math.max(0, (int) (mHeaderView.getVisibleHeight() + deltaY / PULL_RESISTANCE));
				mHeaderView.setVisibleHeight(height);
				// Passing the content height switches the header to its ready state.
				mHeaderView.setState(height > mHeaderView.getContentHeight() ? StatusView.STATE_READY
						: StatusView.STATE_NORMAL);
				// Keeps the list at the top, so the drag resizes the header instead of scrolling
				// the rows.
				setSelection(0);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mLastY = -1;
			if (mPullRefreshEnable && !mRefreshing && mHeaderView.getVisibleHeight() > 0) {
				// A release past the content height starts a refresh; a smaller header is
				// collapsed.
				if (mHeaderView.getVisibleHeight() > mHeaderView.getContentHeight()) {
					startRefresh();
				} else {
					mHeaderView.setVisibleHeight(0);
				}
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		mScrollState = scrollState;
		if (mScrollListener != null) {
			mScrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Only a scroll by the user reaching the footer loads more; layout passes don't.
		if (mScrollState != SCROLL_STATE_IDLE && visibleItemCount > 0
				&& firstVisibleItem + visibleItemCount >= totalItemCount
				&& totalItemCount > getHeaderViewsCount() + getFooterViewsCount()) {
			// Fires when the last row is visible during a user scroll and the adapter has at least
			// one item besides the header and footer. startLoadMore filters out repeats.
			startLoadMore();
		}
		if (mScrollListener != null) {
			mScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}

	/**
	 * Header or footer row: a progress spinner and a status text inside a container whose height
	 * shows or hides it.
	 */
	private static final class StatusView extends LinearLayout {
		static final int STATE_NORMAL = 0;
		static final int STATE_READY = 1;
		static final int STATE_LOADING = 2;

		private final boolean mHeader;
		private final LinearLayout mContent;
		private final ProgressBar mProgressBar;
		private final TextView mStatusText;
		/**
		 * 50dp converted to pixels; it is both the header's full height and the pull threshold.
		 */
		private final int mContentHeight;

		StatusView(Context context, boolean header) {
			super(context);
			mHeader = header;
			// Bottom gravity pins the fixed-height content to the bottom edge, so a partly shown
			// header reveals its lower part first.
			setGravity(Gravity.BOTTOM);
			mContentHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,
					context.getResources().getDisplayMetrics());
			mContent = new LinearLayout(context);
			mContent.setOrientation(HORIZONTAL);
			mContent.setGravity(Gravity.CENTER);
			mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
			mContent.addView(mProgressBar);
			mStatusText = new TextView(context);
			mStatusText.setTextColor(context.getResources().getColor(R.color.light_light_black));
			mStatusText.setPadding(mContentHeight / 5, 0, 0, 0);
			mContent.addView(mStatusText);
			addView(mContent, new LayoutParams(LayoutParams.MATCH_PARENT, mContentHeight));
			// Set here so that getLayoutParams is never null in setVisibleHeight and
			// getVisibleHeight.
			setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
					AbsListView.LayoutParams.WRAP_CONTENT));
			setState(STATE_NORMAL);
		}

		int getContentHeight() {
			return mContentHeight;
		}

		int getVisibleHeight() {
			// WRAP_CONTENT is reported as the content height, so XListView always compares real
			// pixel heights.
			return getLayoutParams().height == AbsListView.LayoutParams.WRAP_CONTENT ? mContentHeight
					: getLayoutParams().height;
		}

		void setVisibleHeight(int height) {
			getLayoutParams().height = height;
			// The content is hidden at height 0 and shown for any other value, including
			// WRAP_CONTENT.
			mContent.setVisibility(height == 0 ? View.GONE : View.VISIBLE);
			requestLayout();
		}

		void setState(int state) {
			// The spinner shows only while loading. For the footer, every state other than loading
			// gives the same text.
			mProgressBar.setVisibility(state == STATE_LOADING ? View.VISIBLE : View.GONE);
			if (mHeader) {
				mStatusText.setText(state == STATE_LOADING ? "正在刷新..."
						: state == STATE_READY ? "松开刷新数据" : "下拉刷新");
			} else {
				mStatusText.setText(state == STATE_LOADING ? "正在加载..." : "查看更多");
			}
		}
	}
}
