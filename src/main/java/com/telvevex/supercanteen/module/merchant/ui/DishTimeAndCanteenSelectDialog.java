/*
 * Drives an existing panel view for picking the canteen, the meal period, and today or tomorrow.
 * It configures a MerchantSearchHelperOnShake on the panel's search layout and acts as its loading
 * callback. The constructor takes the starting choices and init hands them to the helper. The
 * getters read the helper's current values, so they return what the user picked. The close button
 * hides the panel and notifies an OnCloseListener if one is set, while hide only hides the panel.
 */
package com.telvevex.supercanteen.module.merchant.ui;

import android.content.Context;
import android.view.View;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.common.http.AbstractAsyncRequest;
import com.telvevex.supercanteen.common.http.HttpRequestCallbackAdapter;
import com.telvevex.supercanteen.common.utils.PageUtil;
import com.telvevex.supercanteen.common.utils.ToastUtil;
import com.telvevex.supercanteen.common.utils.UiUtil;
import com.telvevex.supercanteen.module.canteen.domain.Canteen;
import com.telvevex.supercanteen.module.canteen.domain.LoadCanteenListRequest;
import com.telvevex.supercanteen.module.order.domain.DishPeriod;
import com.telvevex.supercanteen.module.order.ui.MerchantSearchHelperOnShake;
import com.telvevex.supercanteen.module.school.domain.SchoolInfo;
import com.telvevex.supercanteen.module.user.service.impl.SchoolProviderManager;

import java.util.List;

/**
 * 时间和食堂选择界面
 */
public class DishTimeAndCanteenSelectDialog implements View.OnClickListener, MerchantSearchHelper.MerchantLoadingAware {

    private Context mContext;

    private View mRootView;
    private View mDishperiodAndCanteenDialog;
    /**
     * The search layout, which the helper uses as its popup anchor.
     */
    private View mPopupAnchor;

    private MerchantSearchHelperOnShake mMerchantSearchHelper;

    private PageUtil mPageUtil;
    /**
     * Read once in the constructor; loadCanteenList needs it to be non-null.
     */
    private SchoolInfo mCurrentSchool;

    // 当前食堂
    private Canteen mCurrentCanteen;
    // 当前用餐时段
    private DishPeriod mCurrentDishPeriod;
    // 是当天还是次日
    private int todayOrTomorrow;

    public void setOnCloseListener(OnCloseListener l) {
        mCloseListener = l;
    }

    /**
     * Called after the close button hides the panel; null means no one is told.
     */
    private OnCloseListener mCloseListener;

    public interface OnCloseListener {
        void onClose();
    }

    /**
     * The fields are set before init because init passes the canteen, day and period to the
     * helper.
     */
    public DishTimeAndCanteenSelectDialog(Context context, View rootView, View view,
            int todayOrTomorrow, DishPeriod curDishPeriod, Canteen canteen) {
        mContext = context;
        mPageUtil = new PageUtil();
        mCurrentSchool = SchoolProviderManager.getCurrentSchool();
        mCurrentCanteen = canteen;
        this.mCurrentDishPeriod = curDishPeriod;
        this.todayOrTomorrow = todayOrTomorrow;

        mDishperiodAndCanteenDialog = view;
        // The same view as the search layout configured in init.
        mPopupAnchor = mDishperiodAndCanteenDialog.findViewById(R.id.dishtime_and_canteen_search_layout);
        mRootView = rootView;
        init();

    }

