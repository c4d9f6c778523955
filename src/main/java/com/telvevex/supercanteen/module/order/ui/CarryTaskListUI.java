/*
 * Abstract fragment that shows a paged list of carry tasks, with subclasses supplying the request
 * object and the empty-list tip. Each load fills in the request's school, gender, user and time
 * bounds, then sends it asynchronously. Only one load runs at a time, guarded by a per-fragment
 * semaphore tag. Each load stamps a fresh transaction id, and a callback is dropped when that id
 * has since changed. Choosing a gender or changing school invalidates the running transaction,
 * clears the list, paging and time bounds, releases the lock and starts a new load.
 */
package com.telvevex.supercanteen.module.order.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.common.RefreshMode;
import com.telvevex.supercanteen.common.http.AbstractAsyncRequest;
import com.telvevex.supercanteen.common.http.HttpRequestCallbackAdapter;
import com.telvevex.supercanteen.common.ui.BaseFragment;
import com.telvevex.supercanteen.common.utils.DialogUtil;
import com.telvevex.supercanteen.common.utils.PageUtil;
import com.telvevex.supercanteen.common.utils.SemaphoreUtil;
import com.telvevex.supercanteen.common.utils.ToastUtil;
import com.telvevex.supercanteen.common.utils.UiUtil;
import com.telvevex.supercanteen.module.order.adapter.CarryTaskListAdapter;
import com.telvevex.supercanteen.module.order.domain.CarryTask;
import com.telvevex.supercanteen.module.order.domain.LoadCarryTaskListRequest;
import com.telvevex.supercanteen.module.school.domain.SchoolInfo;
import com.telvevex.supercanteen.module.user.domain.Gender;
import com.telvevex.supercanteen.module.user.domain.User;
import com.telvevex.supercanteen.module.user.service.IUserService;
import com.telvevex.supercanteen.module.user.service.impl.SchoolProviderManager;
import com.telvevex.supercanteen.module.user.service.impl.UserServiceImpl;
import com.telvevex.supercanteen.widget.CompoundLoadingLayout;
import com.telvevex.supercanteen.widget.listview.XListView;

import java.util.List;
import java.util.UUID;

