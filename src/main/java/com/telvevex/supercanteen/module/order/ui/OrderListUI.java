/*
 * Shows one ViewPager page of a user's orders in a pull-to-refresh list. Subclasses supply the
 * pager type for the adapter and the request to send. A pull or a reload calls loadOrderList with
 * a RefreshMode. That method checks the page counters and takes a lock for the mode, then sends
 * the request with the user id and the newest and oldest order times held so far. The callback
 * adds the orders to the adapter, stores the new time bounds, releases the lock, stops the list
 * indicator after a delay and updates the loading layout.
 */
package com.telvevex.supercanteen.module.order.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.common.RefreshMode;
import com.telvevex.supercanteen.common.http.AbstractAsyncRequest;
import com.telvevex.supercanteen.common.http.HttpRequestCallbackAdapter;
import com.telvevex.supercanteen.common.ui.BaseFragment;
import com.telvevex.supercanteen.common.utils.DialogUtil;
import com.telvevex.supercanteen.common.utils.PageUtil;
import com.telvevex.supercanteen.common.utils.SemaphoreUtil;
import com.telvevex.supercanteen.common.utils.ToastUtil;
import com.telvevex.supercanteen.module.order.adapter.OrderListAdapter;
import com.telvevex.supercanteen.module.order.domain.LoadOrderListRequest;
import com.telvevex.supercanteen.module.order.domain.Order;
import com.telvevex.supercanteen.module.order.domain.OrderListPagerType;
import com.telvevex.supercanteen.module.order.domain.ShoppingAble;
import com.telvevex.supercanteen.module.user.service.IUserService;
import com.telvevex.supercanteen.module.user.service.impl.UserServiceImpl;
import com.telvevex.supercanteen.widget.CompoundLoadingLayout;
import com.telvevex.supercanteen.widget.listview.XListView;

import java.util.List;

public abstract class OrderListUI extends BaseFragment {
    /**
     * Tag passed to SemaphoreUtil and DialogUtil, so onDestroy can clear every lock and dialog
     * registered under it.
     */
    protected final Object mTagForOrder = new Object();

    protected OrderListAdapter mOrderListAdapter;
    protected XListView mOrderListView;
    protected CompoundLoadingLayout mLoadingLayout;

    private IUserService mUserService;

    /**
     * Order times taken from the adapter after each response and sent with the next request as the
     * list's current bounds.
     */
    private String mMostRecentTime;
    private String mLeastRecentTime;

    private static final String ARG_ITEM_INDEX = "orderlist.item_index";
    protected int mItemIndex;
    protected ViewPager mViewPager;

    private PageUtil mPageUtil = new PageUtil();

    /**
     * Separate tag objects per mode, so a refresh and a load-more can be in flight together, but
     * not two of the same mode.
     */
    private final Object mRefreshLock = new Object();
    private final Object mLoadingMoreLock = new Object();

    private View mCachedView;			// 缓存的布局
    private Handler mHandler;

    /**
     * The page index is set both in the arguments bundle and in the field. onCreate later rereads
     * it from the bundle. The pager exists only in the field, so isCurrentPage returns false
     * whenever it is null.
     */
    public static OrderListUI instantiate(Context context, Class<?> clazz, ViewPager pager, int pageIndex) {
        Bundle args = new Bundle();
        args.putInt(ARG_ITEM_INDEX, pageIndex);
        OrderListUI ui = (OrderListUI) Fragment.instantiate(context, clazz.getCanonicalName(), args);
        ui.mViewPager = pager;
        ui.mItemIndex = pageIndex;
        return ui;
    }

    private final Runnable mRefreshCompleteTask = new Runnable() {
        @Override
        public void run() {
            mOrderListView.stopRefresh();
        }
    };

    private final Runnable mMoreCompleteTask = new Runnable() {
        @Override
        public void run() {
            mOrderListView.stopLoadMore();
        }
    };

    /**
     * The list indicator is stopped one second after completion rather than at once. Both tasks
     * are bound to mHandler, which is created in onCreate, so this must not run before that.
     */
    void loadOrderListComplete(RefreshMode mode) {
        switch (mode) {
            case REFRESH:
                mHandler.postDelayed(mRefreshCompleteTask, 1000);
                break;

            case MORE:
                mHandler.postDelayed(mMoreCompleteTask, 1000);
                break;
        }
    }

    /**
     * The full-page loading status shows only while the list is empty. Loads on a non-empty list
     * rely on the XListView header or footer instead.
     */
    void showLoading() {
        if (mOrderListAdapter.getCount() <= 0) {
            mLoadingLayout.updateStatus(CompoundLoadingLayout.LoadingStatus.LOADING);
        }
    }

