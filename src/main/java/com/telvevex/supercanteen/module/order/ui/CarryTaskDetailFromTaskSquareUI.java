package com.telvevex.supercanteen.module.order.ui;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.common.http.AbstractAsyncRequest;
import com.telvevex.supercanteen.common.http.HttpRequestCallbackAdapter;
import com.telvevex.supercanteen.common.ui.BaseFragmentActivity;
import com.telvevex.supercanteen.common.utils.CommonThreadPool;
import com.telvevex.supercanteen.common.utils.UiUtil;
import com.telvevex.supercanteen.common.utils.UriUtil;
import com.telvevex.supercanteen.module.order.domain.CarryTask;
import com.telvevex.supercanteen.module.order.domain.LoadOrderInfoRequest;
import com.telvevex.supercanteen.module.order.domain.Order;
import com.telvevex.supercanteen.module.order.domain.ShoppingAble;
import com.telvevex.supercanteen.module.user.domain.Avatar;
import com.telvevex.supercanteen.module.user.domain.Gender;
import com.telvevex.supercanteen.module.user.domain.LoadUserInfoRequest;
import com.telvevex.supercanteen.module.user.domain.User;
import com.telvevex.supercanteen.module.user.service.IUserService;
import com.telvevex.supercanteen.module.user.service.impl.UserServiceImpl;
import com.telvevex.supercanteen.widget.CompoundLoadingLayout;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;

/**
 * 
 * from TaskSquareUI
 *
 */
 //待接任务详情
public class CarryTaskDetailFromTaskSquareUI extends BaseFragmentActivity implements View.OnClickListener {
    /**
     * Restored from the saved state or the transfer key. Both requests read its publisher id and
     * order id, so it must be set before a CompoundLoadTask runs.
     */
    private CarryTask mTask;
    /**
     * Set only after a successful load. Until then, tapping the avatar does nothing.
     */
    private User mPubUser;
    private Order<ShoppingAble> mOrder;
    private IUserService mUserService;

    private View mContentLayout;
    private ImageView mPublishUserAvatar;
    private TextView mPublishUsername;
    private TextView mLeaveWords;
    private TextView mPublishUserMsisdn;
    private TextView mDeliveryAddress;
    private TextView mDinnerTimePeriod;
    private TextView mFees;
    private CompoundLoadingLayout mLoadingLayout;
    private CommonOrderInfoUI mCommonOrderInfoUi;
    private CompoundLoadTask mCompoundLoadTask;

    /**
     * Shows the default dish icon when the URI is empty and caches loaded avatars in memory and on
     * disk.
     */
    private DisplayImageOptions mDisplayImageOptions = new DisplayImageOptions.Builder()
        .showImageForEmptyUri(R.drawable.default_dish_icon).cacheInMemory(true)
        .cacheOnDisc(true).build();

    // has a permit while the fragment state is not saved; prevents showing
    // the order fragment after onSaveInstanceState()
    private Semaphore mFragmentStateSignal = new Semaphore(0);

