/*
 * Drives a screen of tiles that launch other screens, a title-bar avatar that slides a side panel,
 * and an indicator that appears when a newer carry task is published. Each view creation requests
 * the latest publish time for the current school and compares it with the time kept in
 * preferences. Failed or timed-out requests are retried through a Handler with growing delays
 * while the network is up. A connectivity broadcast resets the attempt count and reloads, and a
 * local broadcast updates the avatar or shows the indicator directly.
 */
package com.telvevex.supercanteen.module.mootalk.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.common.http.AbstractAsyncRequest;
import com.telvevex.supercanteen.common.http.HttpRequestCallbackAdapter;
import com.telvevex.supercanteen.common.ui.BaseFragment;
import com.telvevex.supercanteen.common.ui.Slideable;
import com.telvevex.supercanteen.common.utils.DateFormatUtil;
import com.telvevex.supercanteen.common.utils.NetworkUtil;
import com.telvevex.supercanteen.common.utils.PreferencesWrapper;
import com.telvevex.supercanteen.common.utils.UiUtil;
import com.telvevex.supercanteen.module.mootalk.ui.domain.LoadRecentTaskPublishTimeRequest;
import com.telvevex.supercanteen.module.user.domain.Avatar;
import com.telvevex.supercanteen.module.user.service.AvatarUtil;
import com.telvevex.supercanteen.module.user.service.impl.CanteenProviderManager;
import com.telvevex.supercanteen.module.user.service.impl.DishPeriodProviderManager;
import com.telvevex.supercanteen.module.user.service.impl.SchoolProviderManager;
import com.telvevex.supercanteen.module.user.service.impl.TodayOrTomorrowProviderManager;
import com.telvevex.supercanteen.widget.CommonTitle;

import java.util.Date;
import java.util.Random;

public class MootalkUI extends BaseFragment implements View.OnClickListener {
    
    /**
     * A retry is scheduled only if mAttempts is at most this value when an error or timeout
     * arrives.
     */
    private static final int MAX_TRY_COUNT = 10;
    private LocalBroadcastManager lbm;
    private CommonTitle mTitleBar;
    private AvatarUtil mAvatarUtil;
    private View mCachedView;
    private ImageView mTaskIndicator;
    private Handler mHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPreferences = new PreferencesWrapper(getActivity());
        lbm = LocalBroadcastManager.getInstance(getActivity());
        mAvatarUtil = new AvatarUtil(getActivity());
        // The Handler is created on the thread running onCreate, so retry runnables posted to it
        // run on that same thread.
        mHandler = new Handler();
        // One local receiver handles both the avatar-update action and the new-carry-task action,
        // and onReceive tells them apart by their action string.
        IntentFilter filter = new IntentFilter(
                "com.telvevex.android.intent.avatar.update");
        filter.addAction("com.telvevex.android.intent.action.carrytask.new.publish");
        lbm.registerReceiver(mAvatarReceiver, filter);
        