public abstract class CarryTaskListUI extends BaseFragment
        implements GenderSelectionDialog.GenderSelectionCallback, SchoolProviderManager.SchoolChangeListener {

    public static final int PAGE_TYPE_NOT_GRABBED = 0;
    public static final int PAGE_TYPE_GRABBED = 1;

    private static final String INVALID_TRANSACTION = "transaction.invalid";
    private static final String ARG_PAGE_TYPE = "carrytask.page_type";
    private static final String ARG_PAGE_INDEX = "carrytask.page_index";

    private CompoundLoadingLayout mLoadingLayout;
    protected XListView mListView;

    private String mLeastRecentUpdateTime;
    private String mMostRecentUpdateTime;
    private String mThreadTransactionId;
    protected CarryTaskListAdapter mTaskListAdapter;
    protected PageUtil mPageUtil = new PageUtil();

    protected int mPageType;
    private int mPageIndex;
    private User mUser;
    private IUserService mUserService;
    private Gender mGender = Gender.UNKNOWN;
    private Handler mHandler;

    /**
     * Builds the fragment through Fragment.instantiate, so clazz must name a concrete subclass;
     * the fields are set directly as well, so they are valid before onCreate runs.
     */
    public static CarryTaskListUI instantiate(Context context, Class<?> clazz, int pageType,
            int pageIndex) {
        // Page type and index are kept as fragment arguments too, so a fragment the system
        // recreates from its class restores both in onCreate.
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE_TYPE, pageType);
        args.putInt(ARG_PAGE_INDEX, pageIndex);
        CarryTaskListUI fragment = (CarryTaskListUI) Fragment.instantiate(context, clazz.getName(), args);
        fragment.mPageType = pageType;
        fragment.mPageIndex = pageIndex;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // The current field values are the defaults, so a missing argument keeps whatever
            // instantiate already set.
            mPageType = args.getInt(ARG_PAGE_TYPE, mPageType);
            mPageIndex = args.getInt(ARG_PAGE_INDEX, mPageIndex);
        }
        mHandler = new Handler();
        mUserService = new UserServiceImpl(getActivity());
        // Registers for school changes here and unregisters in onDestroy, so schoolChanged can
        // reach this fragment across its whole lifetime.
        SchoolProviderManager.addSchoolChangeListener(this);
    }

    @Override
    public void onDestroy() {
        SchoolProviderManager.removeSchoolChangeListener(this);
        // Clears the per-fragment lock and dialogs keyed by this fragment, so a load still in
        // flight does not leave the tag locked after destruction.
        mLoadingLayout.removeLoadingCallback(mLoadingCallback);
        SemaphoreUtil.clearLockForTag(this);
        DialogUtil.clearDialogForTag(this);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = View.inflate(getActivity(), R.layout.carrytask_list, null);
        initView(v);
        return v;
    }

    @Override
    public void genderSelected(Gender gender) {
        mThreadTransactionId = "transaction.invalid";
        this.mGender = gender;
        mMostRecentUpdateTime = null;
        mLeastRecentUpdateTime = null;
        mTaskListAdapter.clear();
        mListView.setHasMore(false);
        mPageUtil.reinitPageInfo();
        SemaphoreUtil.releaseIfNecessaryForTag(this);
        loadCarryTaskList(RefreshMode.MORE);
    }

    /**
     * 告诉任务列表有新的内容
     */
    public void notifyUpdate() {
        mTaskListAdapter.notifyDataSetChanged();
    }

    /**
     * Assumes the parent fragment is a CarryTaskSquare; with no parent it returns false, so the
     * empty-list and error toasts are suppressed.
     */
    protected boolean isCurrentPage() {
        Fragment fragment = getParentFragment();
        return fragment != null && ((CarryTaskSquare) fragment).isCurrentPage(this);
    }

    /**
     * Any rows already loaded count as success even when the latest request failed; only an empty
     * list shows the fail state.
     */
    protected void hideLoadingTip() {
        if (mTaskListAdapter.getCount() > 0) {
            mLoadingLayout.updateStatus(CompoundLoadingLayout.LoadingStatus.LOAD_SUCCESSFUL);
        } else {
            mLoadingLayout.updateStatus(CompoundLoadingLayout.LoadingStatus.LOAD_FAIL);
        }
    }

    /**
     * The full-screen loading state appears only while the list is empty, so refreshing a
     * populated list keeps its rows visible.
     */
    private void showLoading() {
        if (mTaskListAdapter.getCount() <= 0) {
            mLoadingLayout.updateStatus(CompoundLoadingLayout.LoadingStatus.LOADING);
        }
    }

    /**
     * Stops the pull indicator 1500 ms later rather than at once. REFRESH stops the refresh header
     * and MORE stops the load-more footer; any other mode posts nothing.
     */
    protected void loadCarryTaskListComplete(RefreshMode refreshMode) {
        switch (refreshMode) {
        case REFRESH:
            mHandler.postDelayed(mRefreshCompleteTask, 1500);
            break;
        case MORE:
            mHandler.postDelayed(mLoadMoreCompleteTask, 1500);
            break;
        }
    }

    private void initView(View v) {
        mListView = (XListView) v.findViewById(R.id.pull_to_refresh);
        RadioGroup group = (RadioGroup) v.findViewById(R.id.radioGroup);
        // Each radio button maps to a gender filter, and "all" uses Gender.UNKNOWN, which is also
        // the field's starting value.
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                case R.id.radio_all:
                    genderSelected(Gender.UNKNOWN);
                    break;
                case R.id.radio_schoolboy:
                    genderSelected(Gender.MALE);
                    break;
                case R.id.radio_schoolgirl:
                    genderSelected(Gender.FEMALE);
                    break;
                }
            }
        });
        mListView.setHasMore(false);
        mListView.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                // A pull-to-refresh drops the time bounds, paging and rows, so the REFRESH request
                // carries null time bounds.
                mMostRecentUpdateTime = null;
                mLeastRecentUpdateTime = null;
                mPageUtil.reinitPageInfo();
                mTaskListAdapter.clear();
                loadCarryTaskList(RefreshMode.REFRESH);
            }

            @Override
            public void onLoadMore() {
                loadCarryTaskList(RefreshMode.MORE);
            }
        });
        mListView.setAdapter((mTaskListAdapter = new CarryTaskListAdapter(getActivity(), mPageType)));
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions count header rows, so they are subtracted first; a tap on a header
                // clamps to 0 and opens the first task.
                position -= mListView.getHeaderViewsCount();
                position = position < 0 ? 0 : position;
                CarryTask task = mTaskListAdapter.getItem(position);
                UiUtil.launchCarryTaskDetailFromTaskSquareUI(getActivity(), task);
            }
        });
        mLoadingLayout = (CompoundLoadingLayout) v.findViewById(R.id.loadinglayout);
        // Lets the loading layout's reload action call loadCarryTaskList again through onReload.
        mLoadingLayout.addLoadingCallback(mLoadingCallback);
        /* 第一次进入列表前自动更新数据 */
        loadCarryTaskList(RefreshMode.MORE);
    }

    /**
     * True while pages remain, e.g. total 3 with current page 2 gives true, and current page 4
     * gives false.
     */
    private boolean shouldLoadMore() {
        return mPageUtil.getCurrentTotalPages() > 0
                && mPageUtil.getCurrentTotalPages() >= mPageUtil.getCurrentPage();
    }

    /**
     * Starts one asynchronous load, or ends at once when nothing may be loaded. Every early return
     * still schedules the indicator stop so the list view is not left spinning.
     */
    void loadCarryTaskList(final RefreshMode refreshMode) {
        // Only MORE is checked against paging: with no known pages it shows the no-data toast, and
        // past the last page it shows the end-of-list toast.
        if (RefreshMode.MORE == refreshMode) {
            if (mPageUtil.getCurrentTotalPages() <= 0) {
                Toast.makeText(getActivity(), getString(R.string.error_temporarily_no_data),
                        Toast.LENGTH_SHORT).show();
                hideLoadingTip();
                loadCarryTaskListComplete(refreshMode);
                return;
            }
            if (mPageUtil.getCurrentTotalPages() < mPageUtil.getCurrentPage()) {
                Toast.makeText(getActivity(), getString(R.string.already_to_end_page),
                        Toast.LENGTH_SHORT).show();
                hideLoadingTip();
                loadCarryTaskListComplete(refreshMode);
                return;
            }
        }
        // When another load still holds this fragment's lock, the call is dropped rather than
        // queued.
        if (!SemaphoreUtil.tryLockForTag(this)) {
            loadCarryTaskListComplete(refreshMode);
            return;
        }
        // The new id is captured in a final local, so each callback compares against the id of the
        // request that created it.
        mThreadTransactionId = UUID.randomUUID().toString();
        final String transactionId = mThreadTransactionId;
        showLoading();
        LoadCarryTaskListRequest request = prepareRequest();
        // Assumes a current school is set; the school, gender, time bounds and cached user define
        // which tasks the server returns.
        request.setSchoolId(SchoolProviderManager.getCurrentSchool().getSchoolId());
        request.setMostRecentTime(mMostRecentUpdateTime);
        request.setLeastRecentTime(mLeastRecentUpdateTime);
        request.setGender(mGender);
        request.setRefreshMode(refreshMode);
        request.setUserId(getActiveUser().getUserId());
        AbstractAsyncRequest<?, ?, CarryTask> requestHandle = new AbstractAsyncRequest<>(
                getActivity(), request);
        requestHandle.setHttpRequestCallback(new HttpRequestCallbackAdapter<CarryTask>() {
            @Override
            public void notifyObjectList(int currentPage, int currentPageSize, int totalPages,
                    List<CarryTask> objectList) {
                // The variant without an error code forwards with code 0, so both overloads share
                // one path.
                notifyObjectList(0, currentPage, currentPageSize, totalPages, objectList);
            }

            @Override
            public void notifyObjectList(int serviceErrorCode, int currentPage,
                    int currentPageSize, int totalPages, List<CarryTask> objectList) {
                // A mismatch means a gender or school change, or a newer load, has replaced this
                // request since it was sent.
                if (!transactionId.equals(mThreadTransactionId)) {
                    Log.d("CarryTaskListUI", "transaction cancelled");
                    return;
                }
                if (objectList != null && !objectList.isEmpty()) {
                    // Paging info and the has-more flag change only on MORE; a REFRESH result is
                    // appended without touching them.
                    if (RefreshMode.MORE == refreshMode) {
                        mPageUtil.updatePageInfo(currentPage, currentPageSize, totalPages);
                        mListView.setHasMore(shouldLoadMore());
                    }
                    mTaskListAdapter.addTaskList(objectList);
                    // Rows are appended before the time bounds are recomputed, so the bounds span
                    // the whole list, new rows included.
                    updateLastUpdateTime();
                }
                // Every path that passes the id check releases the lock, then schedules the
                // indicator stop and updates the loading status.
                SemaphoreUtil.releaseIfNecessaryForTag(CarryTaskListUI.this);
                loadCarryTaskListComplete(refreshMode);
                hideLoadingTip();
                // The no-data tip appears only when the list is still empty and this page is the
                // visible, resumed one.
                if (mTaskListAdapter.getCount() <= 0 && isResumed() && isCurrentPage()) {
                    ToastUtil.toast(getActivity(), nodataTip());
                }
            }

            @Override
            public void notifyError(int errorCode, String errorMsg) {
                if (!transactionId.equals(mThreadTransactionId)) {
                    Log.d("CarryTaskListUI", "transaction cancelled");
                    return;
                }
                if (mTaskListAdapter.getCount() <= 0 && isResumed() && isCurrentPage()) {
                    // Uses the server's message when it has one, otherwise a fixed load-failure
                    // text.
                    ToastUtil.toast(getActivity(), TextUtils.isEmpty(errorMsg) ? "获取捎带任务失败"
                            : errorMsg);
                }
                SemaphoreUtil.releaseIfNecessaryForTag(CarryTaskListUI.this);
                loadCarryTaskListComplete(refreshMode);
                hideLoadingTip();
            }

            @Override
            public void notifyTimeout() {
                if (!transactionId.equals(mThreadTransactionId)) {
                    Log.d("CarryTaskListUI", "transaction cancelled");
                    return;
                }
                if (mTaskListAdapter.getCount() <= 0 && isResumed() && isCurrentPage()) {
                    // Timeout follows the same pattern as an error: toast only if the list is
                    // empty and this page is shown, then release and finish.
                    Toast.makeText(getActivity(), "获取捎带任务超时", Toast.LENGTH_SHORT).show();
                }
                SemaphoreUtil.releaseIfNecessaryForTag(CarryTaskListUI.this);
                loadCarryTaskListComplete(refreshMode);
                hideLoadingTip();
            }
        });
        // The request is told its handle, which holds the callback, before it is sent.
        request.setRequestHandle(requestHandle);
        request.setPageSize(10);
        if (RefreshMode.MORE == refreshMode) {
            request.setCurrentPage(1);
        } else {
            request.setCurrentPage(1);
        }
        // COLLECTION parsing makes the handle deliver a list through notifyObjectList.
        requestHandle.setParseType(AbstractAsyncRequest.ParseType.COLLECTION);
        request.sendRequest();
    }

    /**
     * Records the first and last rows' update times as the newest and oldest bounds sent with the
     * next request. An empty list leaves the previous bounds in place.
     */
    private void updateLastUpdateTime() {
        if (mTaskListAdapter.getCount() > 0) {
            mMostRecentUpdateTime = mTaskListAdapter.getItem(0).getUpdateTime();
            mLeastRecentUpdateTime = mTaskListAdapter.getItem(mTaskListAdapter.getCount() - 1)
                    .getUpdateTime();
        }
    }

    protected void resetLastUpdateTime() {
        mLeastRecentUpdateTime = null;
        mMostRecentUpdateTime = null;
    }

    protected void reinitPageInfo() {
        mPageUtil.reinitPageInfo();
    }

    /**
     * Works out the current page from the rows already loaded at 10 per page and keeps the known
     * total. For example, 25 rows round up to page 3 and store 2, 20 rows give page 2 and store 1,
     * and 0 rows store 0.
     */
    protected void adjustPageInfo() {
        // 调整页面信息
        int realCurrentPage = 1;
        if (mTaskListAdapter.getCount() > 0) {
            if (mTaskListAdapter.getCount() % 10 == 0) {
                realCurrentPage = mTaskListAdapter.getCount() / 10;
            } else {
                realCurrentPage = mTaskListAdapter.getCount() / 10 + 1;
            }
        }
        // 当前页数按已加载条数重新计算，总页数沿用
        mPageUtil.updatePageInfo(realCurrentPage - 1, 10, mPageUtil.getCurrentTotalPages());
    }

    /**
     * Hands the reload to the list view's own refresh, so the refresh header shows while it runs.
     */
    protected void performRefresh() {
        mListView.performRefresh();
    }

    /**
     * Loads the active user once and caches it for the fragment's lifetime, so a later change of
     * active user is not picked up.
     */
    protected User getActiveUser() {
        if (mUser == null) {
            mUser = mUserService.loadActiveUser();
        }
        return mUser;
    }

    /**
     * Subclasses supply the request type; this class then fills in the common fields and paging.
     */
    protected abstract LoadCarryTaskListRequest prepareRequest();

    /**
     * Text shown when a completed load leaves the list empty.
     */
    protected abstract String nodataTip();

    /**
     * Posted by loadCarryTaskListComplete with a delay; held as fields so the same instances are
     * reused.
     */
    private final Runnable mRefreshCompleteTask = new Runnable() {
        @Override
        public void run() {
            mListView.stopRefresh();
        }
    };

    private final Runnable mLoadMoreCompleteTask = new Runnable() {
        @Override
        public void run() {
            mListView.stopLoadMore();
        }
    };

    /**
     * Only onReload acts; it retries with MORE, which is the same mode used by the first load.
     */
    private final CompoundLoadingLayout.LoadingCallback mLoadingCallback = new CompoundLoadingLayout.LoadingCallback() {
        @Override
        public void onReload() {
            loadCarryTaskList(RefreshMode.MORE);
        }

        @Override
        public void onLoading() {
        }

        @Override
        public void onLoadSucc() {
        }

        @Override
        public void onLoadfail() {
        }
    };

    @Override
    public void schoolChanged(SchoolInfo school) {
        mThreadTransactionId = INVALID_TRANSACTION;
        mTaskListAdapter.clear();
        resetLastUpdateTime();
        reinitPageInfo();
        SemaphoreUtil.releaseIfNecessaryForTag(this);
        performRefresh();
    }
}