    private void init() {
        mDishperiodAndCanteenDialog.findViewById(R.id.close).setOnClickListener(this);

        View searchView = mDishperiodAndCanteenDialog.findViewById(R.id.dishtime_and_canteen_search_layout);
        // The subclass supplies the anchor and its parent so the helper places its popups within
        // rootView.
        mMerchantSearchHelper = new MerchantSearchHelperOnShake(mContext, this, null) {
            @Override
            public View getPopupAnchor() {
                return mPopupAnchor;
            }

            @Override
            protected View getPopupAnchorParentView() {
                return mRootView;
            }
        };
        mMerchantSearchHelper.configureSearchView(searchView);
        // The default canteen is added before the current choices are set on the helper.
        mMerchantSearchHelper.addDefaultCanteen();
        mMerchantSearchHelper.setCurrentCanteen(mCurrentCanteen);
        mMerchantSearchHelper.setTodayOrTomorrow(todayOrTomorrow);
        mMerchantSearchHelper.setCurrentDishPeriod(mCurrentDishPeriod);
    }

    @Override
    public void clearMerchantList() {

    }

    @Override
    public void loadCanteenList() {
        // 加载食堂列表
        LoadCanteenListRequest request = new LoadCanteenListRequest();
        // Sends one request for page 1 with a page size of 100 for the current school; no further
        // page is requested here.
        AbstractAsyncRequest<?, ?, Canteen> requestHandle = new AbstractAsyncRequest<Object, Object, Canteen>(
                mContext, request);
        requestHandle.setHttpRequestCallback(new HttpRequestCallbackAdapter<Canteen>() {

            @Override
            public void notifyObjectList(int pageOffset, int pageSize,
                    int totalPage, List<Canteen> list) {

                notifyObjectList(0, pageOffset, pageSize, totalPage, list);
            }

            @Override
            public void notifyObjectList(int what, int pageOffset,
                    int pageSize, int totalPage, List<Canteen> list) {
                // The helper gets the list before init so that init can match the current canteen
                // against it.
                mMerchantSearchHelper.setCanteenList(list);
                // Re-initialises the helper with the constructor's values, not with choices the
                // user may have made since.
                mMerchantSearchHelper.init(mCurrentCanteen, todayOrTomorrow, mCurrentDishPeriod);
                // Paging is reset after each successful load.
                mPageUtil.reinitPageInfo();
            }

            @Override
            public void notifyError(int what, String errMsg) {
                // Skips the toast when the context can no longer show one.
                if (!UiUtil.isContextAvailable(mContext)) {
                    return;
                }
                ToastUtil.toast(mContext, "获取食堂列表失败");
            }

            @Override
            public void notifyTimeout() {
                if (!UiUtil.isContextAvailable(mContext)) {
                    return;
                }
                ToastUtil.toast(mContext, "获取食堂列表超时");
            }
        });
        request.setRequestHandle(requestHandle);
        requestHandle.setParseType(AbstractAsyncRequest.ParseType.COLLECTION);
        request.setPageSize(100);
        request.setCurrentPage(1);
        request.setSchoolId(mCurrentSchool.getSchoolId());
        request.sendRequest();
    }

    @Override
    public void loadMerchantList() {
    }

    @Override
    public void clearUpdateTime() {

    }

    @Override
    public void reinitPageInfo() {
        // Delegates to the local PageUtil; loadCanteenList also resets it after success.
        mPageUtil.reinitPageInfo();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.close:
            // Hides the panel first, then notifies the listener if one is set.
            mDishperiodAndCanteenDialog.setVisibility(View.GONE);
            if (mCloseListener != null) {
                mCloseListener.onClose();
            }
            break;
        }
    }

    /**
     * Hides the panel without calling the close listener.
     */
    public void hide() {
        mDishperiodAndCanteenDialog.setVisibility(View.GONE);
    }

    /**
     * Reads from the helper, so it returns the user's latest choice rather than the value given to
     * the constructor.
     */
    public DishPeriod getCurrentDishPeriod() {
        return mMerchantSearchHelper.getCurrentDishPeriod();
    }

    public Canteen getCurrentCanteen() {
        return mMerchantSearchHelper.getCurrentCanteen();
    }

    public int getTodayOrTomorrow() {
        return mMerchantSearchHelper.getTodayOrTomorrow();
    }
}
