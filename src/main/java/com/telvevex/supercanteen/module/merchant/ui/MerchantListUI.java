/*
 * Shows the merchants of the user's current school in a pull-to-refresh list, with an
 * auto-scrolling image carousel and a search line as headers. The school is resolved first, from
 * saved state, the cached user detail, SchoolProviderManager or a SchoolInfoUtil lookup; it then
 * drives the carousel, canteen and merchant requests. Two MerchantSearchHelper instances, one for
 * the in-list search line and one for a floating copy shown while scrolling, keep each other's
 * canteen and dish period in step. A semaphore tracks whether fragment state has been saved, so
 * that carousel updates arriving while the UI may not be touched are cached and applied in
 * onResume. The push tag named after the school is set, retried after failures, replayed when the
 * network returns, and deleted on destroy.
 */
package com.telvevex.supercanteen.module.merchant.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.common.RefreshMode;
import com.telvevex.supercanteen.common.http.AbstractAsyncRequest;
import com.telvevex.supercanteen.common.http.HttpRequestCallbackAdapter;
import com.telvevex.supercanteen.common.ui.BaseFragment;
import com.telvevex.supercanteen.common.ui.Slideable;
import com.telvevex.supercanteen.common.utils.CommonThreadPool;
import com.telvevex.supercanteen.common.utils.NetworkUtil;
import com.telvevex.supercanteen.common.utils.PageUtil;
import com.telvevex.supercanteen.common.utils.SemaphoreUtil;
import com.telvevex.supercanteen.common.utils.ShakeManager;
import com.telvevex.supercanteen.common.utils.ToastUtil;
import com.telvevex.supercanteen.common.utils.UiUtil;
import com.telvevex.supercanteen.module.canteen.domain.Canteen;
import com.telvevex.supercanteen.module.canteen.domain.LoadCanteenListRequest;
import com.telvevex.supercanteen.module.main.service.XGTagManager;
import com.telvevex.supercanteen.module.merchant.adapter.MerchantListAdapter;
import com.telvevex.supercanteen.module.merchant.adapter.RecommendedMerchantPagerAdapter;
import com.telvevex.supercanteen.module.merchant.domain.HomeTurnImg;
import com.telvevex.supercanteen.module.merchant.domain.LoadHomeTurnImgRequest;
import com.telvevex.supercanteen.module.merchant.domain.Merchant;
import com.telvevex.supercanteen.module.order.domain.DishPeriod;
import com.telvevex.supercanteen.module.order.ui.ChooseSchoolsUI;
import com.telvevex.supercanteen.module.school.adapter.SimpleSchoolListAdapter;
import com.telvevex.supercanteen.module.school.domain.SchoolInfo;
import com.telvevex.supercanteen.module.school.service.SaveUserSchoolService;
import com.telvevex.supercanteen.module.school.service.SchoolInfoUtil;
import com.telvevex.supercanteen.module.user.domain.Avatar;
import com.telvevex.supercanteen.module.user.domain.LoadMerchantListRequest;
import com.telvevex.supercanteen.module.user.domain.User;
import com.telvevex.supercanteen.module.user.domain.UserDetail;
import com.telvevex.supercanteen.module.user.service.AvatarUtil;
import com.telvevex.supercanteen.module.user.service.CanteenProvider;
import com.telvevex.supercanteen.module.user.service.DishPeriodProvider;
import com.telvevex.supercanteen.module.user.service.IUserService;
import com.telvevex.supercanteen.module.user.service.TodayOrTomorrowProvider;
import com.telvevex.supercanteen.module.user.service.UserDataManager;
import com.telvevex.supercanteen.module.user.service.impl.CanteenProviderManager;
import com.telvevex.supercanteen.module.user.service.impl.DishPeriodProviderManager;
import com.telvevex.supercanteen.module.user.service.impl.SchoolProviderManager;
import com.telvevex.supercanteen.module.user.service.impl.TodayOrTomorrowProviderManager;
import com.telvevex.supercanteen.module.user.service.impl.UserServiceImpl;
import com.telvevex.supercanteen.widget.CommonTitle;
import com.telvevex.supercanteen.widget.CompoundLoadingLayout;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.telvevex.supercanteen.widget.listview.XListView;
import com.telvevex.supercanteen.widget.pageindicator.CirclePageIndicator;
import com.telvevex.supercanteen.widget.viewpager.AutoScrollViewPager;
import com.telvevex.supercanteen.widget.viewpager.ViewPagerScroller;
import com.tencent.android.tpush.XGPushManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Semaphore;

/**
 * 商家综合列表页面
 */