    /**
     * A new CompoundLoadTask is created on every reload because an AsyncTask instance can be
     * executed only once.
     */
    private final CompoundLoadingLayout.LoadingCallback mLoadingCallback = new CompoundLoadingLayout.LoadingCallback() {
        @Override
        public void onReload() {
            // invoke the compound load task
            mCompoundLoadTask = new CompoundLoadTask();
            mCompoundLoadTask.execute();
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

    // show the order info UI use fragment transcation
    private void showOrderInfoUI() {
        // tryAcquire takes the only permit, so after one show the permit is gone until
        // onResumeFragments returns it. A reload that finishes before the next resume therefore
        // skips the show; the fragment is normally already visible from the first load.
        if (!mFragmentStateSignal.tryAcquire()) {
            Log.d("CarryTaskDetailFromTaskSquareUI", "Fragment state is saved");
            return;
        }
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.show(mCommonOrderInfoUi);
        ft.commit();
    }

    /**
     * Has no semaphore guard. It is called only from initView during onCreate, before any state
     * can have been saved.
     */
    private void hideOrderInfoUI() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.hide(mCommonOrderInfoUi);
        ft.commit();
    }

    @Override
    protected void onResumeFragments() {
        // Releases only when no permit is held, which caps the count at one. Without the check,
        // two resumes in a row would leave two permits, and a single save would no longer block
        // the show.
        if (mFragmentStateSignal.availablePermits() <= 0)
            mFragmentStateSignal.release();

        super.onResumeFragments();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Takes the permit so a load finishing after this point skips the fragment commit, which
        // would otherwise throw IllegalStateException. If the permit was already used, tryAcquire
        // just returns false.
        mFragmentStateSignal.tryAcquire();
        super.onSaveInstanceState(outState);
        // The task is serialized so that a recreated activity restores it here instead of using
        // the transfer key again.
        outState.putSerializable("saved_task", mTask);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Grants the first permit at creation, because the load starts in onCreate, before
        // onResumeFragments has ever run.
        if (mFragmentStateSignal.availablePermits() <= 0)
            mFragmentStateSignal.release();

        mUserService = new UserServiceImpl(this);

        if (savedInstanceState != null)
            mTask = (CarryTask) savedInstanceState.getSerializable("saved_task");
        else {
            // fetch task data
            String taskTransferKey = getIntent().getStringExtra("carrytask_transfer_key_from_square");
            if (!TextUtils.isEmpty(taskTransferKey)) {
                // Looked up with a 10000 ms argument. If the key is empty, mTask stays null.
                mTask = (CarryTask) CommonThreadPool.getTransferedObject(taskTransferKey, 10000l);
            }
        }

        setContentView(R.layout.carry_task_detail_from_tasksquare);
        initView();

        // invoke the compound load task
        mCompoundLoadTask = new CompoundLoadTask();
        // Started after initView, because the completion writes to the views and fragment that
        // initView looks up.
        mCompoundLoadTask.execute();
    }

    @Override
    protected void onDestroy() {
        // mCompoundLoadTask is nulled when a load finishes without cancellation. So this cancels a
        // load only if one is still running when the activity is destroyed.
        if (mCompoundLoadTask != null)
            mCompoundLoadTask.cancel();

        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dial_btn: {
                // Starts as an empty string, so the dialer opens only when a task with a non-empty
                // number is present.
                String msisdn = "";
                if (mTask != null)
                    msisdn = mTask.getMsisdn();
                if (!TextUtils.isEmpty(msisdn)) {
                    UiUtil.launchSystemDialPad(this, msisdn);
                    overridePendingTransition(R.anim.left2right_enter_anim, R.anim.left2right_exit_anim);
                }
            }

            break;
        }
    }