    /**
     * The outcome is judged by item count alone. After any response, error or timeout, an adapter
     * holding 0 orders shows LOAD_FAIL, and 3 orders shows LOAD_SUCCESSFUL.
     */
    void hideLoadingTip() {
        if (mOrderListAdapter.getCount() > 0) {
            mLoadingLayout.updateStatus(CompoundLoadingLayout.LoadingStatus.LOAD_SUCCESSFUL);
        } else {
            mLoadingLayout.updateStatus(CompoundLoadingLayout.LoadingStatus.LOAD_FAIL);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            mItemIndex = args.getInt(ARG_ITEM_INDEX, mItemIndex);
        }
        mHandler = new Handler();
    }

    @Override
    public void onDestroy() {
        // Page info is reset and every tag, thread lock and dialog tied to this fragment is
        // cleared before the superclass teardown.
        mPageUtil.reinitPageInfo();
        SemaphoreUtil.clearLockForTag(mTagForOrder);
        SemaphoreUtil.clearLockForTag(OrderListUI.this);
        SemaphoreUtil.clearThreadLock();
        DialogUtil.clearThreadDialog();
        DialogUtil.clearDialogForTag(mTagForOrder);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.order_list_layout, null);
        initView(view);
        return view;
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private void initView(View view) {
        mOrderListView = (XListView) view.findViewById(R.id.pull_to_refresh);
        // No footer load-more is offered until a MORE response has updated the page info.
        mOrderListView.setHasMore(false);
        mOrderListView.setXListViewListener(new XListView.IXListViewListener() {
            // Pull-down fetches newer orders with REFRESH; the footer fetches older ones with
            // MORE, as the first load does.
            public void onRefresh() {
                loadOrderListAfter();
            }

            public void onLoadMore() {
                loadOrderListBefore();
            }
        });
        // The adapter must exist before the loading layout is used, because showLoading and
        // hideLoadingTip read its count.
        mOrderListView.setAdapter(mOrderListAdapter = new OrderListAdapter(getActivity(), forPagerType()));
        mLoadingLayout = (CompoundLoadingLayout) view.findViewById(R.id.loadinglayout);
        mLoadingLayout.addLoadingCallback(mLoadingCallback);
        mLoadingLayout.setEmptyDrawableResource(R.drawable.no_order);
        loadOrderListBefore();
    }

    /**
     * More pages remain while the total is positive and not below the current page. For example,
     * with total 3 and current 3 it returns true; with current 4 it returns false.
     */
    private boolean shouldLoadMore() {
        return mPageUtil.getCurrentTotalPages() > 0 && mPageUtil.getCurrentTotalPages() >= mPageUtil.getCurrentPage();
    }

    private final CompoundLoadingLayout.LoadingCallback mLoadingCallback = new CompoundLoadingLayout.LoadingCallback() {
        // With nothing shown, page info is reset so the reload starts over instead of continuing
        // from stale counters.
        public void onReload() {
            if (mOrderListAdapter.getCount() <= 0) {
                mPageUtil.reinitPageInfo();
            }
            loadOrderListBefore();
        }

        public void onLoading() {

        }

        public void onLoadfail() {

        }

        public void onLoadSucc() {

        }
    };

    private void loadOrderListBefore() {
        loadOrderList(RefreshMode.MORE);
    }

    private void loadOrderListAfter() {
        loadOrderList(RefreshMode.REFRESH);
    }

