/*
 * Shows one carry task in detail: who published it, who grabbed it, and the task's words, address,
 * time and fees. onCreate reads the order id from saved state or the intent, then starts a
 * CompoundLoadTask. That task starts two requests on the main thread, for the active user's info
 * and for the carry task. Its background thread waits until both finish. If the task has a grab
 * user, it then posts a third request and waits again. Callbacks write into one shared Context.
 * Any error, timeout or cancel marks it failed and releases every latch, so onPostExecute either
 * fills the views or shows the failure state.
 */
package com.telvevex.supercanteen.module.order.ui;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.common.http.AbstractAsyncRequest;
import com.telvevex.supercanteen.common.http.HttpRequestCallbackAdapter;
import com.telvevex.supercanteen.common.ui.BaseActivity;
import com.telvevex.supercanteen.common.utils.UiUtil;
import com.telvevex.supercanteen.common.utils.UriUtil;
import com.telvevex.supercanteen.module.order.domain.CarryTask;
import com.telvevex.supercanteen.module.order.domain.LoadCarryTaskRequest;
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

/**
 * 帮拿任务详情
 */
public class CarryTaskDetailUI extends BaseActivity implements View.OnClickListener
{

    /**
     * Order id from the intent or restored state; it is sent with the carry-task request and saved
     * again on rotation.
     */
    private String mOrderId;

    /**
     * Cached active user, filled on first use by loadActiveUser so the requests share one lookup.
     */
    private User mUser;

    private TextView mPublishUsername;

    private ImageView mGrabUserAvatar;

    private ImageView mPublishUserAvatar;

    private TextView mGrabUsername;

    private TextView mGrabbedUserMsisdn;

    private TextView mPublishUserMsisdn;

    private TextView mLeaveWords;

    private TextView mDeliveryAddress;

    private TextView mDinnerTimePeriod;

    private TextView mFees;

    private View mContentLayout;

    private CompoundLoadingLayout mLoadingLayout;

    /**
     * Written into the saved state whenever it is non-null.
     */
    private CarryTask mTask;

    private IUserService mUserService;

    /**
     * Set only once grab-user info has arrived; until then the chat, dial and avatar-click actions
     * do nothing.
     */
    private User mGrabUser;

    /**
     * The load in flight; onPostExecute clears it after a run that was not cancelled, and a reload
     * replaces it.
     */
    private CompoundLoadTask mCompoundLoadTask;

    private DisplayImageOptions mDisplayImageOptions;

    /**
     * Created in onCreate on the main thread, so runnables posted from the background thread run
     * there.
     */
    private Handler mHandler;

    // 未被抢单时的提示信息
    private View mNotGrabbedTip;

    /**
     * Hidden until a grab user is shown, when it swaps places with mNotGrabbedTip.
     */
    private View mGrabUserInfoLayout;

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The keys "order_id" and "saved_task" must match those read back in onCreate.
        outState.putString("order_id", mOrderId);
        if (mTask != null)
        {
            outState.putSerializable("saved_task", mTask);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mUserService = new UserServiceImpl(this);
        // An empty thumbnail URI falls back to the default icon, and loaded images are cached in
        // memory and on disc.
        mDisplayImageOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.default_dish_icon).cacheInMemory(true).cacheOnDisc(true).build();
        mHandler = new Handler();

        // Restored state takes precedence over the intent, so a recreated activity keeps its order
        // id.
        if (savedInstanceState != null)
        {
            mOrderId = savedInstanceState.getString("order_id");
            mTask = (CarryTask) savedInstanceState.getSerializable("saved_task");
        }
        else
        {
            mOrderId = getIntent().getStringExtra("order_id");
        }

        setContentView(R.layout.carry_task_detail);

        // Must follow setContentView because it looks up views, and must precede the load because
        // onPostExecute writes into those views.
        initView();