    // ================================================================
    // private methods
    // ================================================================
    private void initView() {

        mContentLayout = findViewById(R.id.contentLayout);
        mPublishUserAvatar = (ImageView) findViewById(R.id.publish_user_avatar);
        mPublishUsername = (TextView) findViewById(R.id.publish_username);
        mLeaveWords = (TextView) findViewById(R.id.leave_words);
        mPublishUserMsisdn = (TextView) findViewById(R.id.publish_user_msisdn);
        mDeliveryAddress = (TextView) findViewById(R.id.delivery_address);
        mDinnerTimePeriod = (TextView) findViewById(R.id.dinner_time_period);
        mFees = (TextView) findViewById(R.id.fees);
        mLoadingLayout = (CompoundLoadingLayout) findViewById(R.id.loadinglayout);
        mLoadingLayout.addLoadingCallback(mLoadingCallback);

        // The fragment is declared in the layout, so it exists once setContentView has run.
        mCommonOrderInfoUi = (CommonOrderInfoUI) getSupportFragmentManager()
            .findFragmentById(R.id.common_order_fragment);

        findViewById(R.id.dial_btn).setOnClickListener(this);

        mPublishUserAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mPubUser != null) {
                    UiUtil.launchUserInfoSettingPage(CarryTaskDetailFromTaskSquareUI.this,
                        mPubUser.getUserId(), null);
                }
            }
        });

        // The order fragment stays hidden until the order has loaded.
        hideOrderInfoUI();
    }

    private void updatePubUserData(User user) {
        mPubUser = user;
        updateUserAvatar(mPublishUserAvatar, user.getAvatars());
        mPublishUsername.setText(getUserNickName(user));
        Gender gender = user.getGender();
        // Index 2 is the TextView's right-hand compound drawable. Its level is set to the gender's
        // type value, so that drawable's look follows the gender.
        Drawable badgeDrawable = mPublishUsername.getCompoundDrawables()[2];
        badgeDrawable.setLevel(gender.getType());
    }

    private void setCarryTaskData(CarryTask task) {
        mTask = task;
        mPublishUserMsisdn.setText(getString(R.string.msisdn_pattern, task.getMsisdn()));
        mLeaveWords.setText(task.getWords());
        mDeliveryAddress.setText(task.getAddress());
        mDinnerTimePeriod.setText(String.format("%s", task.getCollarTime()));
        mFees.setText(getString(R.string.fees_pattern_int, task.getStones()));
    }

    private void setOrderData(Order<ShoppingAble> order) {
        mOrder = order;
        // The order is handed to the fragment before its views are built. Showing comes last,
        // through the semaphore guard.
        mCommonOrderInfoUi.setOrder(order);
        // init order view
        mCommonOrderInfoUi.initView();
        showOrderInfoUI();
    }

    // show the first default avatar that has a thumbnail
    private void updateUserAvatar(ImageView avatarView, List<Avatar> avatars) {
        // A null list leaves the view unchanged. The first default avatar with a non-empty
        // thumbnail wins; a default avatar with an empty thumbnail is skipped and the search
        // continues.
        if (avatars != null) {
            for (Avatar avatar : avatars) {
                if (avatar.isDefaultAvatar()) {
                    String thumbnailUri = avatar.getThumbnail();
                    if (!TextUtils.isEmpty(thumbnailUri)) {
                        ImageLoader.getInstance().displayImage(UriUtil.formatUri(thumbnailUri), avatarView,
                            mDisplayImageOptions);
                        break;
                    }
                }
            }
        }
    }

    // get use nick name by the following orders:
    // 0.nickname
    // 1.realname
    // 2.username
    private String getUserNickName(User user) {
        // Example: nickname "" and realname "Li" gives "Li". If all three names are empty, the
        // result is empty too.
        String nickName = user.getNickname();
        if (TextUtils.isEmpty(nickName))
            nickName = user.getRealname();
        if (TextUtils.isEmpty(nickName))
            nickName = user.getUsername();

        return nickName;
    }

    /**
     * Requests the task publisher's profile on behalf of the logged-in user. Success stores the
     * result in the shared context and counts the latch down once. Error and timeout go through
     * the task's failure handlers. The handle is returned so a failure can cancel it.
     */
    private AsyncTask<?, ?, ?> loadPublishUserInfo(final CountDownLatch latch, final CompoundLoadTask task,
        final Context context) {
        LoadUserInfoRequest request = new LoadUserInfoRequest();
        request.setUserId(mTask.getPubUser().getUserId());
        request.setActiveUserId(mUserService.loadActiveUser().getUserId());

        final AbstractAsyncRequest<?, ?, User> requestHandle = new AbstractAsyncRequest<Object, Object, User>(
            CarryTaskDetailFromTaskSquareUI.this, request);
        requestHandle.setHttpRequestCallback(new HttpRequestCallbackAdapter<User>() {
            @Override
            public void notifySingleObject(User results) {
                context.mPublishUser = results;
                latch.countDown();
            }

            @Override
            public void notifyError(int errorCode, String errorMsg) {
                task.notifyError();
            }

            @Override
            public void notifyTimeout() {
                task.notifyTimeout();
            }
        });
        // Both request builders configure parse type and handle before sendRequest; the order of
        // those two calls differs between them.
        requestHandle.setParseType(AbstractAsyncRequest.ParseType.SINGLE_OBJECT);
        request.setRequestHandle(requestHandle);
        request.sendRequest();
        return requestHandle;
    }

    // load single order info
    private AsyncTask<?, ?, ?> loadOrderInfo(final CountDownLatch latch, final CompoundLoadTask task,
        final Context context) {
        LoadOrderInfoRequest request = new LoadOrderInfoRequest();
        request.setOrderId(mTask.getOrderId());
        final AbstractAsyncRequest<?, ?, Order<ShoppingAble>> requestHandle = new AbstractAsyncRequest<Object, Object, Order<ShoppingAble>>(
            CarryTaskDetailFromTaskSquareUI.this, request);
        requestHandle.setHttpRequestCallback(new HttpRequestCallbackAdapter<Order<ShoppingAble>>() {
            @Override
            public void notifySingleObject(Order<ShoppingAble> results) {
                context.mOrder = results;
                latch.countDown();
            }

            @Override
            public void notifyError(int errorCode, String errorMsg) {
                task.notifyError();
            }

            @Override
            public void notifyTimeout() {
                task.notifyTimeout();
            }
        });
        request.setRequestHandle(requestHandle);
        requestHandle.setParseType(AbstractAsyncRequest.ParseType.SINGLE_OBJECT);
        request.sendRequest();

        return requestHandle;
    }
    // ================================================================
    // nested classes
    // ================================================================
    private final static class Context {
        private User mPublishUser;
        private Order<ShoppingAble> mOrder;
        private boolean mSuccess = true;
    }

    private final class CompoundLoadTask extends AsyncTask<Void, Void, Void> {
        /**
         * The count of 2 is one per request. Each success callback takes one off.
         */
        private CountDownLatch mLatch = new CountDownLatch(2);
        private List<AsyncTask<?, ?, ?>> mRequestHandles = new ArrayList<AsyncTask<?, ?, ?>>(3);
        private Context mContext = new Context();

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Blocks the worker thread, not the UI thread, until both successes arrive or a
                // failure path counts down twice.
                mLatch.await();
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Both requests start here on the UI thread, before doInBackground waits. Their
            // handles are kept so a failure can cancel both.
            mRequestHandles.add(loadPublishUserInfo(mLatch, this, mContext));
            mRequestHandles.add(loadOrderInfo(mLatch, this, mContext));
        }

        // notify error while the specified request result is failed.
        private void notifyError() {
            // Counts down twice so await returns even if no success arrived. Extra countdowns on a
            // latch already at zero do nothing. Example: the user info succeeds (count 1), then
            // the order fails; the first countdown reaches 0 and the second is ignored.
            mContext.mSuccess = false;
            for (AsyncTask<?, ?, ?> requestHandle : mRequestHandles) {
                requestHandle.cancel(true);
            }
            mLatch.countDown();
            mLatch.countDown();
        }

        // notify timeout while the specified request result is timeout.
        private void notifyTimeout() {
            mContext.mSuccess = false;
            for (AsyncTask<?, ?, ?> requestHandle : mRequestHandles) {
                requestHandle.cancel(true);
            }
            mLatch.countDown();
            mLatch.countDown();
        }

        /**
         * Releases the latch first so the worker returns instead of blocking forever. cancel(true)
         * then marks the task cancelled, which skips the update in onPostExecute.
         */
        private void cancel() {
            // count down latch prevent thread block, and then do cancel task
            mLatch.countDown();
            mLatch.countDown();

            // cancel task
            super.cancel(true);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // On success the views are filled in order: publisher, task fields, then the order.
            // After that the content is shown and the loading layout is marked successful.
            if (!isCancelled()) {
                if (mContext.mSuccess) {
                    updatePubUserData(mContext.mPublishUser);
                    setCarryTaskData(mTask);
                    setOrderData(mContext.mOrder);
                    mContentLayout.setVisibility(View.VISIBLE);
                    mLoadingLayout.updateStatus(CompoundLoadingLayout.LoadingStatus.LOAD_SUCCESSFUL);
                }
                else
                    mLoadingLayout.updateStatus(CompoundLoadingLayout.LoadingStatus.LOAD_FAIL);

                // Cleared after both success and failure, so onDestroy has nothing left to cancel.
                // A reload from the failure state assigns a new task.
                mCompoundLoadTask = null;
            }
        }
    }
}