        IntentFilter networkFilter = new IntentFilter(
                "android.net.conn.CONNECTIVITY_CHANGE");
        // The connectivity receiver is registered with the activity rather than the local manager,
        // so onDestroy unregisters it there.
        getActivity().registerReceiver(mNetworkReceiver, networkFilter);
    }

    @Override
    public void onDestroy() {
        lbm.unregisterReceiver(mAvatarReceiver);
        // Removing a pending retry stops it from sending a request after the fragment is
        // destroyed.
        mHandler.removeCallbacks(mLoadCarryTaskPublishTimeTask);
        getActivity().unregisterReceiver(mNetworkReceiver);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // A fresh view is inflated on every call, so initView, and with it a publish-time request,
        // runs on each view creation.
        View view = inflater.inflate(R.layout.mootalk_layout, null);
        initView(view);
        return view;
    }

    private void initView(View view) {
        view.findViewById(R.id.carry_by).setOnClickListener(this);
        view.findViewById(R.id.shake_layout).setOnClickListener(this);
        view.findViewById(R.id.private_chat).setOnClickListener(this);
        view.findViewById(R.id.leasure_talk).setOnClickListener(this);
        view.findViewById(R.id.show_food).setOnClickListener(this);
        view.findViewById(R.id.treat).setOnClickListener(this);
        
        mTitleBar = (CommonTitle) view.findViewById(R.id.title);
        ImageView slideIndicator = mTitleBar.getStartIcon();
        mAvatarUtil.displayUserAvatar(slideIndicator);
        // The hosting activity must implement Slideable, or the cast throws when the avatar is
        // tapped.
        slideIndicator.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                ((Slideable) getActivity()).slideLeft();
            }
        });
        
        mTaskIndicator = (ImageView) view.findViewById(R.id.task_indicator);
        loadNewlyTaskPublishTime();
    }

    private final BroadcastReceiver mAvatarReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                if ("com.telvevex.android.intent.avatar.update".equals(intent
                        .getAction())) {
                    Avatar avatar = (Avatar) intent
                            .getSerializableExtra("avatar");
                    // An update with no avatar or an empty thumbnail leaves the current image in
                    // place.
                    if (avatar != null
                            && !TextUtils.isEmpty(avatar.getThumbnail())) {
                        ImageView slideIndicator = mTitleBar
                                .getStartIcon();
                        mAvatarUtil.displayAvatar(slideIndicator,
                                avatar.getThumbnail());
                    }
                } else if ("com.telvevex.android.intent.action.carrytask.new.publish"
                        .equals(intent.getAction())) {
                    // Shows the indicator without touching the stored publish time.
                    mTaskIndicator.setVisibility(View.VISIBLE);
                }
            }
        }
    };
    
    private final BroadcastReceiver mNetworkReceiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && "android.net.conn.CONNECTIVITY_CHANGE".equals(intent.getAction())) {
                // Only a change to a connected state restarts loading. Resetting mAttempts gives
                // the new request a full retry budget even after an earlier chain gave up.
                if (NetworkUtil.isNetworkAvailable(context)) {
                    mAttempts = 0;
                    loadNewlyTaskPublishTime();
                }
            }
        }
    };

    private PreferencesWrapper mPreferences;
    
    private int mAttempts;

    /**
     * The value is fixed per instance: nextInt(11) yields 0 to 10, so the base is 5 to 15 seconds.
     */
    private int randomBase = new Random().nextInt(11) + 5;

    // Retry delay in seconds, growing as the number of attempts rises
    private int timeDelay() {
        // The count is incremented before the thresholds are checked, so the first call sees 1.
        // With a base of 8, attempts 1 to 7 wait 8 s and attempt 8 waits 6 × 8 = 48 s.
        mAttempts++;
        if (mAttempts > 10 + 3) {
            return 5 * 6 * randomBase;
        } else if (mAttempts > 10 - 3) {
            return 6 * randomBase;
        }
        return randomBase;
    }

    private final Runnable mLoadCarryTaskPublishTimeTask = new Runnable() {

        @Override
        public void run() {
            loadNewlyTaskPublishTime();
        }
    };

    private void compareAndSetPublishTime(String publishTimeGet) {
        // An empty or null result leaves both the stored time and the indicator unchanged.
        if (!TextUtils.isEmpty(publishTimeGet)) {
            String publishTimeSaved = mPreferences
                    .getPreferencesStringValue("telvevex.carrytask.publish.newly.time");
            // With nothing stored yet, any received time counts as new.
            if (TextUtils.isEmpty(publishTimeSaved)) {
                mPreferences
                        .setPreferencesStringValue(
                                "telvevex.carrytask.publish.newly.time",
                                publishTimeGet);
                mTaskIndicator.setVisibility(View.VISIBLE);
            } else {
                Date publishTimeGetDate = DateFormatUtil.parseDate(
                        "yyyy-MM-dd HH:mm:ss", publishTimeGet);
                Date publishTimeSavedDate = DateFormatUtil.parseDate(
                        "yyyy-MM-dd HH:mm:ss", publishTimeSaved);
                // Only a strictly later time is stored and shown; an equal time changes nothing.
                if (publishTimeGetDate.after(publishTimeSavedDate)) {
                    mPreferences
                            .setPreferencesStringValue(
                                    "telvevex.carrytask.publish.newly.time",
                                    publishTimeGet);
                    mTaskIndicator.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private void loadNewlyTaskPublishTime() {
        LoadRecentTaskPublishTimeRequest vo = new LoadRecentTaskPublishTimeRequest();
        // A current school must be available, because the request carries its id.
        vo.setSchoolId(SchoolProviderManager.getCurrentSchool().getSchoolId());
        final AbstractAsyncRequest<?, ?, String> requestHandle = new AbstractAsyncRequest<>(
                getActivity(), vo);
        requestHandle.setHttpRequestCallback(new HttpRequestCallbackAdapter<String>() {

            @Override
            public void notifyPrimitiveResult(String reqId, String result) {
                // The response is parsed as a plain string, as set by ParseType.PRIMITIVE below.
                compareAndSetPublishTime(result);
            }

            @Override
            public void notifyError(int statusCode, String errorMsg) {
                // Retries are scheduled only while the fragment's context is usable and the
                // network is up. Otherwise the chain stops until a connectivity broadcast restarts
                // it.
                Context context = getActivity();
                if (UiUtil.isContextAvailable(context)
                        && NetworkUtil.isNetworkAvailable(context)) {
                    if (mAttempts <= MAX_TRY_COUNT) {
                        // timeDelay increments mAttempts. With MAX_TRY_COUNT at 10 and a check
                        // made before each increment, at most 11 retries are posted per chain,
                        // each delay converted from seconds to milliseconds.
                        mHandler.postDelayed(mLoadCarryTaskPublishTimeTask,
                                timeDelay() * 1000);
                    }
                }
            }

            @Override
            public void notifyTimeout() {
                Context context = getActivity();
                if (UiUtil.isContextAvailable(context)
                        && NetworkUtil.isNetworkAvailable(context)) {
                    // Follows the same path as notifyError, so errors and timeouts share one
                    // attempt count.
                    if (mAttempts <= MAX_TRY_COUNT) {
                        mHandler.postDelayed(mLoadCarryTaskPublishTimeTask,
                                timeDelay() * 1000);
                    }
                }
            }
        });
        // The request and its handle point at each other, and the parse type is set before
        // sendRequest.
        vo.setRequestHandle(requestHandle);
        requestHandle.setParseType(AbstractAsyncRequest.ParseType.PRIMITIVE);
        vo.sendRequest();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.carry_by:
            UiUtil.launchCarryTaskSquare(getActivity());
            // Hides the indicator without touching the stored time, so it stays hidden until a
            // later time arrives.
            mTaskIndicator.setVisibility(View.GONE);
            break;
        case R.id.leasure_talk:
            UiUtil.launchForumUI(getActivity());
            break;
        case R.id.private_chat:
            UiUtil.launchMessagesAndContactsUI(getActivity());
            break;
        case R.id.shake_layout:
            // Passes the current day choice, dish period and canteen, each taken from its provider
            // manager.
            UiUtil.launchShakeUI(getActivity(), TodayOrTomorrowProviderManager
                    .getTodayOrTomorrowProvider().todayOrTomorrow(),
                    DishPeriodProviderManager.getDishPeriodProvider()
                            .currentDishPeriod(), CanteenProviderManager
                            .getCanteenProvider().currentCanteen());
            break;
        case R.id.show_food:
            UiUtil.launchShowFood(getActivity());
            break;
        case R.id.treat:
            UiUtil.launchTreat(getActivity());
            break;
        default:
            break;
        }
    }

    
}