public class MerchantListUI extends BaseFragment implements
		UserDataManager.UserDataUpdateListener,
		MerchantSearchHelper.MerchantLoadingAware, CanteenProvider,
		TodayOrTomorrowProvider, DishPeriodProvider {

	/**
	 * Retry limit for the carousel request: the error and timeout callbacks schedule a retry only
	 * while attempts is below this value, so at most three delayed retries run before a
	 * pull-to-refresh resets the count.
	 */
	private static final int HOME_TURN_IMG_MAX_TRY_COUNT = 3;

	/**
	 * 图片显示选项
	 */
	private DisplayImageOptions mDisplayImageOptions = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(R.drawable.default_dish_icon)
			.cacheInMemory(true).cacheOnDisc(true).build();

	private UserDetail mCurrentUserDetail;
	private CommonTitle mTitleBar;
	private FrameLayout mLayerView;
	private SchoolInfo mCurrentSchool;
	private LocalBroadcastManager lbm;

	private AvatarUtil mAvatarUtil;
	private ShakeManager mShakeManager;

	private IUserService mUserService;
	private PageUtil mPageUtil = new PageUtil();

	private View mCachedView;
	/**
	 * 轮播位显示
	 */
	private AutoScrollViewPager mPager;
	private CirclePageIndicator mPageIndicator;
	/**
	 * 列表显示
	 */
	private XListView mMerchantListView;

	/**
	 * 轮播位Adapter
	 */
	private RecommendedMerchantPagerAdapter mRecommendedAdapter;
	/**
	 * 学校列表Adapter
	 */
	private SimpleSchoolListAdapter mSchoolListAdapter;

	MerchantListAdapter mMerchantAdapter;

	private View mSearchLineView;
	private View mSearchLineShadowView;

	private MerchantSearchHelper mMerchantSearchHelper;
	private MerchantSearchHelper mShadowSearchHelper;

	private SchoolInfoUtil schoolInfoUtil;

	/**
	 * 最新订餐时间
	 */
	private String mMostRecentUpdateTime;

	/**
	 * 最旧订餐时间
	 */
	private String mLeastRecentUpdateTime;

	private CompoundLoadingLayout mLoadingLayout;

	private CompoundLoadingLayout mGalleryLoadingLayout;

	/**
	 * 轮播加载请求
	 */
	private AbstractAsyncRequest<?, ?, HomeTurnImg> mLoadHomeTurnImgRequest;

	private Handler mHandler;

	/**
	 * Permit count is 1 while the fragment may update its UI and 0 after onSaveInstanceState. It
	 * starts at 0, onCreate and onResume raise it to 1 only when it is 0, and onSaveInstanceState
	 * takes it with tryAcquire, so it stays within 0 to 1.
	 */
	private Semaphore mFragmentStateSignal = new Semaphore(0);

	/**
	 * Set when a carousel load or update could not run, either because no school was known yet or
	 * because state was saved. schoolLoaded, onResume and initView clear it and run the deferred
	 * work.
	 */
	private boolean mInitHeaderAddsPending;

	/**
	 * Carousel list that arrived while state was saved; onResume shows it and drops it, or reloads
	 * from the server when it is null or empty.
	 */
	private List<HomeTurnImg> mCachedRecommendedMerchantList;

	/**
	 * Base retry delay in seconds, fixed per fragment instance: nextInt(11) yields 0 to 10, so the
	 * base is 5 to 15.
	 */
	private int randomBase = 5 + new Random().nextInt(11);

	/**
	 * Name of the push tag that should be set now, equal to the current school's name; the tag
	 * callbacks compare every reported tag against it.
	 */
	private String mCurrentTag;

	/**
	 * Tags whose set or delete failed while offline or stale; offer drops a tag once a queue holds
	 * 100 entries instead of blocking.
	 */
	private BlockingQueue<String> mFailedSetTags = new ArrayBlockingQueue<String>(
			100);
	private BlockingQueue<String> mFailedDeleteTags = new ArrayBlockingQueue<String>(
			100);

	private ViewPagerScroller mPagerScroller;

	/**
	 * Reacts to push tag results so that only the current school's tag stays set: stale tags are
	 * removed and the current one is re-added, and failures are retried at once when online or
	 * queued for the network receiver.
	 */
	private final XGTagManager.XGTagCallback mXGTagCallback = new XGTagManager.XGTagCallback() {

		@Override
		public void onTagSetSuccess(String tagname) {
			// Every branch checks the activity first, so callbacks arriving after the fragment is
			// detached do nothing.
			Context context = getActivity();
			if (UiUtil.isContextAvailable(context)) {
				// A set that succeeds for a tag other than mCurrentTag means the school changed
				// meanwhile, so the old tag is deleted again.
				if (!TextUtils.isEmpty(mCurrentTag)
						&& !tagname.equals(mCurrentTag)) {
					XGPushManager.deleteTag(context, tagname);
				}
			}
		}

		@Override
		public void onTagSetFailure(final String tagname) {
			final Context context = getActivity();
			if (UiUtil.isContextAvailable(context)) {
				// Only the current tag is retried; a failed set for a stale tag goes to the queue,
				// as does any tag while offline.
				if (NetworkUtil.isNetworkAvailable(context)
						&& tagname.equals(mCurrentTag)) {
					// The retry runs on the shared pool rather than on the callback's thread.
					CommonThreadPool.submit(new Runnable() {

						@Override
						public void run() {
							XGPushManager.setTag(context, tagname);
						}
					});
				} else {
					mFailedSetTags.offer(tagname);
				}
			}
		}

		@Override
		public void onTagDeleteSuccess(String tagname) {
			Context context = getActivity();
			if (UiUtil.isContextAvailable(context)) {
				// If the current tag itself was deleted, for example by the delete of an older
				// school's tag with the same name, it is set again.
				if (!TextUtils.isEmpty(mCurrentTag)
						&& tagname.equals(mCurrentTag)) {
					XGPushManager.setTag(context, tagname);
				}
			}
		}

		@Override
		public void onTagDeleteFailure(final String tagname) {
			final Context context = getActivity();
			if (UiUtil.isContextAvailable(context)) {
				// A failed delete is retried only for tags that are no longer current, since
				// deleting the current tag is not wanted.
				if (NetworkUtil.isNetworkAvailable(context)
						&& !tagname.equals(mCurrentTag)) {
					CommonThreadPool.submit(new Runnable() {

						@Override
						public void run() {
							XGPushManager.deleteTag(context, tagname);
						}
					});
				} else {
					mFailedDeleteTags.offer(tagname);
				}
			}
		}
	};

	/**
	 * 轮播条回调
	 */
	private final HttpRequestCallbackAdapter<HomeTurnImg> mLoadHomeTurnImgCallback = new HttpRequestCallbackAdapter<HomeTurnImg>() {

		// The short form forwards with code 0, so both result forms share one handler.
		@Override
		public void notifyObjectList(int page, int pageSize, int totalPages,
				List<HomeTurnImg> merchants) {
			notifyObjectList(0, page, pageSize, totalPages, merchants);
		}

		@Override
		public void notifyObjectList(int code, int page, int pageSize,
				int totalPages, List<HomeTurnImg> merchants) {
			// A successful response resets the retry counter and clears the in-flight handle. An
			// empty or null list leaves the current pages, such as the bundled defaults, in place.
			attempts = 0;
			mLoadHomeTurnImgRequest = null;
			if (merchants != null && !merchants.isEmpty()) {
				initRecommendedPager(merchants);
			}
		}

		@Override
		public void notifyError(int code, String desc) {
			// The handle is cleared before the retry is posted, so onDestroy does not cancel a
			// finished request. timeDelay increments attempts, which bounds the retries; with
			// randomBase 8, each retry waits 8000 ms.
			mLoadHomeTurnImgRequest = null;
			if (attempts < HOME_TURN_IMG_MAX_TRY_COUNT) {
				mHandler.postDelayed(mLoadHomeTurnImgTask, 1000 * timeDelay());
			}
		}

		@Override
		public void notifyTimeout() {
			mLoadHomeTurnImgRequest = null;
			if (attempts < HOME_TURN_IMG_MAX_TRY_COUNT) {
				mHandler.postDelayed(mLoadHomeTurnImgTask, 1000 * timeDelay());
			}
		}

	};

	/**
	 * Increments attempts and returns the delay in seconds for the next carousel retry. Up to 7
	 * attempts it returns randomBase, from 8 to 13 randomBase times 6, and above 13 randomBase
	 * times 30; with randomBase 10 these are 10, 60 and 300 seconds.
	 */
	private int timeDelay() {
		attempts++;

		if (attempts > 13) {
			return randomBase * 6 * 5;
		} else if (attempts > 7) {
			return randomBase * 6;
		} else {
			return randomBase;
		}
	}

	/**
	 * Volatile because the pull-to-refresh listener resets it while request callbacks read and
	 * increment it.
	 */
	private volatile int attempts = 0;

	/**
	 * 轮播条加载任务
	 */
	private final Runnable mLoadHomeTurnImgTask = new Runnable() {

		@Override
		public void run() {
			loadRecommendedMerchants();
		}

	};

	/**
	 * 刷新完成工作
	 */
	private final Runnable mRefreshCompleteTask = new Runnable() {

		// Posted 1500 ms after a refresh finishes, so the header indicator closes with a delay
		// rather than at once.
		@Override
		public void run() {
			mMerchantListView.stopRefresh();
		}

	};

	/**
	 * 加载更多完成工作
	 */
	private final Runnable mLoadMoreCompleteTask = new Runnable() {

		@Override
		public void run() {
			mMerchantListView.stopLoadMore();
		}

	};

	private final BroadcastReceiver mAvatarReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Updates the title bar's start icon when another screen broadcasts a new avatar; a
			// missing avatar or empty thumbnail leaves the icon unchanged.
			if (intent != null
					&& "com.telvevex.android.intent.avatar.update".equals(intent.getAction())) {
				Avatar avatar = (Avatar) intent.getSerializableExtra("avatar");
				if (avatar != null && !TextUtils.isEmpty(avatar.getThumbnail())) {
					ImageView avatarView = mTitleBar.getStartIcon();
					mAvatarUtil.displayAvatar(avatarView, avatar.getThumbnail());
				}
			}
		}
	};

	private final BroadcastReceiver mMerchantReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null
					&& "com.telvevex.android.intent.action.merchant.outofbussiness"
							.equals(intent.getAction())) {
				// A missing extra gives id 0, which is passed to the adapter as is.
				int merchantId = intent.getIntExtra("merchantId", 0);
				mMerchantAdapter.removeMerchantById(merchantId);
				// Paging is recomputed from the shrunken list so the next load-more call continues
				// from a consistent page.
				adjustPageInfo();
			}
		}
	};

	/**
	 * Derives the current page from the adapter's row count, assuming 10 rows per page: 23 rows
	 * give realPage 3 and currentPage 2, 20 rows give realPage 2 and currentPage 1, and an empty
	 * adapter gives realPage 1 and currentPage 0. The total page count is kept unchanged.
	 */
	private void adjustPageInfo() {
		int realPage = 1;
		if (mMerchantAdapter.getCount() > 0) {
			if (mMerchantAdapter.getCount() % 10 == 0) {
				realPage = mMerchantAdapter.getCount() / 10;
			} else {
				realPage = mMerchantAdapter.getCount() / 10 + 1;
			}
		}
		int currentPage = realPage - 1;
		mPageUtil.updatePageInfo(currentPage, 10, mPageUtil.getCurrentTotalPages());
	}

	/**
	 * 网络监控
	 */
	private final BroadcastReceiver networkMonitorReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null
					&& ConnectivityManager.CONNECTIVITY_ACTION.equals(intent
							.getAction())) {
				// When connectivity returns, every queued tag is sent again. toArray takes a
				// snapshot, so the loops do not remove entries and the queues keep their contents.
				boolean networkAvailable = NetworkUtil
						.isNetworkAvailable(context);
				if (networkAvailable) {
					for (String setTag : mFailedSetTags
							.toArray(new String[0])) {
						XGPushManager.setTag(context, setTag);
					}
					for (String deleteTag : mFailedDeleteTags
							.toArray(new String[0])) {
						XGPushManager.deleteTag(context, deleteTag);
					}
				}
			}
		}
	};

	/**
	 * 普通信息Loading展示回调
	 */
	private final CompoundLoadingLayout.LoadingCallback mMerchantLoadingCallback = new CompoundLoadingLayout.LoadingCallback() {

		// Reload from the empty or failed view: with at most one row in the adapter, paging is
		// reset before the list is requested again.
		@Override
		public void onReload() {
			if (mMerchantAdapter.getCount() <= 1) {
				mPageUtil.reinitPageInfo();
			}
			loadMerchantList();
		}

		@Override
		public void onLoading() {
		}

		@Override
		public void onLoadfail() {
		}

		@Override
		public void onLoadSucc() {
		}
	};

	/**
	 * 学校信息回调
	 */
	private final SchoolInfoUtil.LoadSchoolInfoCallback mSchoolInfoCallback = new SchoolInfoUtil.LoadSchoolInfoCallback() {

		@Override
		public void schoolLoaded(String userId, SchoolInfo school) {
			// No school for the user opens the school chooser with request code 20;
			// onActivityResult handles the choice.
			if (school == null) {
				Context context = getActivity();
				if (context != null) {
					Intent intent = new Intent(getActivity().getApplication(),
							ChooseSchoolsUI.class);
					startActivityForResult(intent, 20);
				}
			} else {
				// The tag and mCurrentTag are set together, so the tag callbacks compare against
				// the new school.
				XGPushManager.setTag(getActivity(),
						mCurrentTag = school.getSchoolName());
				SchoolProviderManager.setCurrentSchool(school);
				mCurrentSchool = school;
				mTitleBar.setTitle(school.getSchoolName());
				mMerchantSearchHelper.setCurrentCanteen(MerchantSearchHelper.ALL_CANTEEN);
				// A carousel load that was deferred for lack of a school runs now. Canteens load
				// next; their callback resets paging and loads merchants again.
				if (mInitHeaderAddsPending) {
					mInitHeaderAddsPending = false;
					loadRecommendedMerchants();
				}
				loadCanteenList();
				loadMerchantList();
			}
		}

		@Override
		public void schoolListLoaded(List<SchoolInfo> schools) {
			// The loaded list is ignored; the adapter is filled from SchoolInfoUtil's local list
			// instead.
			loadLocalSchoolList();
		}

		@Override
		public void timeout() {
			// Timeout and error both fall back to the manual school chooser so the user can still
			// pick a school.
			Context context = getActivity();
			if (context != null) {
				ToastUtil.toast(context, "获取学校信息超时");
				Intent intent = new Intent(getActivity().getApplication(),
						ChooseSchoolsUI.class);
				startActivityForResult(intent, 20);
			}
		}

		@Override
		public void error(int code, String desc) {
			Context context = getActivity();
			if (context != null) {
				ToastUtil.toast(context, "获取学校信息失败");
				Intent intent = new Intent(getActivity().getApplication(),
						ChooseSchoolsUI.class);
				startActivityForResult(intent, 20);
			}
		}
	};

	/**
	 * Called on user data changes. When the cached detail already has a school, the list is reset
	 * only if the school id differs. When it has no school, the list is always reset. A reset
	 * clears update times, paging, both helpers' canteen lists and the merchants, then resolves
	 * the school again.
	 */
	@Override
	public void userdataUpdated(User user) {
		if (user.getUserDetail() != null) {
			// Loads the cached detail if none is held, so the comparison below has something to
			// compare against.
			getCurrentUserDetail();
			if (mCurrentUserDetail.getSchool() != null) {
				if (mCurrentUserDetail.getSchool().getSchoolId() != user
						.getUserDetail().getSchool().getSchoolId()) {
					mCurrentUserDetail = user.getUserDetail();
					mMostRecentUpdateTime = null;
					mLeastRecentUpdateTime = null;
					mPageUtil.reinitPageInfo();
					mMerchantSearchHelper.clearCanteenList();
					mMerchantSearchHelper.showDefaultCanteen();
					mShadowSearchHelper.clearCanteenList();
					mShadowSearchHelper.showDefaultCanteen();
					mMerchantAdapter.clearMerchantList();
					initUserSchoolInfo();
				}
			} else {
				mCurrentUserDetail = user.getUserDetail();
				mPageUtil.reinitPageInfo();
				mMerchantSearchHelper.clearCanteenList();
				mMerchantSearchHelper.showDefaultCanteen();
				mShadowSearchHelper.clearCanteenList();
				mShadowSearchHelper.showDefaultCanteen();
				mMerchantAdapter.clearMerchantList();
				initUserSchoolInfo();
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Synchronized with initRecommendedPager so that taking the permit cannot interleave with
		// a pager update that is running.
		synchronized (this) {
			mFragmentStateSignal.tryAcquire();// 当Fragment的状态被设置为已保存，这里必须acquire一次，并且不导致信号量的数值小于0
			super.onSaveInstanceState(outState);
			// The school, user detail and both update times are saved so that onCreate can restore
			// them and paging by time continues after recreation.
			if (mCurrentSchool != null) {
				outState.putSerializable("saved_school", mCurrentSchool);
			}
			if (mCurrentUserDetail != null) {
				outState.putSerializable("saved_user_detail", mCurrentUserDetail);
			}
			outState.putString("mostRecentUpdateTime", mMostRecentUpdateTime);
			outState.putString("leastRecentUpdateTime", mLeastRecentUpdateTime);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Together with onResume, this raises the permit only from 0 to 1 and never higher.
		if (mFragmentStateSignal.availablePermits() <= 0) {
			mFragmentStateSignal.release();// 当Fragment的状态从已保存切换为未保存，只对信号量release一次，保证信号量的数值最多为1
		}
		// Local broadcasts carry merchant removal and avatar updates. Connectivity changes are
		// system broadcasts and are registered on the activity; onDestroy unregisters all three.
		lbm = LocalBroadcastManager.getInstance(getActivity());
		UserDataManager.addUserDataUpdateListener(this);
		// The fragment registers itself as the global provider of canteen, day and dish period, so
		// other screens read this fragment's search state; onDestroy clears the registrations.
		CanteenProviderManager.setCanteenProvider(this);
		TodayOrTomorrowProviderManager.setTodayOrTomorrowProvider(this);
		DishPeriodProviderManager.setDishPeriodProvider(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.telvevex.android.intent.action.merchant.outofbussiness");
		lbm.registerReceiver(mMerchantReceiver, filter);
		IntentFilter avatarFileter = new IntentFilter(
				"com.telvevex.android.intent.avatar.update");
		lbm.registerReceiver(mAvatarReceiver, avatarFileter);
		getActivity().registerReceiver(networkMonitorReceiver,
				new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		// Created in onCreate on the main thread, so carousel retries and indicator tasks run on
		// the UI thread.
		mHandler = new Handler();
		mAvatarUtil = new AvatarUtil(getActivity());
		mUserService = new UserServiceImpl(getActivity());
		schoolInfoUtil = new SchoolInfoUtil(getActivity());
		schoolInfoUtil.setLoadSchoolInfoCallback(mSchoolInfoCallback);
		mShakeManager = new ShakeManager(getActivity());
		mShakeManager.setOnShakeListener(new ShakeManager.OnShakeListener() {

			@SuppressLint("NewApi")
			@Override
			public void onShake(double shakeValue) {
				// Listening stops on the first shake so that a single shake opens only one screen;
				// onResume starts it again.
				mShakeManager.stopListen();
				Activity context = getActivity();
				if (context != null
						&& (!context.isFinishing() || !context.isDestroyed())) {
					// The shake screen receives the same day, dish period and canteen currently
					// chosen in the in-list search helper.
					int todayOrTomorrow = mMerchantSearchHelper.getTodayOrTomorrow();
					Canteen currentCanteen = mMerchantSearchHelper.getCurrentCanteen();
					UiUtil.launchShakeUI(context, todayOrTomorrow,
							mMerchantSearchHelper.getCurrentDishPeriod(),
							currentCanteen);
				}
			}
		});
		XGTagManager.addXGTagCallback(mXGTagCallback);
		// Restored values take priority: initView only looks elsewhere for a school when
		// mCurrentSchool is still null.
		if (savedInstanceState != null) {
			mCurrentSchool = (SchoolInfo) savedInstanceState
					.getSerializable("saved_school");
			mCurrentUserDetail = (UserDetail) savedInstanceState
					.getSerializable("saved_user_detail");
			mMostRecentUpdateTime = savedInstanceState
					.getString("mostRecentUpdateTime");
			mLeastRecentUpdateTime = savedInstanceState
					.getString("leastRecentUpdateTime");
		}
	}

	@Override
	public void onDestroy() {
		// A carousel request still in flight is cancelled so its callback does not touch the
		// destroyed views.
		if (mLoadHomeTurnImgRequest != null) {
			mLoadHomeTurnImgRequest.cancel(true);
		}
		if (mPager != null) {
			mPager.stopAutoScroll();
		}
		// The school tag is removed before the tag callback is unregistered, so this fragment gets
		// no result for that delete.
		if (mCurrentTag != null) {
			XGPushManager.deleteTag(getActivity(), mCurrentTag);
		}
		XGTagManager.removeXGTagCallback(mXGTagCallback);
		// Any pending carousel retry is dropped so it cannot run after destroy.
		mHandler.removeCallbacks(mLoadHomeTurnImgTask);
		SemaphoreUtil.clearThreadLock();
		UserDataManager.removeUserDataUpdateListener(this);
		CanteenProviderManager.clearCanteenProvider();
		TodayOrTomorrowProviderManager.clearTodayOrTomorrowProvider();
		DishPeriodProviderManager.clearDishPeriodProvider();
		if (mLoadingLayout != null) {
			mLoadingLayout.removeLoadingCallback(mMerchantLoadingCallback);
		}
		getActivity().unregisterReceiver(networkMonitorReceiver);
		lbm.unregisterReceiver(mMerchantReceiver);
		lbm.unregisterReceiver(mAvatarReceiver);
		super.onDestroy();
	}

	@Override
	public void onPause() {
		// Auto-scroll and shake listening run only while the fragment is resumed; onResume
		// restarts both.
		mPager.stopAutoScroll();
		mShakeManager.stopListen();
		super.onPause();
	}

	@Override
	public void onResume() {
		// Returns the permit taken in onSaveInstanceState, so UI updates are allowed again from
		// here on.
		if (mFragmentStateSignal.availablePermits() <= 0) {
			mFragmentStateSignal.release();
		}
		// Applies carousel work that was held back while state was saved, either the cached list
		// or a fresh request when nothing was cached.
		if (mInitHeaderAddsPending) {
			mInitHeaderAddsPending = false;
			if (mCachedRecommendedMerchantList != null
					&& !mCachedRecommendedMerchantList.isEmpty()) {
				initRecommendedPager(mCachedRecommendedMerchantList);
				mCachedRecommendedMerchantList = null;
			} else {
				loadRecommendedMerchants();
			}
		}
		// Auto-scroll starts only when the pager already has page views.
		if (mPager.getChildCount() > 0) {
			mPager.startAutoScroll();
		}
		mShakeManager.startListen();
		super.onResume();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is inflated and set up only once per fragment instance and reused across view
		// recreation, so list state, adapters and helpers survive.
		if (mCachedView == null) {
			mCachedView = inflater.inflate(R.layout.merchantlist_layout, null);
			initView(mCachedView);
		}
		// The cached view is detached from its previous container first, because a view can have
		// only one parent.
		if (mCachedView.getParent() != null) {
			((ViewGroup) mCachedView.getParent()).removeView(mCachedView);
		}
		return mCachedView;
	}

	/**
	 * 初始化页面视图
	 */
	private void initView(View view) {
		// Tapping the title opens the school chooser with request code 20.
		mTitleBar = (CommonTitle) view.findViewById(R.id.title);
		mTitleBar.setTitleOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity().getApplication(),
						ChooseSchoolsUI.class);
				startActivityForResult(intent, 20);
			}
		});
		// The avatar icon opens the side menu; the hosting activity must implement Slideable or
		// the cast fails.
		ImageView slideIndicator = mTitleBar.getStartIcon();
		mAvatarUtil.displayUserAvatar(slideIndicator);
		slideIndicator.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((Slideable) getActivity()).slideLeft();
			}
		});

		mLayerView = (FrameLayout) view.findViewById(R.id.layerView);

		// The carousel layout is added as the first list header, so it scrolls with the merchants.
		View recommendedMerchantLayout = View.inflate(getActivity(),
				R.layout.recommended_merchant_pager, null);

		mGalleryLoadingLayout = (CompoundLoadingLayout) recommendedMerchantLayout
				.findViewById(R.id.galleryloadinglayout);
		// Reload from the carousel's own failure view sends the carousel request again.
		mGalleryLoadingLayout.addLoadingCallback(new CompoundLoadingLayout.LoadingCallback() {

			@Override
			public void onReload() {
				loadRecommendedMerchants();
			}

			@Override
			public void onLoading() {

			}

			@Override
			public void onLoadfail() {

			}

			@Override
			public void onLoadSucc() {

			}
		});

		mMerchantListView = (XListView) view.findViewById(R.id.pull_to_refresh);
		// Load-more starts disabled; the first MORE response enables it through shouldLoadMore.
		mMerchantListView.setHasMore(false);
		mMerchantListView.setXListViewListener(new XListView.IXListViewListener() {

			@Override
			public void onRefresh() {
				// Pull-to-refresh resets the carousel retry count and reloads both the carousel
				// and the merchants, the latter in REFRESH mode, which skips the paging checks in
				// loadMerchantList.
				attempts = 0;
				loadRecommendedMerchants();
				loadMerchantListImpl(RefreshMode.REFRESH);
			}

			@Override
			public void onLoadMore() {
				loadMerchantList();
			}
		});
		mMerchantListView.setHeaderDividersEnabled(false);
		mMerchantListView.setFooterDividersEnabled(false);
		mMerchantListView.addHeaderView(recommendedMerchantLayout);
		mPager = (AutoScrollViewPager) recommendedMerchantLayout
				.findViewById(R.id.gallery);
		// Page setup: 3 offscreen pages kept, a 3000 ms auto-scroll interval, a pause while
		// touched, and cycling past the last page.
		mPager.setOffscreenPageLimit(3);
		mPagerScroller = new ViewPagerScroller(getActivity());
		mPagerScroller.setViewPager(mPager);
		mPager.setInterval(3000L);
		mPager.setStopScrollWhenTouch(true);
		mPager.setCycle(true);
		mPager.setBoundaryCaching(true);
		mRecommendedAdapter = new RecommendedMerchantPagerAdapter(
				getActivity(), mPager, getChildFragmentManager());
		mPager.setAdapter(mRecommendedAdapter);

		mPageIndicator = (CirclePageIndicator) recommendedMerchantLayout
				.findViewById(R.id.indicator);
		mPageIndicator.setViewPager(mPager, 0);

		mLoadingLayout = (CompoundLoadingLayout) view
				.findViewById(R.id.loadinglayout);
		mLoadingLayout.setEmptyDrawableResource(R.drawable.no_merchant);
		mLoadingLayout.addLoadingCallback(mMerchantLoadingCallback);

		// The same search layout is inflated twice: one copy is a list header, the other floats in
		// mLayerView while the header is scrolled out of view.
		mSearchLineView = View.inflate(getActivity(),
				R.layout.merchant_search_for_dinner_layout, null);
		mSearchLineShadowView = View.inflate(getActivity(),
				R.layout.merchant_search_for_dinner_layout, null);

		mMerchantListView.addHeaderView(mSearchLineView);
		// Both helpers anchor their popups on their own search line but attach them to the cached
		// root view.
		mMerchantSearchHelper = new MerchantSearchHelper(getActivity(), this,
				mMerchantListView) {

			@Override
			protected View getPopupAnchor() {
				return mSearchLineView;
			}

			@Override
			protected View getPopupAnchorParentView() {
				return mCachedView;
			}

		};
		mShadowSearchHelper = new MerchantSearchHelper(getActivity(), this,
				mMerchantListView) {

			@Override
			protected View getPopupAnchor() {
				return mSearchLineShadowView;
			}

			@Override
			protected View getPopupAnchorParentView() {
				return mCachedView;
			}

		};
		// Selecting a canteen in one helper copies it to the other. Only dish period changes below
		// reload the list directly.
		mMerchantSearchHelper
				.setCanteenSelectedListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Canteen currentCanteen = mMerchantSearchHelper
								.getCurrentCanteen();
						mShadowSearchHelper.setCurrentCanteen(currentCanteen);
					}
				});
		mMerchantSearchHelper
				.setDishPeriodSelectedListener(new MerchantSearchHelper.DishPeriodSelectedListener() {

					@Override
					public void dishPeriodSelected(int todayOrTomorrow,
							DishPeriod period) {
						// A new day or dish period is mirrored into the shadow helper, then the
						// list is cleared, paging reset and page loading restarted.
						mShadowSearchHelper.setTodayOrTomorrow(todayOrTomorrow);
						mShadowSearchHelper.setCurrentDishPeriod(period);
						clearMerchantList();
						reinitPageInfo();
						loadMerchantList();
					}

				});
		mShadowSearchHelper
				.setCanteenSelectedListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Canteen currentCanteen = mShadowSearchHelper
								.getCurrentCanteen();
						mMerchantSearchHelper.setCurrentCanteen(currentCanteen);
					}
				});
		mShadowSearchHelper
				.setDishPeriodSelectedListener(new MerchantSearchHelper.DishPeriodSelectedListener() {

					@Override
					public void dishPeriodSelected(int todayOrTomorrow,
							DishPeriod period) {
						mMerchantSearchHelper.setTodayOrTomorrow(todayOrTomorrow);
						mMerchantSearchHelper.setCurrentDishPeriod(period);
						// The shadow path also clears the update times before the list is cleared.
						clearUpdateTime();
						clearMerchantList();
						reinitPageInfo();
						loadMerchantList();
					}

				});

		mMerchantListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The floating copy is hidden while the in-list search line is still below the top
				// and among the first two positions, and shown otherwise, so exactly one search
				// line stays visible.
				if (mSearchLineView.getTop() > 0
						&& mSearchLineView.getPaddingTop() > 0
						&& mMerchantListView.getFirstVisiblePosition() <= 1) {
					mSearchLineShadowView.setVisibility(View.GONE);
				} else {
					mSearchLineShadowView.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				if (mSearchLineView.getTop() > 0 && firstVisibleItem <= 1) {
					mSearchLineShadowView.setVisibility(View.GONE);
				} else {
					mSearchLineShadowView.setVisibility(View.VISIBLE);
				}
			}
		});
		// Both search lines get their views wired and the default canteen entry added before any
		// canteen list arrives.
		mMerchantSearchHelper.configureSearchView(mSearchLineView);
		mShadowSearchHelper.configureSearchView(mSearchLineShadowView);
		mMerchantSearchHelper.addDefaultCanteen();
		mShadowSearchHelper.addDefaultCanteen();

		mMerchantListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Tapping the empty list retries the merchant load, but only once a school
						// is known, since the request needs its id.
						if (mMerchantAdapter.isEmpty()) {
							if (mCurrentSchool != null) {
								loadMerchantList();
							}
						} else {
							int headerViewCount = mMerchantListView
									.getHeaderViewsCount();
							// Header rows are skipped and list positions are mapped to adapter
							// positions: with 3 headers, positions 0 to 2 return, and position 3
							// maps to adapter item 0.
							if (position + 1 <= headerViewCount) {
								return;
							}
							int viewType = mMerchantAdapter
									.getItemViewType(position - headerViewCount);
							// Pinned rows, such as section views, open nothing; other rows open
							// the merchant's dish list with the current dish period and day.
							if (!mMerchantAdapter.isItemViewTypePinned(viewType)) {
								Merchant merchant = mMerchantAdapter
										.getItem(position - headerViewCount);
								UiUtil.launchMerchantDishListUI(getActivity(),
										merchant,
										mMerchantSearchHelper.getCurrentDishPeriod(),
										mMerchantSearchHelper.getTodayOrTomorrow());
							}
						}
					}
				});

		// The adapter's section view reuses the in-list helper's search wiring, so the helpers
		// must exist before this point.
		mMerchantAdapter = new MerchantListAdapter(getActivity(),
				mDisplayImageOptions) {

			@Override
			protected void configureSectionView(View sectionView) {
				mMerchantSearchHelper.configureSearchView(sectionView);
			}

			@Override
			protected void onReloadMerchants() {
				loadMerchantList();
			}
		};
		mMerchantListView.setAdapter(mMerchantAdapter);
		// Must run after mLayerView and mSearchLineShadowView exist; the shadow view starts
		// hidden.
		createAndConfigSearchShadowView();

		mSchoolListAdapter = new SimpleSchoolListAdapter(getActivity());

		// School lookup order: the restored state, then the user detail, then the global provider.
		// A school found in the user detail is also published globally.
		if (mCurrentSchool == null) {
			mCurrentSchool = getCurrentUserDetail().getSchool();
			if (mCurrentSchool != null) {
				SchoolProviderManager.setCurrentSchool(mCurrentSchool);
			}
		}
		if (mCurrentSchool == null) {
			mCurrentSchool = SchoolProviderManager.getCurrentSchool();
		}

		// With no school, the lookup is started and the carousel call only sets the pending flag,
		// because loadRecommendedMerchants returns early; schoolLoaded then sends it.
		if (mCurrentSchool == null) {
			initUserSchoolInfo();
			loadRecommendedMerchants();
		} else {
			mTitleBar.setTitle(mCurrentSchool.getSchoolName());
			mMerchantSearchHelper.setCurrentCanteen(MerchantSearchHelper.ALL_CANTEEN);
			// A school is known here, so the carousel request is sent; each call cancels the
			// previous in-flight request, so the last one sent is the one whose callback runs.
			if (mInitHeaderAddsPending) {
				mInitHeaderAddsPending = false;
				loadRecommendedMerchants();
			}
			loadCanteenList();
			loadMerchantList();
			loadRecommendedMerchants();
			XGPushManager.setTag(getActivity(),
					mCurrentTag = mCurrentSchool.getSchoolName());
		}

		// Starts the service that saves the user's school for the active user id.
		Intent intent = new Intent();
		intent.setClass(getActivity(), SaveUserSchoolService.class);
		intent.setAction("com.telvevex.android.intent.action.school.save");
		intent.putExtra("userId", mUserService.loadActiveUser().getUserId());
		getActivity().startService(intent);

		// The bundled images fill the carousel until the server list arrives. This call also takes
		// and returns the fragment-state permit.
		initRecommendedPager(getDefaultHomeTurnImgs());
	}

	/**
	 * Three bundled asset images, used as carousel pages until the server list replaces them.
	 */
	private List<HomeTurnImg> getDefaultHomeTurnImgs() {
		List<HomeTurnImg> defaultHomeTurnImages = new ArrayList<HomeTurnImg>(3);
		HomeTurnImg img1 = new HomeTurnImg();
		img1.setImgUrl("file:///android:asset/carousel/carousel01.jpg");
		defaultHomeTurnImages.add(img1);

		HomeTurnImg img2 = new HomeTurnImg();
		img2.setImgUrl("file:///android:asset/carousel/carousel02.jpg");
		defaultHomeTurnImages.add(img2);

		HomeTurnImg img3 = new HomeTurnImg();
		img3.setImgUrl("file:///android:asset/carousel/carousel03.jpg");
		defaultHomeTurnImages.add(img3);

		return defaultHomeTurnImages;
	}

	/**
	 * 创建阴影视图，显示在searchView顶部
	 * 
	 */
	private void createAndConfigSearchShadowView() {
		// Full width and content height in the overlay layer, hidden until scrolling shows it.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		mSearchLineShadowView.setLayoutParams(lp);
		mSearchLineShadowView.setVisibility(View.GONE);

		mLayerView.addView(mSearchLineShadowView);
	}

	/**
	 * 判断当前查询条件下的订餐信息是否应该继续加载
	 * 
	 * @return true 应该继续加载|false 不应该继续加载
	 */
	private boolean shouldLoadMore() {
		// Load-more stays enabled while a positive total exists and the current page has not
		// passed it: total 3 with current page 2 gives true, total 3 with current page 4 gives
		// false, and total 0 always gives false.
		boolean shouldLoadMore = mPageUtil.getCurrentTotalPages() > 0
				&& mPageUtil.getCurrentTotalPages() >= mPageUtil
						.getCurrentPage();
		return shouldLoadMore;
	}

	private void initRecommendedPager(List<HomeTurnImg> recommendedMerchantList) {
		// Without a permit the list is cached for onResume. With one, the pager gets a new adapter
		// holding this list, returns to page 0, restarts auto-scroll and marks the carousel as
		// loaded, and then the permit is returned.
		synchronized (this) {
			// 这里尝试acquire一次，如果失败说明Fragment目前不能对UI操作，应保存数据；否则Fragment可以对UI进行操作
			if (!mFragmentStateSignal.tryAcquire()) {
				// While state is saved, lists are cached until onResume releases a permit and
				// applies the cached list.
				mInitHeaderAddsPending = true;
				// Only the latest list is kept; a later call while state is saved replaces an
				// earlier cached one.
				mCachedRecommendedMerchantList = recommendedMerchantList;
				Log.d("MerchantListUI", "Fragment state is saved");
			} else {
				mPager.stopAutoScroll();
				// A new adapter is created for each list rather than updating the old one, so no
				// pages from the previous list remain.
				mRecommendedAdapter = new RecommendedMerchantPagerAdapter(
						getActivity(), mPager, getChildFragmentManager());
				mPager.setAdapter(mRecommendedAdapter);
				mRecommendedAdapter
						.setRecommendedMerchants(recommendedMerchantList);
				mPager.setCurrentItem(0, true);
				mPager.startAutoScroll();
				mGalleryLoadingLayout
						.updateStatus(CompoundLoadingLayout.LoadingStatus.LOAD_SUCCESSFUL);
				mFragmentStateSignal.release();
			}
		}
	}

	/**
	 * 加载轮播条
	 */
	private void loadRecommendedMerchants() {
		// Any earlier carousel request is cancelled first, even when this call then returns
		// without sending, so at most one request is live.
		if (mLoadHomeTurnImgRequest != null) {
			mLoadHomeTurnImgRequest.cancel(true);
		}
		LoadHomeTurnImgRequest request = new LoadHomeTurnImgRequest();
		// Without any school the request cannot be scoped, so the load is deferred through the
		// pending flag.
		if (mCurrentSchool == null
				&& SchoolProviderManager.getCurrentSchool() == null) {
			mInitHeaderAddsPending = true;
			return;
		} else {
			if (mCurrentSchool != null) {
				request.setSchoolId(mCurrentSchool.getSchoolId());
			} else if (SchoolProviderManager.getCurrentSchool() != null) {
				request.setSchoolId(SchoolProviderManager.getCurrentSchool().getSchoolId());
			}
		}
		AbstractAsyncRequest<?, ?, HomeTurnImg> requestHandle = new AbstractAsyncRequest<>(
				getActivity(), request);
		// The handle is stored before sending so the callbacks, onDestroy and the next call can
		// clear or cancel it.
		mLoadHomeTurnImgRequest = requestHandle;
		requestHandle.setParseType(AbstractAsyncRequest.ParseType.COLLECTION);
		requestHandle.setHttpRequestCallback(mLoadHomeTurnImgCallback);
		request.setRequestHandle(requestHandle);
		// The carousel always requests the first page of 10 images for the school.
		request.setPageSize(10);
		request.setCurrentPage(1);
		request.sendRequest();
	}

	/**
	 * 执行对应订餐信息完成工作
	 * 
	 * @param mode 刷新模式
	 */
	private void loadMerchantsComplete(RefreshMode mode) {
		// Only REFRESH and MORE have an indicator to close; other modes do nothing.
		switch (mode) {
		case REFRESH:
			mHandler.postDelayed(mRefreshCompleteTask, 1500L);
			break;
		case MORE:
			mHandler.postDelayed(mLoadMoreCompleteTask, 1500L);
			break;
		default:
			break;
		}
	}

	/**
	 * 加载商户信息完成时隐藏提示信息
	 */
	private void hideLoadingTip() {
		// Marks the whole-page loading layout as done and calls the adapter's notifyError; both
		// run on success and on failure.
		mLoadingLayout.updateStatus(CompoundLoadingLayout.LoadingStatus.LOAD_SUCCESSFUL);
		mMerchantAdapter.notifyError();
	}

	/**
	 * 加载商户信息开始时显示提示信息
	 */
	private void showLoading() {
		// The full-page loading state is shown only when the list is empty; otherwise only the
		// adapter is told that a load is running.
		if (mMerchantAdapter.getCount() <= 0) {
			mLoadingLayout.updateStatus(CompoundLoadingLayout.LoadingStatus.LOADING);
		}
		mMerchantAdapter.notifyLoading();
	}

	/**
	 * @see MerchantSearchHelper.MerchantLoadingAware#reinitPageInfo
	 */
	@Override
	public void reinitPageInfo() {
		mPageUtil.reinitPageInfo();
	}

	/**
	 * @see MerchantSearchHelper.MerchantLoadingAware#loadMerchantList
	 */
	@Override
	public void loadMerchantList() {
		// Calls from the helpers, the reload views and load-more all use MORE mode, so they go
		// through the paging checks below.
		loadMerchantList(RefreshMode.MORE);
	}

	/**
	 * 加载商户信息接口
	 * 
	 * @param mode 刷新模式
	 */
	private void loadMerchantList(RefreshMode mode) {
		if (RefreshMode.MORE == mode) {
			// A total page count of zero or less means nothing more to load: indicators close and
			// no request is sent. A current page beyond the total also shows the end-of-list
			// toast.
			if (mPageUtil.getCurrentTotalPages() <= 0) {
				// 已经没有更多可以显示的数据了
				hideLoadingTip();
				loadMerchantsComplete(mode);
				return;
			} else if (mPageUtil.getCurrentTotalPages() < mPageUtil
					.getCurrentPage()) {
				ToastUtil.toast(getActivity(),
						getString(R.string.already_to_end_page));
				hideLoadingTip();
				loadMerchantsComplete(mode);
				return;
			}
		}
		loadMerchantListImpl(mode);
	}

	/**
	 * 更新订餐信息时间状态
	 */
	private void updateLoadTime() {
		// The adapter's newest and oldest update times are sent with the next request; clearing
		// the list clears them.
		mMostRecentUpdateTime = mMerchantAdapter.getMostRecentUpdateTime();
		mLeastRecentUpdateTime = mMerchantAdapter.getLeastRecentUpdateTime();
	}

	/**
	 * 加载商户信息实现
	 * 
	 * @param mode 刷新模式
	 */
	private void loadMerchantListImpl(final RefreshMode mode) {
		// When the shared lock cannot be taken, another merchant load is in progress, so this call
		// only schedules closing of the indicator. Every callback below releases the lock.
		if (!SemaphoreUtil.tryThreadLock()) {
			loadMerchantsComplete(mode);
			return;
		}
		showLoading();
		LoadMerchantListRequest request = new LoadMerchantListRequest();
		request.setMostRecentTime(mMostRecentUpdateTime);
		request.setLeastRecentTime(mLeastRecentUpdateTime);
		request.setRefreshMode(mode);
		// Requires a school; callers only reach here after mCurrentSchool is set. A null canteen
		// is sent as id 0.
		request.setSchoolId(mCurrentSchool.getSchoolId());
		Canteen canteen = mMerchantSearchHelper.getCurrentCanteen();
		request.setCanteenId(canteen != null ? canteen.getCanteenId() : 0);
		DishPeriod period = mMerchantSearchHelper.getCurrentDishPeriod();
		request.setDishPeriod(period);
		request.setTodayOrTomorrow(mMerchantSearchHelper.getTodayOrTomorrow());
		AbstractAsyncRequest<?, ?, Merchant> requestHandle = new AbstractAsyncRequest<>(
				getActivity(), request);
		requestHandle
				.setHttpRequestCallback(new HttpRequestCallbackAdapter<Merchant>() {

					@Override
					public void notifyObjectList(int page, int pageSize,
							int totalPages, List<Merchant> merchants) {
						notifyObjectList(0, page, pageSize, totalPages,
								merchants);
					}

					@Override
					public void notifyObjectList(int code, int page,
							int pageSize, int totalPages,
							List<Merchant> merchants) {
						// Only MORE responses update paging and the load-more switch; REFRESH
						// responses are added to the list without changing the page state.
						if (RefreshMode.MORE == mode) {
							mPageUtil.updatePageInfo(page, pageSize, totalPages);
							mMerchantListView.setHasMore(shouldLoadMore());
						}
						mMerchantAdapter.addMerchantList(merchants);
						SemaphoreUtil.releaseIfNecessaryForThreadLock();
						loadMerchantsComplete(mode);
						hideLoadingTip();
						// An empty result is announced only when the fragment is resumed and the
						// list is still empty, so background or follow-up loads stay silent.
						if (merchants == null || merchants.isEmpty()) {
							// 这里只需要在界面处于可见时，当数据为空时才报错，否则数据空不作强制提示
							if (isResumed() && mMerchantAdapter.getCount() <= 0) {
								ToastUtil.toast(getActivity(), "没有找到符合条件的商家");
							}
							mMerchantAdapter.notifyError();
						}
						// Update times are taken from the adapter after adding, so they also
						// reflect the new rows.
						updateLoadTime();
					}

					@Override
					public void notifyError(int code, String desc) {
						// 这里只需要在界面处于可见时报错，否则不做强制提示
						if (isResumed() && mMerchantAdapter.getCount() <= 0) {
							ToastUtil.toast(getActivity(),
									desc == null ? "获取商户失败" : desc);
						}
						SemaphoreUtil.releaseIfNecessaryForThreadLock();
						loadMerchantsComplete(mode);
						hideLoadingTip();
						mMerchantAdapter.notifyError();
					}

					@Override
					public void notifyTimeout() {
						// 这里只需要在界面处于可见时报错，否则不做强制提示
						if (isResumed()
								&& mMerchantAdapter.getCount() <= 0) {
							ToastUtil.toast(getActivity(), "获取商户超时");
						}
						SemaphoreUtil.releaseIfNecessaryForThreadLock();
						loadMerchantsComplete(mode);
						hideLoadingTip();
						mMerchantAdapter.notifyError();
					}

				});
		request.setRequestHandle(requestHandle);
		// Merchant pages hold 10 rows, matching the page size assumed in adjustPageInfo.
		request.setPageSize(10);
		if (RefreshMode.MORE == mode) {
			request.setCurrentPage(1);
		} else {
			request.setCurrentPage(1);
		}
		requestHandle.setParseType(AbstractAsyncRequest.ParseType.COLLECTION);
		request.sendRequest();
	}

	/**
	 * @see CanteenProvider#loadCanteenList
	 */
	@Override
	public void loadCanteenList() {
		// Loads up to 100 canteens of the current school in one page, which needs mCurrentSchool
		// to be set.
		LoadCanteenListRequest request = new LoadCanteenListRequest();
		AbstractAsyncRequest<?, ?, Canteen> requestHandle = new AbstractAsyncRequest<>(
				getActivity(), request);
		requestHandle
				.setHttpRequestCallback(new HttpRequestCallbackAdapter<Canteen>() {

					@Override
					public void notifyObjectList(int page, int pageSize,
							int totalPages, List<Canteen> canteens) {
						notifyObjectList(0, page, pageSize, totalPages,
								canteens);
					}

					@Override
					public void notifyObjectList(int code, int page,
							int pageSize, int totalPages,
							List<Canteen> canteens) {
						// Both helpers get the same canteen list, then paging is reset and the
						// merchant list is loaded.
						mMerchantSearchHelper.setCanteenList(canteens);
						mShadowSearchHelper.setCanteenList(canteens);
						mPageUtil.reinitPageInfo();
						loadMerchantList();
					}

					@Override
					public void notifyError(int code, String desc) {
						// Failures only toast when resumed; the helpers keep their existing
						// canteen entries.
						if (isResumed()) {
							ToastUtil.toast(getActivity(), "获取食堂列表失败");
						}
					}

					@Override
					public void notifyTimeout() {
						if (isResumed()) {
							ToastUtil.toast(getActivity(), "获取食堂列表超时");
						}
					}
				});
		request.setRequestHandle(requestHandle);
		requestHandle.setParseType(AbstractAsyncRequest.ParseType.COLLECTION);
		request.setPageSize(100);
		request.setCurrentPage(1);
		request.setSchoolId(mCurrentSchool.getSchoolId());
		request.sendRequest();
	}

	/**
	 * Loads the active user's detail lazily, once, and caches it; userdataUpdated replaces the
	 * cache when the school changes.
	 */
	private UserDetail getCurrentUserDetail() {
		if (mCurrentUserDetail == null) {
			mCurrentUserDetail = mUserService.loadActiveUserDetail();
		}
		return mCurrentUserDetail;
	}

	private void initUserSchoolInfo() {
		schoolInfoUtil.loadUserSchoolInfo();
	}

	private void loadLocalSchoolList() {
		List<SchoolInfo> localSchoolList = schoolInfoUtil.loadLocalSchoolList();
		if (localSchoolList != null && !localSchoolList.isEmpty()) {
			mSchoolListAdapter.addAll(localSchoolList);
		}
	}

	@Override
	public void clearMerchantList() {
		mMostRecentUpdateTime = null;
		mLeastRecentUpdateTime = null;
		mMerchantAdapter.clearMerchantList();
	}

	@Override
	public Canteen currentCanteen() {
		return mMerchantSearchHelper.getCurrentCanteen();
	}

	@Override
	public int todayOrTomorrow() {
		return mMerchantSearchHelper.getTodayOrTomorrow();
	}

	@Override
	public DishPeriod currentDishPeriod() {
		return mMerchantSearchHelper.getCurrentDishPeriod();
	}

	@Override
	public void clearUpdateTime() {
		mMostRecentUpdateTime = null;
		mLeastRecentUpdateTime = null;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Handles the chooser result, request 20 with result 21. Choosing the same school returns
		// early. A new school moves the push tag, updates the title and the global school, reloads
		// the carousel, resets paging, times, merchants and canteens, loads canteens and
		// merchants, and saves the choice through the service.
		if (requestCode == 20 && resultCode == 21) {
			SchoolInfo schoolInfo = (SchoolInfo) data.getSerializableExtra("schoolInfo");
			if (mCurrentSchool != null && mCurrentSchool.equals(schoolInfo)) {
				return;
			}
			if (mCurrentSchool != null) {
				// The old school's tag is deleted by name before the new one is set; mCurrentTag
				// switches in the same step.
				XGPushManager.deleteTag(getActivity(), mCurrentSchool.getSchoolName());
			}
			XGPushManager.setTag(getActivity(),
					mCurrentTag = schoolInfo.getSchoolName());
			mTitleBar.setTitle(schoolInfo.getSchoolName());
			mCurrentSchool = schoolInfo;
			SchoolProviderManager.setCurrentSchool(schoolInfo);
			loadRecommendedMerchants();
			mPageUtil.reinitPageInfo();
			mMostRecentUpdateTime = null;
			mLeastRecentUpdateTime = null;
			mMerchantAdapter.clearMerchantList();
			mMerchantSearchHelper.clearCanteenList();
			mShadowSearchHelper.clearCanteenList();
			mMerchantSearchHelper.showDefaultCanteen();
			mShadowSearchHelper.showDefaultCanteen();
			loadCanteenList();
			loadMerchantList();
			Intent intent = new Intent();
			intent.setClass(getActivity(), SaveUserSchoolService.class);
			intent.setAction("com.telvevex.android.intent.action.school.save");
			intent.putExtra("userId",
					mUserService.loadActiveUser().getUserId());
			getActivity().startService(intent);
		} else if (mCurrentSchool == null) {
			Intent intent = new Intent(getActivity().getApplication(),
					ChooseSchoolsUI.class);
			startActivityForResult(intent, 20);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
