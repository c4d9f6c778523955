/*
 * Shows one merchant's dishes for one meal period in a pull-to-refresh list, with a cart bar at
 * the bottom and a popup that lists the cart's contents. onCreate gets the merchant from saved
 * state or from a CommonThreadPool transfer key, then fills the period-to-business-time map,
 * builds the views and the popup, and starts the first paged load. Each load goes through
 * loadDishList, which takes a SemaphoreUtil lock and reads PageUtil paging state; every callback
 * releases the lock and schedules the list indicators to stop. Both adapters share mShoppingCart,
 * and each change calls shopingCarChange to update the bar and the popup together.
 */
package com.telvevex.supercanteen.module.merchant.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.common.RefreshMode;
import com.telvevex.supercanteen.common.http.AbstractAsyncRequest;
import com.telvevex.supercanteen.common.http.AbstractAsyncRequest.ParseType;
import com.telvevex.supercanteen.common.http.HttpRequestCallbackAdapter;
import com.telvevex.supercanteen.common.ui.BaseActivity;
import com.telvevex.supercanteen.common.utils.CommonThreadPool;
import com.telvevex.supercanteen.common.utils.PageUtil;
import com.telvevex.supercanteen.common.utils.PreferencesWrapper;
import com.telvevex.supercanteen.common.utils.SemaphoreUtil;
import com.telvevex.supercanteen.common.utils.ToastUtil;
import com.telvevex.supercanteen.common.utils.UriUtil;
import com.telvevex.supercanteen.module.dish.domain.Dish;
import com.telvevex.supercanteen.module.merchant.adapter.MerchantDishListAdapter;
import com.telvevex.supercanteen.module.merchant.domain.BussinessTimeSetting;
import com.telvevex.supercanteen.module.merchant.domain.LoadDishListRequest;
import com.telvevex.supercanteen.module.merchant.domain.Merchant;
import com.telvevex.supercanteen.module.order.domain.DishPeriod;
import com.telvevex.supercanteen.module.order.domain.ShoppingCart;
import com.telvevex.supercanteen.module.order.ui.PayMainUI;
import com.telvevex.supercanteen.widget.BeatBall;
import com.telvevex.supercanteen.widget.CommonTitle;
import com.telvevex.supercanteen.widget.CompoundLoadingLayout;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.telvevex.supercanteen.widget.listview.XListView;
import com.telvevex.supercanteen.widget.listview.XListView.IXListViewListener;

import java.util.EnumMap;
import java.util.List;

/**
 * Each instance serves one merchant, one period and one cart for its whole lifetime; checkout and
 * dish detail are opened with request code 0 and answered in onActivityResult.
 */
public class MerchantDishListUI extends BaseActivity {
	private CommonTitle mTitleBar;
	private XListView mDishListView;
	private CompoundLoadingLayout mLoadingLayout;
	private Activity mActivity;
	private String mMostRecentUpdateTime;
	private String mLeastRecentUpdateTime;
	private Handler mHandler;
	private Merchant mMerchant;
	private DishPeriod mPeriod;
	private MerchantDishListAdapter mDishListAdapter;
	/**
	 * Read from the intent with a default of 0 and passed unchanged to PayMainUI.
	 */
	private int mTodayOrTomorrow;
	private LocalBroadcastManager lbm;
	private boolean mDropDownAndBottomListenerInitialized;
	/**
	 * Only the broadcast receiver sets this; once true, jumpPayActivity refuses checkout for the
	 * rest of the activity's life.
	 */
	private boolean mOutOfBussiness;
	private Animation animation;
	private TextView mTotalPrices;
	private Button mChosen;
	private TextView mCount;
	private ShoppingCart<Dish> mShoppingCart;
	private BeatBall beatBall;
	private LinearLayout showWindow;
	private PopupWindow mWindow;
	private ShoppingCartAdapter shoppingCartAdapter;
	private TextView windowTotalPrices;
	/**
	 * Screen height, saved in initPopupWindow and used to shift the popup ball's start point by
	 * the popup's top edge.
	 */
	private int heightPixels;
	private TextView windowCount;
	private BeatBall window_beatBall;

	/**
	 * Decides whether popup rows show their add button; nothing here sets it to false.
	 */
	private boolean mShowAddOrMinusFrame = true;

	/**
	 * Holds the current page and total pages; only MORE responses update it, and loadDishList and
	 * shouldLoadMore read it.
	 */
	private PageUtil mPageUtil = new PageUtil();

