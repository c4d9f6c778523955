/*
 * A pinned-section list view with a header status view for pull-down refresh and a footer status
 * view for pull-up loading. onScroll records in itemFlag whether the list sits at the top, the
 * bottom or between, and at the bottom it starts a load by itself when loading is enabled.
 * onTouchEvent records where a drag starts and scales its distance. It reveals the header or
 * footer through padding and marks it willrefresh once the drag passes 1.5 times the view's
 * height; on release it calls doRefresh or doMore. If the listener returns false, the caller must
 * later call refreshComplete or loadingMoreComplete to hide the view again.
 */
package com.telvevex.supercanteen.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.hb.views.PinnedSectionListView;
import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.common.utils.NetworkUtil;

public class PullRefreshOrLoadingMorePinnedSectionListView extends
        PinnedSectionListView implements AbsListView.OnScrollListener {
    /**
     * Starts at -1, the same value as ITEM_FLAG_LAST, until the first onScroll call sets it.
     */
    private int itemFlag = -1;

    private static final int ITEM_FLAG_FIRST = 1;
    private static final int ITEM_FLAG_NONE = 0;
    private static final int ITEM_FLAG_LAST = -1;

    /**
     * Scroll-relative y where the current drag began; only read while isRecorded is true.
     */
    private int downY = -1;
    private boolean isRecorded;
    /**
     * Multiple of the status view's height the scaled drag must reach to arm an action. Example:
     * height 60 gives 90 scaled pixels, about 200 raw pixels after the 0.45 damping.
     */
    private final float minTimesToRefresh = 1.5f;
    
    /**
     * Both flags default to false, so until setLoadMore or setPullDown2Refresh enables them,
     * releasing a drag only resets the status views and never starts an action.
     */
    private boolean mLoadMore;
    private boolean mPullDown2Refresh;

    private StatusView refreshView;
    private StatusView moreView;

    private OnRefreshListener onRefreshListener;
    private OnLoadingMoreListener onMoreListener;

    /**
     * onRefresh returning true means the work finished at once and the header is hidden right
     * away; false leaves it showing until refreshComplete is called.
     */
    public interface OnRefreshListener {
        boolean onRefresh(PullRefreshOrLoadingMorePinnedSectionListView view);
        boolean shouldRefresh();
    }

    public interface OnLoadingMoreListener {
        boolean onMore(PullRefreshOrLoadingMorePinnedSectionListView view);
        boolean shouldLoadMore();
    }

    public PullRefreshOrLoadingMorePinnedSectionListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public PullRefreshOrLoadingMorePinnedSectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PullRefreshOrLoadingMorePinnedSectionListView(Context context) {
        super(context, null);
        init(context);
    }

    /**
     * Header and footer are added as non-selectable list rows. Both completion calls then hide
     * them with negative padding equal to each view's measured height.
     */
    private void init(Context context) {
        refreshView = new StatusView(context);
        moreView = new StatusView(context);
        refreshView.setStatusStrings("下拉刷新数据...", "释放刷新数据...", "正在刷新数据...");
        moreView.setStatusStrings("上拉加载数据...", "释放加载数据...", "正在加载数据...");
        addHeaderView(refreshView, null, false);
        addFooterView(moreView, null, false);
        setOnScrollListener(this);
        refreshComplete();
        loadingMoreComplete();
    }
    
    public void setOnRefreshListener(OnRefreshListener listener) {
        onRefreshListener = listener;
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
	
	public void setPullDown2Refresh(boolean pullDown) {
		this.mPullDown2Refresh = pullDown;
	}
	
	/**
	 * Reflects only the header, not the footer's loading state.
	 */
	public boolean isRefreshing() {
		return RefreshStatus.refreshing == getRefreshStatus();
	}

    @Override
    public void onScroll(AbsListView absListView, int i, int i1, int i2) {
        if (i == 0) {
            itemFlag = ITEM_FLAG_FIRST;
        } else if (i + i1 == i2) {
            itemFlag = ITEM_FLAG_LAST;
            // Skipped while a load is running, so repeated scroll callbacks at the end start only
            // one load at a time.
            if (mLoadMore && onMoreListener != null && (moreView.getRefreshStatus() != RefreshStatus.refreshing)) {
                doMore();
            }
        } else {
            itemFlag = ITEM_FLAG_NONE;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {

    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // A drag start is recorded only at an edge that has a listener and whose status view
            // is idle.
            if (!isRecorded
                    && ((itemFlag == ITEM_FLAG_FIRST && onRefreshListener != null && refreshView.getRefreshStatus() == RefreshStatus.normal)
                            || (itemFlag == ITEM_FLAG_LAST && onMoreListener != null && moreView.getRefreshStatus() == RefreshStatus.normal))) {
                downY = (int) ev.getY(0);
                isRecorded = true;
            }
            break;

        case MotionEvent.ACTION_UP:
            isRecorded = false;

            // Refresh fires only if the drag had armed the header; an unarmed header is hidden
            // again.
            if (onRefreshListener != null && refreshView.getRefreshStatus() == RefreshStatus.willrefresh && mPullDown2Refresh) {
                doRefresh();
            } else if (refreshView.getRefreshStatus() == RefreshStatus.normal) {
                refreshView.setPadding(0, refreshView.height * -1, 0, 0);
            }
            // With pull-down disabled the header is forced back to hidden even if a drag armed it.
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

        // On cancel both views are reset unless one of them is running an action, which must
        // finish through its completion call.
        case MotionEvent.ACTION_CANCEL:
            isRecorded = false;
            if (refreshView.getRefreshStatus() != RefreshStatus.refreshing) {
                refreshComplete();
            }
            if (moreView.getRefreshStatus() != RefreshStatus.refreshing) {
                loadingMoreComplete();
            }
            break;

        case MotionEvent.ACTION_MOVE:
            // A drag that reaches an edge mid-gesture has no start point yet, so the start is
            // recorded here on the first move at that edge.
            if (!isRecorded
                    && ((itemFlag == ITEM_FLAG_FIRST && onRefreshListener != null && refreshView.getRefreshStatus() == RefreshStatus.normal)
                            || (itemFlag == ITEM_FLAG_LAST && onMoreListener != null && moreView.getRefreshStatus() == RefreshStatus.normal))) {
                downY = (int) ev.getY(0);
                isRecorded = true;
            } else if (isRecorded) {
                int y = (int) ev.getY(0);
                int diff = y - downY;
                // Damps finger movement. Example: 200 raw pixels become 90.
                diff = (int) (diff * 0.45);

                if (diff > 0 && itemFlag == ITEM_FLAG_FIRST) {
                    // Pins the list to the top so the growing header stays in view.
                    setSelection(0);
                    if (diff >= refreshView.height * minTimesToRefresh) {
                        refreshView.setRefreshStatus(RefreshStatus.willrefresh);
                    } else {
                        refreshView.setRefreshStatus(RefreshStatus.normal);
                    }
                    // Top padding is diff minus height: hidden at diff 0, fully shown at diff ==
                    // height, extra space beyond. Example: height 60, diff 90 gives padding 30.
                    refreshView.setPadding(0, (refreshView.height - diff) * -1, 0, 0);
                } else if (diff < 0 && itemFlag == ITEM_FLAG_LAST) {
                    // getCount includes the header and footer rows, so this scrolls to the very
                    // end.
                    setSelection(getCount());
                    if (diff <= -1 * (moreView.height * minTimesToRefresh)) {
                        moreView.setRefreshStatus(RefreshStatus.willrefresh);
                    } else {
                        moreView.setRefreshStatus(RefreshStatus.normal);
                    }
                    // diff is negative here. Example: height 60, diff -90 gives bottom padding 30.
                    moreView.setPadding(0, 0, 0, (moreView.height + diff) * -1);
                }
            }
            break;
        default:
            break;
        }

        // Every event still goes to the list so normal scrolling keeps working alongside the pull
        // gestures.
        return super.onTouchEvent(ev);
    }
    
    
    /**
     * The header is set to refreshing and fully shown before the listener runs. If the checks fail
     * it is hidden again at once.
     */
    private void doRefresh() {
        refreshView.setRefreshStatus(RefreshStatus.refreshing);
        refreshView.setPadding(0, 0, 0, 0);
        if (shouldRefresh()) {
            if (onRefreshListener.onRefresh(this)) {//if true, call refreshComplete directly
                refreshComplete();
            }
        } else {
            refreshComplete();
        }
    }
    
    private void doMore() {
        moreView.setRefreshStatus(RefreshStatus.refreshing);
        moreView.setPadding(0, 0, 0, 0);
        if (shouldLoadMore()) {
            if (onMoreListener.onMore(this)) {//if true, call loadingMoreComplete directly
                loadingMoreComplete();
            }
        } else {
            loadingMoreComplete();
        }
    }
    
    /**
     * The network check comes first and short-circuits, so the listener is not asked when there is
     * no connection.
     */
    private boolean shouldLoadMore() {
        return NetworkUtil.isNetworkAvailable(getContext()) && onMoreListener != null && onMoreListener.shouldLoadMore();
    }
    
    private boolean shouldRefresh() {
        return NetworkUtil.isNetworkAvailable(getContext()) && onRefreshListener != null && onRefreshListener.shouldRefresh();
    }

    public void refreshComplete() {
        refreshView.setRefreshStatus(RefreshStatus.normal);
        refreshView.setPadding(0, refreshView.height * -1, 0, 0);
    }
    
    public void loadingMoreComplete() {
        moreView.setRefreshStatus(RefreshStatus.normal);
        moreView.setPadding(0, 0, 0, moreView.height * -1);
    }
    
    public RefreshStatus getRefreshStatus() {
        return refreshView.getRefreshStatus();
    }
    
    public RefreshStatus getMoreStatus() {
        return moreView.getRefreshStatus();
    }

    /**
     * none is only a StatusView's starting value. It keeps init's switch to normal from being
     * skipped by the equality check in setRefreshStatus.
     */
    public enum RefreshStatus {
        none, normal, willrefresh, refreshing
    }

    /**
     * Header and footer row that shows a status label, with a progress bar only while refreshing.
     * Its measured height drives all the hide and reveal padding.
     */
    class StatusView extends LinearLayout {
        private RefreshStatus refreshStatus = RefreshStatus.none;

        private int height;
        private int width;

        private TextView statusTextView;
        private ProgressBar progressBar;

        private String normalString = "下拉刷新";
        private String willrefreshString = "松开刷新";
        private String refreshingString = "正在刷新";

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

            View loadingView = View.inflate(context, R.layout.loading_more_header_or_footer, this);
            progressBar = (ProgressBar) loadingView.findViewById(R.id.loading);
            statusTextView = (TextView) loadingView.findViewById(R.id.status);

            // Measuring with unspecified specs gives a natural height before any layout pass. It
            // is cached once and not updated later.
            int w = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            int h = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            measure(w, h);
            height = getMeasuredHeight();
            width = getMeasuredWidth();
            setRefreshStatus(RefreshStatus.normal);
        }

        public RefreshStatus getRefreshStatus() {
            return refreshStatus;
        }

        public void setRefreshStatus(RefreshStatus refreshStatus) {
            // Repeated calls with the same status do nothing, so the label and progress bar change
            // only on a real transition.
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
            switch (this.refreshStatus) {
            case normal:
                statusTextView.setText(normalString);
                progressBar.setProgress(0);
                break;
            case willrefresh:
                statusTextView.setText(willrefreshString);
                break;
            case refreshing:
                statusTextView.setText(refreshingString);
                break;
            default:
                break;
            }
        }

        /**
         * Re-applies the label for the current status so the new strings show at once.
         */
        public void setStatusStrings(String normalString, String willrefreshString, String refreshingString) {
            this.normalString = normalString;
            this.willrefreshString = willrefreshString;
            this.refreshingString = refreshingString;
            refreshStatusString();
        }
    }
}
