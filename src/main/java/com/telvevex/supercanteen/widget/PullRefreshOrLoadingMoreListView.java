/*
 * A ListView with a header status row for pull-down refresh and a footer status row for pull-up
 * load-more. onScroll records whether the list sits at its first or last item. onTouchEvent uses
 * that flag and a recorded start Y to pull the header or footer into view by shrinking its
 * negative padding, and arms the row once the pull passes 1.5 times its measured height. On
 * release, doRefresh or doMore calls the listener. If the listener returns false, the caller must
 * later call refreshComplete or loadingMoreComplete to hide the row. Scrolling to the last item
 * also starts doMore, and scroll events are forwarded to any listener the caller sets.
 */
package com.telvevex.supercanteen.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.common.utils.NetworkUtil;

public class PullRefreshOrLoadingMoreListView extends ListView implements AbsListView.OnScrollListener {
	private static final int ITEM_FLAG_LAST = -1;
	private static final int ITEM_FLAG_NONE = 0;
	private static final int ITEM_FLAG_FIRST = 1;
	/**
	 * Starts at -1, which equals ITEM_FLAG_LAST, until the first onScroll call sets the real
	 * position.
	 */
	private int itemFlag = -1;
	private OnLoadingMoreListener onMoreListener;
	private OnScrollListener mDelegateScrollListener;
	private Animation upAnimation;
	private Animation downAnimation;
	private OnRefreshListener onRefreshListener;
	private boolean mLoadMore;
	private boolean mPullDown2Refresh;
	private StatusView refreshView;
	private StatusView moreView;

	/**
	 * Marks that downY holds the start of a pull gesture; ACTION_UP and ACTION_CANCEL clear it.
	 */
	private boolean isRecorded;
	private int downY = -1;
	/**
	 * Damped pull must reach this many row heights to arm: with a 60 px row the offset must reach
	 * 90, which is about 200 px of finger travel at the 0.45 damping.
	 */
	private final float minTimesToRefresh = 1.5f;

	public PullRefreshOrLoadingMoreListView(Context context) {
		super(context);
		init(context);
	}

	public PullRefreshOrLoadingMoreListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PullRefreshOrLoadingMoreListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * Both rotations turn about the view centre for 500 ms and keep their end pose; upAnimation
	 * flips the indicator when a row enters willrefresh.
	 */
	private void initAnimation() {
		upAnimation = new RotateAnimation(0, -180, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF,
				0.5f);
		upAnimation.setDuration(500);
		upAnimation.setFillAfter(true);
		downAnimation = new RotateAnimation(-180, -360, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		downAnimation.setDuration(500);
		downAnimation.setFillAfter(true);
	}

	private void init(Context context) {
		refreshView = new StatusView(context);
		refreshView.setStatusStrings("下拉刷新数据...", "释放刷新数据...", "正在刷新数据...");
		moreView = new StatusView(context);
		moreView.setStatusStrings("上拉加载数据...", "释放加载数据...", "正在加载数据...");
		// Header and footer are added unselectable, then hidden by the two complete calls through
		// a negative padding equal to their measured height.
		addHeaderView(refreshView, null, false);
		addFooterView(moreView, null, false);
		// The list must receive its own scroll callbacks to keep itemFlag current, so callers'
		// listeners are kept as a delegate instead.
		super.setOnScrollListener(this);
		refreshComplete();
		loadingMoreComplete();
	}

	@Override
	public void setOnScrollListener(OnScrollListener l) {
		// Re-registering this keeps the end tracking working while still forwarding every callback
		// to l.
		mDelegateScrollListener = l;
		super.setOnScrollListener(this);
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		this.onRefreshListener = onRefreshListener;
	}

	public OnLoadingMoreListener getOnMoreListener() {
		return onMoreListener;
	}

	public void setOnMoreListener(OnLoadingMoreListener onMoreListener) {
		this.onMoreListener = onMoreListener;
	}

	public void setLoadMore(boolean loadMore) {
		this.mLoadMore = loadMore;
	}

	public void setPullDown2Refresh(boolean refresh) {
		this.mPullDown2Refresh = refresh;
	}

	public boolean isRefreshing() {
		return RefreshStatus.refreshing == getRefreshStatus();
	}

	// ////////////////////////////// list view scroll listener///////////////////
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Position 0 is the header row. When all rows fit on screen this branch wins, so the
		// last-item branch and the automatic load-more do not run.
		if (firstVisibleItem == 0) {
			itemFlag = ITEM_FLAG_FIRST;
		} else if (firstVisibleItem + visibleItemCount == totalItemCount) {
			itemFlag = ITEM_FLAG_LAST;
			// Reaching the end starts loading without any pull; the refreshing check stops
			// repeated calls while the footer is already loading.
			if (mLoadMore && onMoreListener != null && moreView.getRefreshStatus() != RefreshStatus.refreshing) {
				doMore();
			}
		} else {
			itemFlag = ITEM_FLAG_NONE;
		}
		// 转发滚动事件给代理监听器
		if (mDelegateScrollListener != null) {
			mDelegateScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}

	// 转发滚动事件给代理监听器
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (mDelegateScrollListener != null) {
			mDelegateScrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int nowY;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A pull is recorded only at an edge, with that row idle and a listener set.
			if (!isRecorded
					&& ((itemFlag == ITEM_FLAG_FIRST && onRefreshListener != null && refreshView.getRefreshStatus() == RefreshStatus.normal) || (itemFlag == ITEM_FLAG_LAST
							&& onMoreListener != null && moreView.getRefreshStatus() == RefreshStatus.normal))) {
				downY = (int) event.getY(0);
				isRecorded = true;
			}
			break;
		case MotionEvent.ACTION_UP:
			isRecorded = false;
			// On release an armed header refreshes; an unarmed one is hidden again. When pull
			// refresh is disabled the header is forced back to normal and hidden either way.
			if (onRefreshListener != null && refreshView.getRefreshStatus() == RefreshStatus.willrefresh
					&& mPullDown2Refresh) {
				doRefresh();
			} else if (refreshView.getRefreshStatus() == RefreshStatus.normal) {
				refreshView.setPadding(0, refreshView.height * -1, 0, 0);
			}
			if (!mPullDown2Refresh) {
				refreshView.setRefreshStatus(RefreshStatus.normal);
				refreshView.setPadding(0, refreshView.height * -1, 0, 0);
			}
			if (onMoreListener != null && moreView.getRefreshStatus() == RefreshStatus.willrefresh && mLoadMore) {
				doMore();
			} else if (moreView.getRefreshStatus() == RefreshStatus.normal) {
				moreView.setPadding(0, 0, 0, moreView.height * -1);
			}
			if (!mLoadMore) {
				moreView.setRefreshStatus(RefreshStatus.normal);
				moreView.setPadding(0, 0, 0, moreView.height * -1);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			isRecorded = false;
			// A cancelled gesture hides both rows unless they are already loading.
			if (refreshView.getRefreshStatus() != RefreshStatus.refreshing) {
				refreshComplete();
			}
			if (moreView.getRefreshStatus() != RefreshStatus.refreshing) {
				loadingMoreComplete();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// The start point may also be taken mid-gesture, since the finger can go down before
			// the list has scrolled to an edge.
			if (!isRecorded
					&& ((itemFlag == ITEM_FLAG_FIRST && onRefreshListener != null && refreshView.getRefreshStatus() == RefreshStatus.normal) || (itemFlag == ITEM_FLAG_LAST
							&& onMoreListener != null && moreView.getRefreshStatus() == RefreshStatus.normal))) {
				downY = (int) event.getY(0);
				isRecorded = true;
			} else if (isRecorded) {
				nowY = (int) event.getY(0);
				int offset = nowY - downY;
				// Damping: a 100 px finger move gives an offset of 45.
				offset = (int) (offset * 0.45);
				if (offset > 0 && itemFlag == ITEM_FLAG_FIRST) {
					if (mPullDown2Refresh && onRefreshListener != null && onRefreshListener.shouldRefresh()) {
						// Keeps the list pinned to the top while the header grows.
						setSelection(0);
						if (offset >= refreshView.height * minTimesToRefresh) {
							refreshView.setRefreshStatus(RefreshStatus.willrefresh);
						} else {
							refreshView.setRefreshStatus(RefreshStatus.normal);
						}
						// With a 60 px header and offset 45, top padding is -15, so 45 px of the
						// header show; at offset 90 the padding is +30.
						refreshView.setPadding(0, (refreshView.height - offset) * -1, 0, 0);
					}
				} else if (offset < 0 && itemFlag == ITEM_FLAG_LAST) {
					if (mLoadMore && onMoreListener != null && onMoreListener.shouldLoadMore()) {
						// Keeps the list pinned to the bottom while the footer grows.
						setSelection(getCount());
						if (offset <= -1 * (moreView.height * minTimesToRefresh)) {
							moreView.setRefreshStatus(RefreshStatus.willrefresh);
						} else {
							moreView.setRefreshStatus(RefreshStatus.normal);
						}
						// Mirror of the header: offset -45 with a 60 px footer gives bottom
						// padding -15.
						moreView.setPadding(0, 0, 0, (moreView.height + offset) * -1);
					}
				}
			}
			break;
		}
		// Every event still reaches ListView, so normal scrolling and clicks keep working during a
		// pull.
		return super.onTouchEvent(event);
	}

	private void doRefresh() {
		// The row shows fully in its loading state before the listener runs. A failed network or
		// listener check hides it at once, and a true return from onRefresh means the work
		// finished synchronously.
		refreshView.setRefreshStatus(RefreshStatus.refreshing);
		refreshView.setPadding(0, 0, 0, 0);
		if (shouldRefresh()) {
			if (onRefreshListener.onRefresh(this)) {
				refreshComplete();
			}
		} else {
			refreshComplete();
		}
	}

	private void doMore() {
		// Same flow as doRefresh, for the footer and OnLoadingMoreListener.
		moreView.setRefreshStatus(RefreshStatus.refreshing);
		moreView.setPadding(0, 0, 0, 0);
		if (shouldLoadMore()) {
			if (onMoreListener.onMore(this)) {
				loadingMoreComplete();
			}
		} else {
			loadingMoreComplete();
		}
	}

	private boolean shouldLoadMore() {
		// Needs both an available network and the listener's consent.
		return NetworkUtil.isNetworkAvailable(getContext()) && onMoreListener != null
				&& onMoreListener.shouldLoadMore();
	}

	private boolean shouldRefresh() {
		return NetworkUtil.isNetworkAvailable(getContext()) && onRefreshListener != null
				&& onRefreshListener.shouldRefresh();
	}

	/**
	 * Public so a listener that returned false from onRefresh can hide the header once its work is
	 * done.
	 */
	public void refreshComplete() {
		refreshView.setRefreshStatus(RefreshStatus.normal);
		refreshView.setPadding(0, refreshView.height * -1, 0, 0);
	}

	public void loadingMoreComplete() {
		moreView.setRefreshStatus(RefreshStatus.normal);
		moreView.setPadding(0, 0, 0, moreView.height * -1);
	}

	/**
	 * Reports the header row only; getMoreStatus reports the footer.
	 */
	public RefreshStatus getRefreshStatus() {
		return refreshView.getRefreshStatus();
	}

	public RefreshStatus getMoreStatus() {
		return moreView.getRefreshStatus();
	}

	/**
	 * Inner class, so each row uses the list's shared animations, which initAnimation rebuilds on
	 * every construction.
	 */
	class StatusView extends LinearLayout {
		private ImageView mIndicator;
		private ProgressBar progressBar;
		private TextView statusTextView;
		/**
		 * Starting at none lets the first setRefreshStatus(normal) in init pass the equality guard
		 * and fill the views.
		 */
		private RefreshStatus refreshStatus = RefreshStatus.none;
		private String normalString = "下拉刷新";
		private String willrefreshString = "松开刷新";
		private String refreshingString = "正在刷新";
		private int height;
		private int width;

		public StatusView(Context context) {
			super(context);
			init(context);
		}

		public StatusView(Context context, AttributeSet attrs) {
			super(context, attrs);
			init(context);
		}

		private void init(Context context) {
			setGravity(Gravity.CENTER);

			View loadingView = inflate(context, R.layout.loading_more_header_or_footer, this);
			mIndicator = (ImageView) loadingView.findViewById(R.id.indicator);
			progressBar = (ProgressBar) loadingView.findViewById(R.id.loading);
			statusTextView = (TextView) loadingView.findViewById(R.id.status);

			// Measures with no constraints before any layout so height is known; height is the
			// hide offset and the pull threshold base.
			int w = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			int h = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			measure(w, h);
			height = getMeasuredHeight();
			width = getMeasuredWidth();
			initAnimation();
			setRefreshStatus(RefreshStatus.normal);
		}

		public RefreshStatus getRefreshStatus() {
			return refreshStatus;
		}

		public void setRefreshStatus(RefreshStatus refreshStatus) {
			// Setting the same status does nothing, so repeated ACTION_MOVE events do not restart
			// the indicator animation.
			if (this.refreshStatus != refreshStatus) {
				this.refreshStatus = refreshStatus;
				if (refreshStatus == RefreshStatus.refreshing) {
					progressBar.setVisibility(View.VISIBLE);
				} else {
					progressBar.setVisibility(View.GONE);
				}
				refreshStatusString();
				invalidate();
			}
		}

		private void refreshStatusString() {
			// Updates the text and indicator for the current state; none leaves the views as
			// inflated.
			switch (refreshStatus) {
			case none:
				break;
			case normal:
				statusTextView.setText(normalString);
				mIndicator.clearAnimation();
				progressBar.setProgress(0);
				break;
			case willrefresh:
				mIndicator.startAnimation(upAnimation);
				statusTextView.setText(willrefreshString);
				break;
			case refreshing:
				mIndicator.clearAnimation();
				mIndicator.setVisibility(View.GONE);
				statusTextView.setText(refreshingString);
				break;
			}
		}

		public void setStatusStrings(String normalString, String willrefreshString, String refreshingString) {
			this.normalString = normalString;
			this.willrefreshString = willrefreshString;
			this.refreshingString = refreshingString;
			// Applies the new text to the current state right away, so init's labels show without
			// a status change.
			refreshStatusString();
		}
	}

	public static interface OnRefreshListener {
		/**
		 * 做下刷新，当前是否支持刷新
		 */
		public boolean shouldRefresh();

		/**
		 * 做下刷新，当下刷新应该做的事，返回值为true，表示刷新完成刷新状态，返回值为false，表示刷新实现未完成，需要调用refreshComplete刷新刷新状态。
		 * 
		 * @param view
		 */
		public boolean onRefresh(PullRefreshOrLoadingMoreListView view);
	}

	public static interface OnLoadingMoreListener {
		/**
		 * 上拉加载更多，当前是否支持加载更多
		 */
		public boolean shouldLoadMore();

		/**
		 * 上拉加载更多，上拉加载更多应该做的事，返回值为true，表示刷新完成刷新状态，返回值为false，表示加载实现未完成，需要调用loadingMoreComplete刷新刷新状态。
		 * 
		 * @param view
		 */
		public boolean onMore(PullRefreshOrLoadingMoreListView view);
	}

	public static enum RefreshStatus {
		// 还没有初始化
		none,
		// 默认状态
		normal,
		// 当前刷新被松开，刷新数据会被执行
		willrefresh,
		// 当前刷新中
		refreshing
	}
}