	/**
	 * After initBussinessTimeSetting runs, this map has an entry for each of BREAKFIRST, LUNCH and
	 * SUPPER.
	 */
	private EnumMap<DishPeriod, BussinessTimeSetting> mDishBusinessTimeSettingMapping = new EnumMap<DishPeriod, BussinessTimeSetting>(
			DishPeriod.class);

	/**
	 * Falls back to the default dish icon for an empty URI and caches in memory and on disk; both
	 * adapters use these options.
	 */
	private DisplayImageOptions mDisplayImageOptions = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(R.drawable.default_dish_icon)
			.cacheInMemory(true).cacheOnDisc(true).build();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The receiver is registered first, so an out-of-business broadcast is caught from
		// creation on; onDestroy unregisters it.
		lbm = LocalBroadcastManager.getInstance(this);
		mHandler = new Handler();
		// One cart per activity; the dish list adapter, the popup adapter, the detail screen and
		// the pay screen are all handed this object.
		mShoppingCart = new ShoppingCart<Dish>(MerchantDishListUI.this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.telvevex.android.intent.action.merchant.outofbussiness");
		lbm.registerReceiver(mMerchantReceiver, filter);

		// On recreation the merchant comes from the bundle written by onSaveInstanceState; on a
		// first start it is fetched from CommonThreadPool by the key in the intent.
		if (savedInstanceState != null) {
			mMerchant = (Merchant) savedInstanceState
					.getSerializable("saved_merchant");
		} else {
			mMerchant = (Merchant) CommonThreadPool
					.getTransferedObject(
							getIntent().getStringExtra(
									"merchant_transfer_key"),
							10000L);
		}

		// Period and day are not saved in the bundle, because getIntent returns the launching
		// intent again after recreation.
		mPeriod = (DishPeriod) getIntent().getSerializableExtra("dishperiod");
		mTodayOrTomorrow = getIntent().getIntExtra(
				"today_or_tomorrow", 0);

		// Order matters: the map and initView need mMerchant, and initPopupWindow creates
		// windowTotalPrices and windowCount, which shopingCarChange writes from onResume.
		setContentView(R.layout.merchant_dishlist_layout);
		initBussinessTimeSetting();
		initView();
		initPopupWindow();
	}