        mCompoundLoadTask = new CompoundLoadTask();
        mCompoundLoadTask.execute();
    }

    @Override
    protected void onDestroy()
    {
        if (mCompoundLoadTask != null)
        {
            // Releases the latches, so a background thread still waiting on a request cannot stay
            // blocked after the activity is gone.
            mCompoundLoadTask.cancel();
        }

        super.onDestroy();
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.arrow_back:
                finish();
                break;

            case R.id.sendBtn:
                // Chat opens with the grab user's nickname and a JID resolved from their username.
                if (mGrabUser == null)
                {
                    break;
                }
                String username = mGrabUser.getNickname();
                String jid = mUserService.resolveUserJid(mGrabUser.getUsername());
                UiUtil.launchChatUI(this, jid, username, true);
                break;
            case R.id.dial_btn:
                // Stays null when no grab user has loaded, so the empty check below skips the dial
                // pad.
                String number = null;
                if (mGrabUser != null)
                {
                    number = mGrabUser.getMsisdn();
                }

                if (!TextUtils.isEmpty(number))
                {
                    UiUtil.launchSystemDialPad(this, number);
                    this.overridePendingTransition(R.anim.left2right_enter_anim, R.anim.left2right_exit_anim);
                }
                break;
        }
    }

    private void initView()
    {
        mContentLayout = findViewById(R.id.contentLayout);
        mNotGrabbedTip = findViewById(R.id.not_grabbed_tip);
        mGrabUserInfoLayout = findViewById(R.id.grab_userinfo_layout);

        mGrabUserAvatar = (ImageView) findViewById(R.id.grab_user_avatar);
        mPublishUserAvatar = (ImageView) findViewById(R.id.publish_user_avatar);
        mGrabUsername = (TextView) findViewById(R.id.grab_username);
        mPublishUsername = (TextView) findViewById(R.id.publish_username);
        mLeaveWords = (TextView) findViewById(R.id.leave_words);

        mGrabbedUserMsisdn = (TextView) findViewById(R.id.grab_user_msisdn);
        mPublishUserMsisdn = (TextView) findViewById(R.id.publish_user_msisdn);
        mDeliveryAddress = (TextView) findViewById(R.id.delivery_address);
        mDinnerTimePeriod = (TextView) findViewById(R.id.dinner_time_period);
        mFees = (TextView) findViewById(R.id.fees);

        mLoadingLayout = (CompoundLoadingLayout) findViewById(R.id.loadinglayout);
        // A reload from the loading layout starts a fresh CompoundLoadTask through
        // mLoadingCallback.
        mLoadingLayout.addLoadingCallback(mLoadingCallback);

        mGrabUserAvatar.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (mGrabUser != null)
                {
                    UiUtil.launchUserInfoSettingPage(CarryTaskDetailUI.this, mGrabUser.getUserId(), null);
                }
            }
        });

        findViewById(R.id.dial_btn).setOnClickListener(this);
        findViewById(R.id.sendBtn).setOnClickListener(this);
    }

    private void updatePubUserData(User pubUser)
    {
        // Fills the publisher section from the user info loaded for the active user's id.
        updateUserAvatar(mPublishUserAvatar, pubUser.getAvatars());
        mPublishUsername.setText(getUserNickName(pubUser));
        Gender gender = pubUser.getGender();
        // Index 2 is the right-hand compound drawable; its level is set to the gender's type so a
        // level-based drawable can show the matching image.
        Drawable genderDrawable = mPublishUsername.getCompoundDrawables()[2];
        genderDrawable.setLevel(gender.getType());
    }

    private void setCarryTaskData(CarryTask carryTask)
    {
        // 发布者手机号
        mPublishUserMsisdn.setText(getString(R.string.msisdn_pattern, carryTask.getMsisdn()));

        mLeaveWords.setText(carryTask.getWords());
        mDeliveryAddress.setText(carryTask.getAddress());
        mDinnerTimePeriod.setText(carryTask.getCollarTime());
        mFees.setText(getString(R.string.fees_pattern_int, carryTask.getStones()));
    }

    private void updateGrabUserInfo(User user)
    {
        // With no grab user, the method changes nothing, so the not-grabbed tip stays visible.
        if (user != null)
        {
            mGrabUser = user;
            mGrabUsername.setText(getUserNickName(user));
            mGrabbedUserMsisdn.setText(getString(R.string.msisdn_pattern, user.getMsisdn()));

            Gender gender = user.getGender();
            Drawable genderDrawable = mGrabUsername.getCompoundDrawables()[2];
            genderDrawable.setLevel(gender.getType());

            List<Avatar> avatars = user.getAvatars();
            // Avatars in the response are stored locally; if the response has none, the stored
            // ones for that user id are shown instead.
            if (avatars != null)
            {
                mUserService.saveOrUpdateAvatars(avatars);
            }
            else
            {
                avatars = mUserService.loadUserAvatars(user.getUserId());
            }
            updateUserAvatar(mGrabUserAvatar, avatars);

            mNotGrabbedTip.setVisibility(View.GONE);
            mGrabUserInfoLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the first avatar flagged as default that has a non-empty thumbnail; with no match or a
     * null list, the image is left as it was.
     */
    private void updateUserAvatar(ImageView target, List<Avatar> avatars)
    {
        if (avatars != null)
        {
            for (Avatar a : avatars)
            {
                if (a.isDefaultAvatar() && !TextUtils.isEmpty(a.getThumbnail()))
                {
                    ImageLoader.getInstance().displayImage(UriUtil.formatUri(a.getThumbnail()), target, mDisplayImageOptions);
                    break;
                }
            }
        }
    }

    private User loadActiveUser()
    {
        // Loaded once and then reused by all three request builders.
        if (mUser == null)
        {
            mUser = mUserService.loadActiveUser();
        }

        return mUser;
    }

    /**
     * Falls back from nickname to real name to username. For example, an empty nickname and a real
     * name of "A" give "A".
     */
    private String getUserNickName(User user)
    {
        String username = user.getNickname();
        if (TextUtils.isEmpty(username))
        {
            username = user.getRealname();
        }

        if (TextUtils.isEmpty(username))
        {
            username = user.getUsername();
        }

        return username;
    }

    /**
     * Shared result holder: request callbacks write to it on the main thread, doInBackground reads
     * it after the latch opens, and onPostExecute reads it to fill the views.
     */
    private static final class Context
    {
        private User mPublishUser;
        /**
         * Starts true. An error, timeout or cancel sets it to false, and onPostExecute then shows
         * the failure state.
         */
        private boolean mSuccess = true;
        private CarryTask mTask;
        private User mGrabUser;
    }

    /**
     * Counts down the shared two-count latch on success. Errors and timeouts go to the owning task
     * instead, which fails the whole load.
     */
    private AsyncTask<?, ?, ?> loadPublishUserInfo(final CountDownLatch latch, final CompoundLoadTask task, final Context context)
    {
        LoadUserInfoRequest request = new LoadUserInfoRequest();
        // Both the requested user and the requesting user are the active user's id.
        request.setUserId(loadActiveUser().getUserId());
        request.setActiveUserId(loadActiveUser().getUserId());

        AbstractAsyncRequest<?, ?, User> requestHandle = new AbstractAsyncRequest<>(this, request);
        requestHandle.setHttpRequestCallback(new HttpRequestCallbackAdapter<User>()
        {
            @Override
            public void notifySingleObject(User obj)
            {
                context.mPublishUser = obj;
                latch.countDown();
            }

            @Override
            public void notifyError(int errorCode, String errorDesc)
            {
                task.notifyError();
            }

            @Override
            public void notifyTimeout()
            {
                task.notifyTimeout();
            }
        });

        requestHandle.setParseType(AbstractAsyncRequest.ParseType.SINGLE_OBJECT);
        request.setRequestHandle(requestHandle);
        request.sendRequest();

        return requestHandle;
    }

    /**
     * Reads context.mTask, so it may only run after the carry task has loaded and has a grab user;
     * it uses its own one-count latch.
     */
    private AsyncTask<?, ?, ?> loadGrabUserInfo(final CountDownLatch currentLatch, final CompoundLoadTask task, final Context context)
    {
        LoadUserInfoRequest request = new LoadUserInfoRequest();
        request.setUserId(context.mTask.getGrabUser().getUserId());
        request.setActiveUserId(loadActiveUser().getUserId());

        AbstractAsyncRequest<?, ?, User> requestHandle = new AbstractAsyncRequest<>(this, request);
        requestHandle.setHttpRequestCallback(new HttpRequestCallbackAdapter<User>()
        {
            @Override
            public void notifySingleObject(User obj)
            {
                context.mGrabUser = obj;
                currentLatch.countDown();
            }

            @Override
            public void notifyError(int errorCode, String errorDesc)
            {
                task.notifyError();
            }

            @Override
            public void notifyTimeout()
            {
                task.notifyTimeout();
            }
        });

        requestHandle.setParseType(AbstractAsyncRequest.ParseType.SINGLE_OBJECT);
        request.setRequestHandle(requestHandle);
        request.sendRequest();

        return requestHandle;
    }

    /**
     * The second of the two requests behind the two-count latch; its result decides whether a
     * grab-user request follows.
     */
    private AsyncTask<?, ?, ?> loadCarryTaskInfo(final CountDownLatch latch, final CompoundLoadTask task, final Context context)
    {
        LoadCarryTaskRequest request = new LoadCarryTaskRequest();
        request.setUserId(loadActiveUser().getUserId());
        request.setOrderId(mOrderId);

        AbstractAsyncRequest<?, ?, CarryTask> requestHandle = new AbstractAsyncRequest<>(this, request);
        requestHandle.setHttpRequestCallback(new HttpRequestCallbackAdapter<CarryTask>()
        {
            @Override
            public void notifySingleObject(CarryTask obj)
            {
                context.mTask = obj;
                latch.countDown();
            }

            @Override
            public void notifyError(int errorCode, String errorDesc)
            {
                task.notifyError();
            }

            @Override
            public void notifyTimeout()
            {
                task.notifyTimeout();
            }
        });

        request.setRequestHandle(requestHandle);
        requestHandle.setParseType(AbstractAsyncRequest.ParseType.SINGLE_OBJECT);
        request.sendRequest();

        return requestHandle;
    }

    /**
     * Runs the three requests as one load with two stages, using the latches to wait in the
     * background without blocking the main thread.
     */
    private final class CompoundLoadTask extends AsyncTask<Void, Void, Void>
    {

        /**
         * One count for each of the first two requests, publisher info and carry task.
         */
        private CountDownLatch mLatch = new CountDownLatch(2);

        /**
         * Used only when the task has a grab user; released by that request or by any failure
         * path.
         */
        private CountDownLatch mGrabUserLatch = new CountDownLatch(1);

        /**
         * Holds up to three handles, so an error or timeout can cancel every request already
         * started.
         */
        private List<AsyncTask<?, ?, ?>> mRequestHandles = new ArrayList<AsyncTask<?, ?, ?>>(3);

        private Context mContext = new Context();

        /**
         * Counts down both latches fully even if the requests never answer; extra count-downs on
         * an open latch have no effect.
         */
        private void cancel()
        {
            // 避免线程未停止
            mContext.mSuccess = false;
            mLatch.countDown();
            mLatch.countDown();
            mGrabUserLatch.countDown();

            super.cancel(true);
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Both requests start here on the main thread, before doInBackground begins to wait
            // for them.
            mRequestHandles.add(loadPublishUserInfo(mLatch, this, mContext));
            mRequestHandles.add(loadCarryTaskInfo(mLatch, this, mContext));
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            // A cancelled run leaves the views alone and does not clear mCompoundLoadTask.
            if (!isCancelled())
            {
                if (mContext.mSuccess)
                {
                    updatePubUserData(mContext.mPublishUser);
                    updateGrabUserInfo(mContext.mGrabUser);
                    setCarryTaskData(mContext.mTask);
                    mContentLayout.setVisibility(View.VISIBLE);
                    mLoadingLayout.updateStatus(CompoundLoadingLayout.LoadingStatus.LOAD_SUCCESSFUL);
                }
                else
                {
                    mLoadingLayout.updateStatus(CompoundLoadingLayout.LoadingStatus.LOAD_FAIL);
                }
                // Cleared only here, so onDestroy skips cancelling a load that has finished.
                mCompoundLoadTask = null;
            }
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            try
            {
                // Opens after both successes, or at once when a failure path counts it down twice.
                mLatch.await();
            }
            catch (InterruptedException e1)
            {
                e1.printStackTrace();
            }

            // The mSuccess check comes first, so mTask is not read when the carry-task request
            // failed and never set it.
            if (mContext.mSuccess && mContext.mTask.getGrabUser() != null)
            {
                // The grab-user request is started on the main thread, like the first two, through
                // the handler.
                mHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mRequestHandles.add(loadGrabUserInfo(mGrabUserLatch, CompoundLoadTask.this, mContext));
                    }
                });

                try
                {
                    // Without this wait, onPostExecute would run before mGrabUser arrived and the
                    // grab section would stay hidden.
                    mGrabUserLatch.await();
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }

            return null;
        }

        /**
         * Runs on the main thread from a request callback. It cancels all started requests and
         * releases every latch so doInBackground returns and onPostExecute shows the failure.
         */
        private void notifyError()
        {
            mContext.mSuccess = false;
            for (AsyncTask<?, ?, ?> task : mRequestHandles)
            {
                task.cancel(true);
            }

            mLatch.countDown();
            mLatch.countDown();
            mGrabUserLatch.countDown();
        }

        private void notifyTimeout()
        {
            // Same effect as an error: the load is marked failed and every latch is released.
            mContext.mSuccess = false;
            for (AsyncTask<?, ?, ?> task : mRequestHandles)
            {
                task.cancel(true);
            }

            mLatch.countDown();
            mLatch.countDown();
            mGrabUserLatch.countDown();
        }
    }

    private final CompoundLoadingLayout.LoadingCallback mLoadingCallback = new CompoundLoadingLayout.LoadingCallback()
    {

        @Override
        public void onReload()
        {
            // Each reload needs a new instance, because an AsyncTask instance can be executed only
            // once.
            mCompoundLoadTask = new CompoundLoadTask();
            mCompoundLoadTask.execute();
        }

        @Override
        public void onLoading()
        {
        }

        @Override
        public void onLoadSucc()
        {
        }

        @Override
        public void onLoadfail()
        {
        }
    };
}
