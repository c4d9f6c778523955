/*
 * Hosts two carry-task list pages in a swipeable pager with a pair of tab switches, and shows the
 * user's carry earnings in the title. onCreate registers a local broadcast receiver that
 * overwrites the title whenever an earnings update arrives, and onDestroy removes it together with
 * any pending reload. The first onCreateView inflates and caches the layout, wires the tabs and
 * pager, and starts loadStones, which retries failed or timed-out requests on a growing delay up
 * to a fixed count. Child list pages call isCurrentPage to learn whether they are the one on
 * screen.
 */
package com.telvevex.supercanteen.module.order.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.common.http.AbstractAsyncRequest;
import com.telvevex.supercanteen.common.http.HttpRequestCallbackAdapter;
import com.telvevex.supercanteen.common.ui.BaseFragment;
import com.telvevex.supercanteen.module.main.ui.MainUI;
import com.telvevex.supercanteen.module.user.domain.LoadAccountStonesRequest;
import com.telvevex.supercanteen.module.user.service.IUserService;
import com.telvevex.supercanteen.module.user.service.impl.UserServiceImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class CarryTaskSquare extends BaseFragment implements View.OnClickListener {
	/**
	 * Page indexes double as positions in the adapter's fragment list, so the order passed to the
	 * adapter in initView must match these values.
	 */
	private static final int PAGE_TASK_NOT_GRABBED = 0;
	private static final int PAGE_TASK_GRABBED = 1;
	/**
	 * Upper bound on rescheduled reloads; once mAttempts reaches it, errors and timeouts stop
	 * retrying and only hide the progress bar.
	 */
	private static final int MAX_TRY_COUNT = 10;
	private ViewPager mPager;

	private Fragment taskNotCollaredFragment;
	private Fragment publishedTaskFragment;
	private TextView mNotGrabbedSwitch;
	private TextView mGrabbedSwitch;
	private TextView mTitle;
	private ProgressBar mProgressBar;

	private IUserService mUserService;
	private Handler mHandler;
	private LocalBroadcastManager mLocalBM;
	/**
	 * Retry base in seconds, drawn once per instance from 5 to 15, since nextInt(11) yields 0 to
	 * 10.
	 */
	private int randomBase = new Random().nextInt(11) + 5;
	/**
	 * Counts rescheduled reloads; it is incremented only by timeDelay and never reset, so the cap
	 * covers the fragment's whole life.
	 */
	private int mAttempts;
	private Drawable mBoy;
	private Drawable mGirl;
	private Drawable mAllGender;
	private Activity mainActivity;
	/**
	 * Root view kept across onCreateView calls so the pager and its child fragments are built only
	 * once.
	 */
	private View mCacheView;

	/**
	 * True only when the main activity shows this square (its page 1) and this pager's selected
	 * page holds the given list type; e.g. a GrabbedCarryTaskListUI gets true only while page 1 of
	 * this pager is selected.
	 */
	boolean isCurrentPage(CarryTaskListUI carrytaskListUI) {
		// The cast requires this fragment to be hosted by MainUI.
		boolean result = ((MainUI)getActivity()).isCurrentPage(1);
		if (result) {
			switch (mPager.getCurrentItem()) {
			case PAGE_TASK_NOT_GRABBED:
				result = carrytaskListUI instanceof NotGrabbedCarryTaskListUI;
				break;
			case PAGE_TASK_GRABBED:
				result = carrytaskListUI instanceof GrabbedCarryTaskListUI;
				break;
			default:
				result = false;
				break;
			}
		}
		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mainActivity = getActivity();
		mUserService = new UserServiceImpl(mainActivity);
		mHandler = new Handler();
		mLocalBM = LocalBroadcastManager.getInstance(mainActivity);
		// Registered here and unregistered in onDestroy; the two calls must stay paired so the
		// receiver does not outlive the fragment.
		mLocalBM.registerReceiver(mTipReceiver, new IntentFilter("com.telvevex.android.intent.action.stone.arrive"));
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Only the first call inflates; later calls reuse the cached view, so initView and the
		// first earnings load run once per fragment instance.
		if (mCacheView == null) {
			View view = inflater.inflate(R.layout.carrytask_square, null);
			mBoy = getResources().getDrawable(R.drawable.boy);
			mGirl = getResources().getDrawable(R.drawable.girl);
			mAllGender = getResources().getDrawable(R.drawable.gender_indicator_default);
			mBoy.setBounds(0, 0, mBoy.getIntrinsicWidth(), mBoy.getIntrinsicHeight());
			mGirl.setBounds(0, 0, mGirl.getIntrinsicWidth(), mGirl.getIntrinsicHeight());
			mAllGender.setBounds(0, 0, mAllGender.getIntrinsicWidth(), mAllGender.getIntrinsicHeight());
			initView(view);
			mCacheView = view;
		}
		// A reused view can still be attached to the container of an earlier view cycle, and
		// returning it with a parent would throw IllegalStateException when it is added again.
		if (mCacheView.getParent() != null) {
			((ViewGroup)mCacheView.getParent()).removeView(mCacheView);
		}
		return mCacheView;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (Activity.RESULT_OK == resultCode) {
			// On an OK result each list page from the adapter is told to refresh.
			for (int i = 0, childCount = mPager.getChildCount(); i < childCount; ++i) {
				((CarryTaskListUI) ((CarryTaskPagerAdapter)mPager.getAdapter()).getItem(i)).notifyUpdate();
			}
			return;
		}
	}
	
	@Override
	public void onDestroy() {
		// Cancels a pending retry so loadStones cannot run after the fragment is destroyed.
		mHandler.removeCallbacks(mLoadStonesTask);
		mLocalBM.unregisterReceiver(mTipReceiver);
		super.onDestroy();
	}

	private void initView(View view) {
		// 头部
		mTitle = (TextView) view.findViewById(R.id.title);
		mProgressBar = (ProgressBar) view.findViewById(R.id.pb_loading);
		(view.findViewById(R.id.back)).setOnClickListener(this);
		TextView genderSelector = (TextView) view.findViewById(R.id.gender_selector);
		genderSelector.setOnClickListener(this);
		// 标签
		mNotGrabbedSwitch = (TextView) view.findViewById(R.id.carrytask_not_grabbed);
		mNotGrabbedSwitch.setOnClickListener(this);
		mGrabbedSwitch = (TextView) view.findViewById(R.id.grabbed_carrytask);
		mGrabbedSwitch.setOnClickListener(this);

		mPager = (ViewPager) view.findViewById(R.id.pager);
		// Keeps both pages' fragments alive off screen, so switching tabs does not rebuild either
		// list.
		mPager.setOffscreenPageLimit(2);

		taskNotCollaredFragment = CarryTaskListUI.instantiate(mainActivity, NotGrabbedCarryTaskListUI.class, 
				PAGE_TASK_NOT_GRABBED, 0);
		publishedTaskFragment = CarryTaskListUI.instantiate(mainActivity, GrabbedCarryTaskListUI.class, 
				PAGE_TASK_GRABBED, 1);
		mPager.setAdapter(new CarryTaskPagerAdapter(getChildFragmentManager(), Arrays.asList(taskNotCollaredFragment, publishedTaskFragment)));
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				//改变页面时，改变顶部的菜单按钮
				changeTabStyle(position);
			}
		});
		mPager.setCurrentItem(PAGE_TASK_NOT_GRABBED);
		// Called directly so the tabs are styled for the first page before any page change is
		// reported.
		changeTabStyle(PAGE_TASK_NOT_GRABBED);
		loadStones();
	}

	/**
	 * Marks the active tab with background level 1 and white text and the other with level 0 and
	 * dark orange-red text; an index other than 0 or 1 leaves both as they are.
	 */
	private void changeTabStyle(int activePage) {
		switch (activePage) {
		case PAGE_TASK_NOT_GRABBED:
			mNotGrabbedSwitch.getBackground().setLevel(1);
			mNotGrabbedSwitch.setTextColor(getResources().getColor(android.R.color.white));
			mGrabbedSwitch.getBackground().setLevel(0);
			mGrabbedSwitch.setTextColor(getResources().getColor(R.color.dark_orange_red));
			break;
		case PAGE_TASK_GRABBED:
			mNotGrabbedSwitch.getBackground().setLevel(0);
			mNotGrabbedSwitch.setTextColor(getResources().getColor(R.color.dark_orange_red));
			mGrabbedSwitch.getBackground().setLevel(1);
			mGrabbedSwitch.setTextColor(getResources().getColor(android.R.color.white));
			break;
		}
	}
	
	/**
	 * Posted on mHandler for delayed retries; each run calls loadStones, which builds a fresh
	 * request.
	 */
	private final Runnable mLoadStonesTask = new Runnable() {
		public void run() {
			loadStones();
		}
	};

	/**
	 * Increments the attempt count and returns the next delay in seconds: randomBase for attempts
	 * 1 to 7, six times it from 8 to 13, thirty times it above 13. With randomBase 8, retries 1 to
	 * 7 wait 8 s and retry 8 waits 48 s.
	 */
	private int timeDelay() {
		mAttempts++;
		return mAttempts > 13 ? randomBase * 6 * 5 : (mAttempts > 7 ? randomBase * 6 : randomBase);
	}

	private AbstractAsyncRequest<?, ?, Integer> loadStones() {
		LoadAccountStonesRequest request = new LoadAccountStonesRequest();
		// Needs an active user; the request is keyed by that user's id.
		request.setUserId(mUserService.loadActiveUser().getUserId());
		AbstractAsyncRequest<?, ?, Integer> requestHandle = new AbstractAsyncRequest<Void, Void, Integer>(mainActivity, request);
		requestHandle.setHttpRequestCallback(new HttpRequestCallbackAdapter<Integer>() {
			@Override
			public void notifyPrimitiveResult(String requestId, Integer result) {
				// The integer result is formatted into the title as an amount, and the spinner is
				// hidden.
				mTitle.setText(String.format("捎带金:%d元", result)); //拼出搬运获得的金额
				mProgressBar.setVisibility(View.GONE);
			}

			@Override
			public void notifyError(int errorCode, String message) {
				// Checked before timeDelay increments, so attempts 0 to 9 pass and at most ten
				// retries follow the first request; each delay is converted from seconds to
				// milliseconds.
				if (mAttempts < MAX_TRY_COUNT) {
					mHandler.postDelayed(mLoadStonesTask, timeDelay() * 1000);
				} else {
					mProgressBar.setVisibility(View.GONE);
				}
			}

			@Override
			public void notifyTimeout() {
				// Same retry rule as notifyError, so timeouts and errors share one attempt count.
				if (mAttempts < MAX_TRY_COUNT) {
					mHandler.postDelayed(mLoadStonesTask, timeDelay() * 1000);
				} else {
					mProgressBar.setVisibility(View.GONE);
				}
			}
		});
		request.setRequestHandle(requestHandle);
		requestHandle.setParseType(AbstractAsyncRequest.ParseType.PRIMITIVE);
		request.sendRequest();
		return requestHandle;
	}

	/**
	 * 侦听搬运金更新情况
	 */
	private final BroadcastReceiver mTipReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (intent != null && "com.telvevex.android.intent.action.stone.arrive".equals(intent.getAction())) {
				// A missing stones extra shows as 0.
				int stones = intent.getIntExtra("stones", 0); //获取搬运金
				mTitle.setText(String.format("捎带金:%d元", stones)); 
			}
		}
	};

	@Override
	public void onClick(View v) {
		// The gender selector opens the earnings screen; the two tab views only move the pager,
		// and their styling follows through onPageSelected.
		switch (v.getId()) {
		case R.id.back:
			mainActivity.onBackPressed();
			break;
		case R.id.gender_selector: //跳转（我的）
			mainActivity.startActivity(new Intent(mainActivity, MyEarningsOfCarry.class));
			break;
		case R.id.carrytask_not_grabbed: //跳转（未抢）
			mPager.setCurrentItem(PAGE_TASK_NOT_GRABBED);
			break;
		case R.id.grabbed_carrytask: //跳转（已抢）
			mPager.setCurrentItem(PAGE_TASK_GRABBED);
			break;
		}
	}

	/**
	 * Fixed page list copied from the caller; getItem returns the same fragment instance for a
	 * position every time.
	 */
	private final class CarryTaskPagerAdapter extends FragmentPagerAdapter {
		private final ArrayList<Fragment> fragments;

		public CarryTaskPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
			super(fm);
			this.fragments = new ArrayList<Fragment>(fragments);
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}
	}
}