	@Override
	protected void onDestroy() {
		// Clears the lock that loadDishList takes and empties the cart before the loading callback
		// and the receiver are detached.
		SemaphoreUtil.clearThreadLock();
		mShoppingCart.dropItems();
		mLoadingLayout.removeLoadingCallback(mLoadingCallback);
		lbm.unregisterReceiver(mMerchantReceiver);
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mMerchant != null) {
			outState.putSerializable("saved_merchant", mMerchant);
		}
	}

	/**
	 * Copies the merchant's settings into the map, skipping any setting with a null period; a
	 * later setting for the same period replaces an earlier one. Each of the three periods still
	 * missing then gets a setting built from that period's default start and end times. For
	 * example, a merchant with only a LUNCH setting ends up with its own LUNCH plus default
	 * BREAKFIRST and SUPPER entries.
	 */
	private void initBussinessTimeSetting() {
		List<BussinessTimeSetting> bussinessTimeSettings = mMerchant
				.getBussinessTimeSetting();
		if (bussinessTimeSettings != null) {
			for (BussinessTimeSetting setting : bussinessTimeSettings) {
				if (setting.getPeriod() != null) {
					mDishBusinessTimeSettingMapping
							.put(setting.getPeriod(), setting);
				}
			}
		}

		BussinessTimeSetting breakfirstSetting = mDishBusinessTimeSettingMapping
				.get(DishPeriod.BREAKFIRST);
		if (breakfirstSetting == null) {
			breakfirstSetting = new BussinessTimeSetting();
			breakfirstSetting.setPeriod(DishPeriod.BREAKFIRST);
			breakfirstSetting.setMerchantId(mMerchant.getMerchantId());
			breakfirstSetting.setStartTime(DishPeriod.BREAKFIRST
					.getDefaultStartTime());
			breakfirstSetting.setEndTime(DishPeriod.BREAKFIRST
					.getDefaultEndTime());
			mDishBusinessTimeSettingMapping.put(DishPeriod.BREAKFIRST,
					breakfirstSetting);
		}

		BussinessTimeSetting lunchSetting = mDishBusinessTimeSettingMapping
				.get(DishPeriod.LUNCH);
		if (lunchSetting == null) {
			lunchSetting = new BussinessTimeSetting();
			lunchSetting.setPeriod(DishPeriod.LUNCH);
			lunchSetting.setMerchantId(mMerchant.getMerchantId());
			lunchSetting.setStartTime(DishPeriod.LUNCH.getDefaultStartTime());
			lunchSetting.setEndTime(DishPeriod.LUNCH.getDefaultEndTime());
			mDishBusinessTimeSettingMapping.put(DishPeriod.LUNCH, lunchSetting);
		}

		BussinessTimeSetting supperSetting = mDishBusinessTimeSettingMapping
				.get(DishPeriod.SUPPER);
		if (supperSetting == null) {
			supperSetting = new BussinessTimeSetting();
			supperSetting.setPeriod(DishPeriod.SUPPER);
			supperSetting.setMerchantId(mMerchant.getMerchantId());
			supperSetting.setStartTime(DishPeriod.SUPPER.getDefaultStartTime());
			supperSetting.setEndTime(DishPeriod.SUPPER.getDefaultEndTime());
			mDishBusinessTimeSettingMapping.put(DishPeriod.SUPPER, supperSetting);
		}
	}

	/**
	 * Binds the views, wires the click paths, builds the dish adapter with its cart callbacks,
	 * then starts the first load in MORE mode so the response fills mPageUtil.
	 */
	private void initView() {
		mTitleBar = (CommonTitle) findViewById(R.id.title);
		mDishListView = (XListView) findViewById(R.id.pull_to_refresh);
		showWindow = (LinearLayout) findViewById(R.id.showWindow);
		mTotalPrices = (TextView) findViewById(R.id.totalPrices);
		mCount = (TextView) findViewById(R.id.number);
		mChosen = (Button) findViewById(R.id.chosen);
		beatBall = (BeatBall) findViewById(R.id.beatBall);
		// 将beatBall所在surface置于顶层
		beatBall.setZOrderOnTop(true);
		beatBall.getHolder().setFormat(PixelFormat.TRANSLUCENT);
		// The bar button and the title's end icon both lead to the same checkout checks.
		mChosen.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				jumpPayActivity();
			}

		});

		// Tapping the cart bar opens the popup dimmed over the list.
		showWindow.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showWindow(v);
			}

		});

		mLoadingLayout = (CompoundLoadingLayout) findViewById(R.id.loadinglayout);

		mActivity = this;

		mTitleBar.setEndIconOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				jumpPayActivity();
			}

		});

		mTitleBar.setTitle(mMerchant.getMerchantName());

		// Increment and decrement refresh the totals; a tap on add or minus launches the bar's
		// ball from the tapped view's center in window coordinates.
		mDishListAdapter = new MerchantDishListAdapter(
				MerchantDishListUI.this, R.layout.merchant_dishlist_item_layout,
				mDisplayImageOptions, mShoppingCart) {

			@Override
			protected void onDishIncremented(Dish dish) {
				Log.i("-----onDishIncremented", dish.toString());
				shopingCarChange();
				mShoppingCart.getTotalItemCount();
			}

			@Override
			protected void onDishDecremented(Dish dish) {
				Log.i("-----onDishDecremented", dish.toString());
				shopingCarChange();
				mShoppingCart.getTotalItemCount();
			}

			@Override
			protected void onDishDroped(Dish dish) {
				Log.i("-----onDishDroped", dish.toString());
			}

			@Override
			protected void onAddOrMinusOnClick(View v) {
				Log.i("-----onAddOrMinusOnClick", v.toString());
				// For example, a 60x60 button at window position (900, 1200) starts the ball at
				// (930, 1230).
				int[] location = new int[2];
				v.getLocationInWindow(location);
				beatBall.startRun(location[0] + v.getWidth() / 2, location[1]
						+ v.getHeight() / 2);
			}

		};

		mDishListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// XListView positions count its header rows, so they are subtracted to get the
				// adapter index; a tap on a header clamps to 0 and opens the first dish.
				int takeIndex = position
						- mDishListView.getHeaderViewsCount();
				if (takeIndex < 0) {
					takeIndex = 0;
				}

				Dish dish = (Dish) mDishListAdapter.getItem(takeIndex);

				Intent i = new Intent();
				i.setClass(getApplicationContext(), DishDetailUI.class);

				// The dish and the cart go through CommonThreadPool transfer keys, the same way
				// this screen receives its merchant.
				i.putExtra("detail_dish",
						CommonThreadPool.asyncTransferObject(dish));

				i.putExtra("detail_shoppingcart",
						CommonThreadPool.asyncTransferObject(mShoppingCart));

				startActivityForResult(i, 0);
			}
		});

		// The footer stays off until a MORE response reports more pages through shouldLoadMore.
		mDishListView.setHasMore(false);
		// The listener is installed before the adapter is set, and the flag inside keeps it to one
		// install.
		initDropDownAndBottomListener();
		mDishListView.setAdapter(mDishListAdapter);

		mLoadingLayout.addLoadingCallback(mLoadingCallback);

		// The first load uses MORE rather than REFRESH because only MORE responses record page
		// counts.
		loadDishList(RefreshMode.MORE);

		animation = AnimationUtils.loadAnimation(getApplication(),
				R.anim.change_data_animation);
	}

	/**
	 * True when total pages are known and the current page has not passed them; for example, 3
	 * total pages with current page 2 gives true, and current page 4 gives false.
	 */
	private boolean shouldLoadMore() {
		return mPageUtil.getCurrentTotalPages() > 0
				&& mPageUtil.getCurrentTotalPages() >= mPageUtil
						.getCurrentPage();
	}

	private void initDropDownAndBottomListener() {
		if (!mDropDownAndBottomListenerInitialized) {
			mDropDownAndBottomListenerInitialized = true;
			mDishListView.setXListViewListener(new IXListViewListener() {

				@Override
				public void onRefresh() {
					loadDishList(RefreshMode.REFRESH);
				}

				@Override
				public void onLoadMore() {
					loadDishList(RefreshMode.MORE);
				}
			});
		}
	}

	/**
	 * An empty list is shown as a failure, which gives the user the reload path in
	 * mLoadingCallback.onReload; any loaded dish shows success.
	 */
	private void hideLoadingTip() {
		if (mDishListAdapter.getCount() > 0) {
			mLoadingLayout
					.updateStatus(CompoundLoadingLayout.LoadingStatus.LOAD_SUCCESSFUL);
		} else {
			mLoadingLayout
					.updateStatus(CompoundLoadingLayout.LoadingStatus.LOAD_FAIL);
		}
	}

	/**
	 * The full-screen loading state appears only while the list is empty; otherwise the list's own
	 * header or footer shows progress.
	 */
	private void showLoading() {
		if (mDishListAdapter.getCount() <= 0) {
			mLoadingLayout
					.updateStatus(CompoundLoadingLayout.LoadingStatus.LOADING);
		}
	}

	/**
	 * The header or footer closes 1500 ms after a load ends; the posted runnables are fields, so
	 * the same instance is posted each time.
	 */
	private void loadDishListComplete(RefreshMode mode) {
		switch (mode) {
		case REFRESH: {
			mHandler.postDelayed(mRefreshCompleteTask,
					1500L);
			break;
		}
		case MORE: {
			mHandler.postDelayed(mLoadMoreCompleteTask,
					1500L);
			break;
		}
		default:
			break;
		}
	}

	private void updateLoadTime() {
		mDishListAdapter.getCount();
	}

	/**
	 * For MORE, it stops before any request when no total is known or when the current page is
	 * past the total, showing a toast and closing the footer.
	 */
	private void loadDishList(final RefreshMode mode) {
		if (RefreshMode.MORE == mode) {
			// 判断菜品是否已加载完毕
			if (mPageUtil.getCurrentTotalPages() <= 0) {
				ToastUtil.toast(MerchantDishListUI.this,
						getString(R.string.error_temporarily_no_data));
				hideLoadingTip();
				loadDishListComplete(mode);
				return;
			} else if (mPageUtil.getCurrentTotalPages() < mPageUtil
					.getCurrentPage()) {
				ToastUtil.toast(MerchantDishListUI.this,
						getString(R.string.already_to_end_page));
				hideLoadingTip();
				loadDishListComplete(mode);
				return;
			}
		}

		// If another load holds the lock, no request is sent and the indicators are closed at
		// once; each callback below releases the lock.
		if (!SemaphoreUtil.tryThreadLock()) {
			hideLoadingTip();
			loadDishListComplete(mode);
		} else {
			showLoading();
			LoadDishListRequest request = new LoadDishListRequest();
			request.setMerchantId(mMerchant.getMerchantId());
			request.setPeriod(mPeriod);
			request.setMostRecentTime(mMostRecentUpdateTime);
			request.setLeastRecentTime(mLeastRecentUpdateTime);
			request.setRefreshMode(mode);

			// mode is final so the callback can tell which kind of load it is answering.
			AbstractAsyncRequest<?, ?, Dish> asyncRequest = new AbstractAsyncRequest<>(
					MerchantDishListUI.this, request);
			HttpRequestCallbackAdapter<Dish> callback = new HttpRequestCallbackAdapter<Dish>() {
				@Override
				public void notifyObjectList(int page, int pageSize,
						int totalPages, List<Dish> dishList) {
					// The overload without a code forwards with a code of 0, so both paths share
					// one handler.
					notifyObjectList(0, page, pageSize, totalPages, dishList);
				}

				@Override
				public void notifyObjectList(int code, int page, int pageSize,
						int totalPages, List<Dish> dishList) {
					// REFRESH responses leave paging untouched, so a pull-down does not reset
					// where MORE continues.
					if (RefreshMode.MORE == mode) {
						mPageUtil.updatePageInfo(page, pageSize, totalPages);
						mDishListView.setHasMore(shouldLoadMore());
					}

					updateLoadTime();
					mDishListAdapter.addDishList(dishList);

					// The lock is released before the indicators close, so the next pull can start
					// a new request.
					SemaphoreUtil.releaseIfNecessaryForThreadLock();
					loadDishListComplete(mode);
					hideLoadingTip();

					// A null or empty page still goes through the success path and adds a toast.
					if (dishList == null || dishList.isEmpty()) {
						ToastUtil.toast(MerchantDishListUI.this, "暂无菜品信息");
					}
				}

				@Override
				public void notifyError(int code, String desc) {
					ToastUtil.toast(MerchantDishListUI.this, desc);
					SemaphoreUtil.releaseIfNecessaryForThreadLock();
					loadDishListComplete(mode);
					hideLoadingTip();
				}

				@Override
				public void notifyTimeout() {
					ToastUtil.toast(MerchantDishListUI.this, "加载菜品信息超时");
					SemaphoreUtil.releaseIfNecessaryForThreadLock();
					loadDishListComplete(mode);
					hideLoadingTip();
				}

			};
			asyncRequest.setHttpRequestCallback(callback);
			request.setRequestHandle(asyncRequest);
			asyncRequest.setParseType(ParseType.COLLECTION);
			// Pages hold 10 dishes; REFRESH always asks for page 1, and MORE asks for the page
			// PageUtil holds.
			request.setPageSize(10);
			if (RefreshMode.MORE == mode) {
				request.setCurrentPage(mPageUtil.getCurrentPage());
			} else {
				request.setCurrentPage(1);
			}

			request.sendRequest();
		}
	}

	/**
	 * Posted through mHandler by loadDishListComplete for REFRESH loads.
	 */
	private final Runnable mRefreshCompleteTask = new Runnable() {

		@Override
		public void run() {
			mDishListView.stopRefresh();
		}

	};

	/**
	 * Posted through mHandler by loadDishListComplete for MORE loads.
	 */
	private final Runnable mLoadMoreCompleteTask = new Runnable() {

		@Override
		public void run() {
			mDishListView.stopLoadMore();
		}

	};

	/**
	 * Posted 1000 ms after the out-of-business toast, so the message shows before the screen
	 * closes.
	 */
	private final Runnable mFinishTask = new Runnable() {

		@Override
		public void run() {
			finish();
		}

	};

	/**
	 * Both child screens use request code 0, so only the result code decides: 2 redraws the list
	 * so changed cart counts show, 3 closes this screen, and any other code is ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (2 == resultCode) {
			mShoppingCart.getTotalItemCount();
			mDishListAdapter.notifyDataSetChanged();
		} else if (3 == resultCode) {
			finish();
		}
	}

	/**
	 * The popup is full screen width and three quarters of the height, computed with integer
	 * division first, so a 1920 px screen and a 1921 px screen both give 1440.
	 */
	private void initPopupWindow() {
		mWindow = new PopupWindow(this);
		DisplayMetrics outMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		int widthPixels = outMetrics.widthPixels;
		heightPixels = outMetrics.heightPixels;
		mWindow.setWidth(widthPixels);
		mWindow.setHeight(heightPixels / 4 * 3);
		LinearLayout layout = (LinearLayout) LayoutInflater.from(this)
				.inflate(R.layout.merchant_dishlist_popupwindow_layout, null);
		// Measured with unspecified specs so the layout has sizes before it is shown.
		layout.measure(0, 0);
		windowTotalPrices = (TextView) layout.findViewById(R.id.totalPrices);
		Button windowChosen = (Button) layout.findViewById(R.id.chosen);
		ImageView dismiss_window = (ImageView) layout
				.findViewById(R.id.dismiss_window);
		window_beatBall = (BeatBall) layout.findViewById(R.id.beatBall);
		// As with the bar's ball, the surface sits on top and is translucent so it draws over the
		// rows.
		window_beatBall.setZOrderOnTop(true);
		window_beatBall.getHolder().setFormat(PixelFormat.TRANSLUCENT);
		windowCount = (TextView) layout.findViewById(R.id.number);
		// Checkout from the popup first drops items whose count fell to zero, then runs the same
		// checks as the bar.
		windowChosen.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				removeZeroItem();
				jumpPayActivity();
			}

		});
		dismiss_window.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mWindow.dismiss();
			}
		});

		mWindow.setAnimationStyle(R.style.mypopwindow_anim_style);

		ListView mListView = (ListView) layout.findViewById(R.id.pull_to_refresh);
		shoppingCartAdapter = new ShoppingCartAdapter(getApplication(),
				mShoppingCart);
		mListView.setAdapter(shoppingCartAdapter);
		// The layout must be focusable in touch mode for key events to reach the listener below;
		// only the menu key is consumed.
		layout.setFocusableInTouchMode(true);
		layout.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean handled = false;
				if (keyCode == KeyEvent.KEYCODE_MENU && mWindow.isShowing()) {
					mWindow.dismiss();
					handled = true;
				}
				return handled;
			}
		});
		mWindow.setContentView(layout);
		// Dismissal restores the activity's full opacity and redraws the dish list, so counts
		// changed in the popup show there.
		mWindow.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				WindowManager.LayoutParams lp = mActivity.getWindow()
						.getAttributes();
				lp.alpha = 1f;
				mActivity.getWindow().setAttributes(lp);
				mDishListAdapter.notifyDataSetChanged();
			}
		});
		// Focusable so the popup receives keys; the background is a fully transparent color.
		mWindow.setFocusable(true);
		mWindow.setBackgroundDrawable(new ColorDrawable(0));
	}

	/**
	 * Dims the activity to 0.4 alpha while the popup is open; the dismiss listener sets it back to
	 * 1.
	 */
	private void showWindow(View v) {
		WindowManager.LayoutParams lp = mActivity.getWindow().getAttributes();
		lp.alpha = 0.4f;
		mActivity.getWindow().setAttributes(lp);
		mWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);
	}

	/**
	 * Reads the total price and item count from the cart and writes them to the bar and the popup;
	 * a total of 12.5 shows as "12.5元". A positive count is shown and animated, and a count of 0
	 * hides both badges.
	 */
	private void shopingCarChange() {
		float shoppingCartTotalPirces = mShoppingCart
				.getShoppingCartTotalPirces();
		int shoppingCartCount = mShoppingCart.getTotalItemCount();
		mTotalPrices.setText(String.format("%.1f元", shoppingCartTotalPirces));
		windowTotalPrices.setText(String.format("%.1f元",
				shoppingCartTotalPirces));

		if (shoppingCartCount > 0) {
			// Only the bar badge's visibility is checked, since the popup badge is always switched
			// with it.
			if (mCount.getVisibility() == View.INVISIBLE) {
				mCount.setVisibility(View.VISIBLE);
				windowCount.setVisibility(View.VISIBLE);
			}
			mCount.startAnimation(animation);
			mCount.setText(new StringBuilder().append(shoppingCartCount)
					.toString());
			windowCount.setText(new StringBuilder().append(shoppingCartCount)
					.toString());
		} else {
			mCount.setVisibility(View.INVISIBLE);
			windowCount.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Called by the popup adapter's listener after it changes the cart.
	 */
	private void onDishIncremented(Dish dish) {
		shopingCarChange();
		mShoppingCart.getTotalItemCount();
	}

	private void onDishDecremented(Dish dish) {
		shopingCarChange();
		mShoppingCart.getTotalItemCount();
	}

	/**
	 * Checks run in order: an out-of-business merchant blocks first, then an empty cart; otherwise
	 * the pay screen gets the merchant, period, day and a cart transfer key.
	 */
	private void jumpPayActivity() {
		if (mOutOfBussiness) {
			ToastUtil.toast(MerchantDishListUI.this,
					"该商铺暂停营业");
		} else if (mShoppingCart.getTotalItemCount() == 0) {
			ToastUtil.toast(MerchantDishListUI.this, "请先点菜");
		} else {
			Intent i = new Intent();
			i.setClass(MerchantDishListUI.this, PayMainUI.class);
			i.putExtra("merchant", mMerchant);
			i.putExtra("period", mPeriod);
			i.putExtra("today_or_tomorrow", mTodayOrTomorrow);

			// 传递购物车对象
			i.putExtra(
					"shopping_cart_transfer_key",
					CommonThreadPool
							.asyncTransferObject(mShoppingCart));
			startActivityForResult(i, 0);
		}
	}

	/**
	 * Runs on every focus change, so the ball targets are recomputed after layout and after the
	 * popup opens. For a 40x40 badge at screen position (800, 1800), the bar ball ends at (820,
	 * 1820) and the popup ball at (780, 1820). Each ball's own screen position is then set as its
	 * offset.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		int[] location = new int[2];
		mCount.getLocationOnScreen(location);
		beatBall.setFinishCoordinate(
				location[0] + mCount.getWidth() / 2,
				location[1] + mCount.getHeight() / 2);
		window_beatBall.setFinishCoordinate(
				location[0] - mCount.getWidth() / 2,
				location[1]+ mCount.getHeight() / 2);

		beatBall.getLocationOnScreen(location);
		beatBall.setOffset(location[0], location[1]);
		window_beatBall.getLocationOnScreen(location);
		window_beatBall.setOffset(location[0], location[1]);
		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * Lists the cart's items in the popup; the list comes from the cart at construction, while
	 * each row's count is read from the cart by shopping id.
	 */
	class ShoppingCartAdapter extends BaseAdapter {
		/**
		 * Keys for the two-argument setTag, used to attach the row's dish and count view to its
		 * add and minus buttons.
		 */
		private static final int TAG_DISH = 0x1FFFFFFF;
		private static final int TAG_COUNT = 0x7FFFFFFF;

		private List<Dish> items;
		private LayoutInflater mInflater;
		private PreferencesWrapper mPreferences;

		public ShoppingCartAdapter(Context context,
				ShoppingCart<Dish> mShoppingCart) {
			items = mShoppingCart.getItems();
			mInflater = LayoutInflater.from(context);
			mPreferences = new PreferencesWrapper(context);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		/**
		 * Uses Dish.equals through indexOf and returns -1 when the dish is not in the list.
		 */
		private int getPosition(Dish dish) {
			return items.indexOf(dish);
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder = null;
			if (convertView == null) {
				holder = new Holder();
				convertView = mInflater.inflate(
						R.layout.shopping_cart_dish_item_layout, null);
				holder.dishIconView = (ImageView) convertView
						.findViewById(R.id.icon);
				holder.dishNameView = (TextView) convertView
						.findViewById(R.id.dishname);
				holder.priceView = (TextView) convertView
						.findViewById(R.id.price);
				holder.originalPriceView = (TextView) convertView
						.findViewById(R.id.originalPrice);
				holder.countView = (TextView) convertView
						.findViewById(R.id.count);
				holder.minusView = (ImageView) convertView
						.findViewById(R.id.minus);
				holder.addView = (ImageView) convertView.findViewById(R.id.add);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}

			if (mShowAddOrMinusFrame) {
				holder.addView.setVisibility(View.VISIBLE);
			} else {
				holder.addView.setVisibility(View.GONE);
			}

			// Listeners and tags are set on every bind, because a recycled row may now show a
			// different dish.
			holder.minusView.setOnClickListener(mAddOrMinusListener);
			holder.addView.setOnClickListener(mAddOrMinusListener);

			Dish dish = items.get(position);
			// The add button's plain tag holds the minus view, so a successful add can reveal it.
			holder.addView.setTag(holder.minusView);
			holder.minusView.setTag(TAG_DISH, dish);
			holder.addView.setTag(TAG_DISH, dish);
			holder.minusView.setTag(TAG_COUNT, holder.countView);
			holder.addView.setTag(TAG_COUNT, holder.countView);

			if (!TextUtils.isEmpty(dish.getCommodity().getThumbnail())) {
				ImageLoader.getInstance().displayImage(
						UriUtil.formatUri(dish.getCommodity().getThumbnail()),
						holder.dishIconView, mDisplayImageOptions);
			} else {
				holder.dishIconView.setImageResource(R.drawable.default_dish_icon);
			}

			// The count comes from the cart by shopping id rather than from the row list.
			int itemCount = mShoppingCart.getItemCount(dish.getShoppingId());
			holder.dishNameView.setText(dish.getCommodity().getName());
			holder.priceView.setText(getString(R.string.price_per_copy,
					dish.getPrice()));

			float originalPrice = dish.getOriginalPrice();
			// An original price of zero hides the second price line.
			if (originalPrice == 0.0) {
				holder.originalPriceView.setVisibility(View.INVISIBLE);
			} else {
				holder.originalPriceView.setText(getString(
						R.string.price_per_copy, dish.getOriginalPrice()));
				holder.originalPriceView.setVisibility(View.VISIBLE);
			}
			holder.countView.setText(String.valueOf(itemCount));

			// The minus button is shown only while the dish has a positive count.
			if (itemCount > 0) {
				holder.minusView.setVisibility(View.VISIBLE);
			} else {
				holder.minusView.setVisibility(View.GONE);
			}
			return convertView;
		}

		class Holder {
			public ImageView dishIconView;
			public TextView dishNameView;
			public TextView priceView;
			public TextView originalPriceView;
			public TextView countView;
			public ImageView minusView;
			public ImageView addView;
		}

		/**
		 * Reads the dish and count view from the button's tags and the current count from the
		 * count view's text.
		 */
		private final View.OnClickListener mAddOrMinusListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Dish dish = (Dish) v.getTag(TAG_DISH);
				TextView countView = (TextView) v.getTag(TAG_COUNT);
				int currentCount = Integer.valueOf(countView
						.getText().toString());

				if (R.id.add == v.getId()) {
					// The per-order limit comes from preferences with a default of 0; when the
					// cart total plus one exceeds it, the add is refused with a toast. For
					// example, a limit of 5 with 5 items in the cart gives 6 > 5 and refuses.
					int dishThresholdPerOrder = mPreferences
							.getPreferencesIntValue(
									"com.mootop.dish_threshold_per_order",
									0);
					if (mShoppingCart.getTotalItemCount() + 1 > dishThresholdPerOrder) {
						ToastUtil
								.toast(
										v.getContext(),
										String.format(
												"每个订单最多只能选择%d个菜",
												dishThresholdPerOrder));
					} else {
						int[] location = new int[2];
						v.getLocationInWindow(location);
						// Window coordinates here are relative to the popup, whose top sits a
						// quarter of the screen down, so heightPixels / 4 moves the start point
						// into screen space.
						window_beatBall.startRun(location[0] + v.getWidth() / 2,
								location[1] + v.getHeight() / 2+heightPixels / 4);
						currentCount++;
						mShoppingCart.incrementItem(getPosition(dish), dish);
						onDishIncremented(dish);
					}
					// Runs even after a refused add, so a row that already had items still shows
					// minus.
					if (currentCount > 0) {
						View minusView = (View) v.getTag();
						minusView.setVisibility(View.VISIBLE);
					}

				} else if (R.id.minus == v.getId()) {
					// A row that reaches zero loses its minus button but stays in the list until
					// removeZeroItem runs at checkout.
					currentCount--;
					mShoppingCart.decrementItem(dish);
					onDishDecremented(dish);

					if (currentCount <= 0) {
						currentCount = 0;
						v.setVisibility(View.GONE);
					}
				}
				// Clamps the displayed count so it never drops below 0.
				if (currentCount <= 0) {
					currentCount = 0;
				}
				countView.setText(String.valueOf(currentCount));
				shopingCarChange();
			}
		};
	}

	private void removeZeroItem() {
		mShoppingCart.removeZeroItem();
	}

	/**
	 * Reacts only when the broadcast's merchantId, which defaults to 0, matches this merchant: it
	 * blocks checkout, shows a toast and finishes after 1000 ms.
	 */
	private final BroadcastReceiver mMerchantReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String action = intent.getAction();
				if ("com.telvevex.android.intent.action.merchant.outofbussiness".equals(action)) {
					int merchantId = intent
							.getIntExtra("merchantId", 0);
					if (mMerchant != null
							&& mMerchant.getMerchantId() == merchantId) {
						mOutOfBussiness = true;
						ToastUtil.toast(MerchantDishListUI.this, "该商铺暂停营业");
						mHandler.postDelayed(mFinishTask, 1000);
					}
				}
			}
		}
	};

	/**
	 * Only onReload acts; when the list is empty it resets the page info before the MORE load, so
	 * loading starts over from the first page.
	 */
	private final CompoundLoadingLayout.LoadingCallback mLoadingCallback = new CompoundLoadingLayout.LoadingCallback() {

		@Override
		public void onLoading() {

		}

		@Override
		public void onReload() {
			if (mDishListAdapter.getCount() == 0) {
				mPageUtil.reinitPageInfo();
			}
			loadDishList(RefreshMode.MORE);
		}

		@Override
		public void onLoadfail() {

		}

		@Override
		public void onLoadSucc() {

		}

	};

	/**
	 * Refreshes the totals each time the screen returns, so cart changes made on the detail or pay
	 * screen show in the bar.
	 */
	@Override
	protected void onResume() {
		shopingCarChange();
		super.onResume();
	}

}