    private void loadOrderList(final RefreshMode mode) {
        // Only MORE is gated by page info. A total of 0 or less means no data, and a current page
        // past the total means the end was reached. Either way the indicator and loading tip are
        // finished without sending anything. Toasts appear only on the visible pager page.
        if (RefreshMode.MORE == mode) {
            if (mPageUtil.getCurrentTotalPages() <= 0) {
                if (isCurrentPage()) {
                    ToastUtil.toast(getActivity(), getString(R.string.error_temporarily_no_data));
                }
                hideLoadingTip();
                loadOrderListComplete(mode);
                return;
            } else if (mPageUtil.getCurrentTotalPages() < mPageUtil.getCurrentPage()) {
                if (isCurrentPage()) {
                    ToastUtil.toast(getActivity(), getString(R.string.already_to_end_page));
                }
                hideLoadingTip();
                loadOrderListComplete(mode);
                return;
            }
        }

        // If a load of the same mode still holds its lock, the call is silently dropped.
        if (SemaphoreUtil.tryLockForTag(getRefreshLock(mode))) {
            showLoading();

            LoadOrderListRequest request = prepareRequest();
            request.setMostRecentTime(mMostRecentTime);
            request.setLeastRecentTime(mLeastRecentTime);
            request.setRefreshMode(mode);
            request.setUserId(getActiveUserId());

            AbstractAsyncRequest<?, ?, Order<ShoppingAble>> requestHandle = new AbstractAsyncRequest<>(getActivity(), request);

            requestHandle.setHttpRequestCallback(new HttpRequestCallbackAdapter<Order<ShoppingAble>>() {
                @Override
                public void notifyObjectList(int page, int pageSize, int totalCount, List<Order<ShoppingAble>> objects) {
                    // The four-argument form forwards with code 0, so both callback shapes share
                    // one path.
                    notifyObjectList(0, page, pageSize, totalCount, objects);
                }

                public void notifyObjectList(int code, int page, int pageSize, int totalCount, List<Order<ShoppingAble>> objects) {
                    // Page counters change only for MORE responses. A REFRESH adds orders without
                    // moving the paging state.
                    if (RefreshMode.MORE == mode) {
                        mPageUtil.updatePageInfo(page, pageSize, totalCount);
                        mOrderListView.setHasMore(shouldLoadMore());
                    }

                    mOrderListAdapter.addOrderList(objects);
                    // 更新最新/最老的更新时间
                    updateLastUpdateTime();

                    // The lock is released on success, error and timeout alike. Otherwise this
                    // mode could never load again.
                    SemaphoreUtil.releaseIfNecessaryForTag(getRefreshLock(mode));
                    loadOrderListComplete(mode);
                    hideLoadingTip();

                    // The empty-result toast is shown only when the fragment is resumed and its
                    // page is the one visible.
                    if ((null == objects || objects.isEmpty()) && isResumed() && isCurrentPage()) {
                        ToastUtil.toast(getActivity(), "暂无订单信息 ");
                    }
                }

                @Override
                public void notifyError(int code, String desc) {
                    if (isResumed() && isCurrentPage()) {
                        ToastUtil.toast(getActivity(), TextUtils.isEmpty(desc) ? "获取订单失败" : desc);
                    }

                    SemaphoreUtil.releaseIfNecessaryForTag(getRefreshLock(mode));
                    loadOrderListComplete(mode);
                    hideLoadingTip();
                }

                @Override
                public void notifyTimeout() {
                    if (isResumed() && isCurrentPage()) {
                        ToastUtil.toast(getActivity(), "获取订单超时");
                    }

                    SemaphoreUtil.releaseIfNecessaryForTag(getRefreshLock(mode));
                    loadOrderListComplete(mode);
                    hideLoadingTip();
                }
            });

            request.setRequestHandle(requestHandle);
            request.setPageSize(10);

            if (RefreshMode.MORE == mode) {
                request.setCurrentPage(1);
            } else {
                request.setCurrentPage(1);
            }

            requestHandle.setParseType(AbstractAsyncRequest.ParseType.COLLECTION);
            request.sendRequest();
        }
    }

    private void updateLastUpdateTime() {
        mMostRecentTime = mOrderListAdapter.getMostRecentOrderTime();
        mLeastRecentTime = mOrderListAdapter.getLeastRecentOrderTime();
    }

    /**
     * The user service is created lazily on first use. The id is read from the active user on
     * every call.
     */
    String getActiveUserId() {
        if (mUserService == null) {
            mUserService = new UserServiceImpl(getActivity());
        }

        return mUserService.loadActiveUser().getUserId();
    }

    /**
     * Maps each mode to its own lock tag, used for both tryLock and release.
     */
    private Object getRefreshLock(RefreshMode mode) {
        Object lock = null;
        switch (mode) {
            case REFRESH:
                lock = mRefreshLock;
                break;
            case MORE:
                lock = mLoadingMoreLock;
                break;
        }

        return lock;
    }

    /**
     * Lets toasts be limited to the page the user is looking at, since the ViewPager may also keep
     * neighbouring pages alive.
     */
    protected boolean isCurrentPage() {
        return mViewPager != null && mViewPager.getCurrentItem() == mItemIndex;
    }

    protected abstract OrderListPagerType forPagerType();

    /**
     * Called once per send. The fragment then fills in times, mode, user, page size and page on
     * the returned request.
     */
    protected abstract LoadOrderListRequest prepareRequest();
}
