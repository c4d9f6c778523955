/*
 * Shows one merchant's shopping cart for a meal period, lets the user change dish quantities, pick
 * a pickup time and leave a note, then submits the cart as an order. onCreate takes the merchant,
 * period, cart and day offset either from saved state or from the launching intent, where the cart
 * arrives asynchronously by transfer key. initView builds the list and footer, and initData fills
 * them only once both the views and the cart exist. Add and minus clicks change the cart and a
 * running total in step. A submission holds a thread lock and progress dialog until the HTTP
 * callback releases them.
 */
package com.telvevex.supercanteen.module.order.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.common.ViewHolder;
import com.telvevex.supercanteen.common.http.AbstractAsyncRequest;
import com.telvevex.supercanteen.common.http.HttpRequestCallbackAdapter;
import com.telvevex.supercanteen.common.ui.BaseFragmentActivity;
import com.telvevex.supercanteen.common.ui.adapter.GenericArrayAdapter;
import com.telvevex.supercanteen.common.utils.CommonThreadPool;
import com.telvevex.supercanteen.common.utils.DateFormatUtil;
import com.telvevex.supercanteen.common.utils.DialogUtil;
import com.telvevex.supercanteen.common.utils.PreferencesWrapper;
import com.telvevex.supercanteen.common.utils.SemaphoreUtil;
import com.telvevex.supercanteen.common.utils.ToastUtil;
import com.telvevex.supercanteen.common.utils.UiUtil;
import com.telvevex.supercanteen.common.utils.UriUtil;
import com.telvevex.supercanteen.module.dish.domain.Dish;
import com.telvevex.supercanteen.module.merchant.domain.Merchant;
import com.telvevex.supercanteen.module.order.domain.DishPeriod;
import com.telvevex.supercanteen.module.order.domain.Order;
import com.telvevex.supercanteen.module.order.domain.OrderStatus;
import com.telvevex.supercanteen.module.order.domain.OrderType;
import com.telvevex.supercanteen.module.order.domain.ShoppingAble;
import com.telvevex.supercanteen.module.order.domain.ShoppingCart;
import com.telvevex.supercanteen.module.order.domain.SubmitDishOrderRequest;
import com.telvevex.supercanteen.module.order.domain.SubmitDishOrderResponse;
import com.telvevex.supercanteen.widget.TextLimitEditText;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sleepbot.datetimepicker.time.RadialPickerLayout;
import com.sleepbot.datetimepicker.time.TimePickerDialog;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class ShoppingCartUI extends BaseFragmentActivity implements View.OnClickListener, TimePickerDialog.OnTimeSetListener {
	/**
	 * Null until it is restored from state or delivered by the async transfer. While it is null,
	 * initData shows nothing and a submit returns early.
	 */
	protected ShoppingCart<ShoppingAble> mShoppingCart;
	private GenericArrayAdapter<ShoppingAble> mDishListAdapter;
	private ListView mDishListView;
	/**
	 * Set by any add or minus click. finish() uses it to pick the result code.
	 */
	private boolean mDataChanged;
	/**
	 * Becomes true only at the end of initView. initData checks it so it never writes to views
	 * that don't exist yet.
	 */
	private boolean mInitialized;
	private DisplayImageOptions mDisplayImageOptions;
	private Merchant mMerchant;
	private DishPeriod mPeriod;
	private TextView mTimeAndDishPeriod;
	private TextView mMerchantAndWindow;
	private TextView mTotalSummary;
	/**
	 * Starts as the full sum computed in initData and is then adjusted by one dish price per
	 * click, so it must stay in step with the cart counts.
	 */
	private float mTotalPrice;
	private Order<ShoppingAble> mOrder;
	private TextLimitEditText mLeaveWords;
	private PreferencesWrapper mPreferences;
	private TextView mCollarMealTime;
	/**
	 * Controls only the add button. The minus button's visibility follows the item count instead.
	 */
	private boolean mShowAddOrMinusFrame = true;
	/**
	 * Computed only on the fresh-start path of onCreate and copied into the pickup field by
	 * initView.
	 */
	private String timeString;
	private TimePickerDialog timePickerDialog;
	public final static String TIMEPICKER_TAG = "timepicker";
	/**
	 * Key for the second tag on the add and minus buttons, which holds the whole row view so
	 * onClick can update that row in place.
	 */
	private final static int TAG_CONVERT_VIEW = Integer.MAX_VALUE;
	/**
	 * 0 means today and 1 means tomorrow. initData leaves the date label unset for any other
	 * value.
	 */
	private int mTodayOrTomorrow;
    
	public final static int ACTIVITY_RESULT_DATA_CHANGE = 2;
	public final static int ACTIVITY_SUBMIT_ORDER_SUCCESS = 3;

	public void setShowAddOrMinusFrame(boolean showAddOrMinusFrame) {
		this.mShowAddOrMinusFrame = showAddOrMinusFrame;
	}

	/**
	 * Image options show the default dish icon for an empty URI and cache thumbnails in memory and
	 * on disc.
	 */
	public ShoppingCartUI() {
		mDisplayImageOptions = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.default_dish_icon)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.build();		
	}
	
	/**
	 * The keys written here are read back by both onRestoreInstanceState and onCreate, so they
	 * must match in all three places.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("saved_merchant", mMerchant);
		outState.putSerializable("saved_period", mPeriod);
		outState.putSerializable("saved_shoppingcart", mShoppingCart);
		outState.putInt("today_or_tomorrow", mTodayOrTomorrow);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mMerchant = (Merchant)savedInstanceState.getSerializable("saved_merchant");
		mPeriod = (DishPeriod)savedInstanceState.getSerializable("saved_period");
		mShoppingCart = (ShoppingCart<ShoppingAble>)savedInstanceState.getSerializable("saved_shoppingcart");
		if (null != mShoppingCart) {
			// A deserialized cart needs this activity attached again before it is used.
			mShoppingCart.initContext(this);
		}
		mTodayOrTomorrow = savedInstanceState.getInt("today_or_tomorrow");
	}
	
	@SuppressLint("DefaultLocale")
	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHandler = new Handler();
		mPreferences = new PreferencesWrapper(this);
		// Recreation path: state comes from the bundle and not from the intent.
		if (savedInstanceState != null) {
			mMerchant = (Merchant)savedInstanceState.getSerializable("saved_merchant");
			mPeriod = (DishPeriod)savedInstanceState.getSerializable("saved_period");
			mShoppingCart = (ShoppingCart<ShoppingAble>)savedInstanceState.getSerializable("saved_shoppingcart");
			if (null != mShoppingCart) {
				mShoppingCart.initContext(this);
			}
			mTodayOrTomorrow = savedInstanceState.getInt("today_or_tomorrow");
			// find the retained fragment on activity orientation change
			TimePickerDialog tpd = (TimePickerDialog) getSupportFragmentManager().findFragmentByTag(TIMEPICKER_TAG);
			if (tpd != null) {
				tpd.setOnTimeSetListener(this);
			} else {
				Calendar calendar = new GregorianCalendar();
				tpd = TimePickerDialog.newInstance(ShoppingCartUI.this,calendar.get(Calendar.HOUR_OF_DAY),calendar.get(Calendar.MINUTE),true,true);
				tpd.setCloseOnSingleTapMinute(false);
			}
			timePickerDialog = tpd;
		} else {
			mMerchant = (Merchant) getIntent().getSerializableExtra("merchant");
			mPeriod = (DishPeriod) getIntent().getSerializableExtra("period");
			mTodayOrTomorrow = getIntent().getIntExtra("today_or_tomorrow",0);
			String uniqueKey = getIntent().getStringExtra("shopping_cart_transfer_key");		
			// The cart is handed over by key off the intent. When it arrives, initData fills the
			// screen if initView has already run. The 10000 ms timeout does nothing, so the cart
			// stays null and the list stays empty.
			CommonThreadPool.asyncGetTransferedObject(uniqueKey, new CommonThreadPool.ResultReady<ShoppingCart<ShoppingAble>>() {
				@Override
				public void onResultReady(final ShoppingCart<ShoppingAble> shoppingCart) {	
					mShoppingCart = shoppingCart;
					initData();
				}

				@Override
				public void onTimeout() {
				}
			}, 10000L);
			//时间选择器设置
			Calendar calendar = new GregorianCalendar();
			int hour = calendar.get(Calendar.HOUR_OF_DAY);
			int minute = calendar.get(Calendar.MINUTE);
			timeString = String.format("%02d:%02d",hour,minute);
			switch (mTodayOrTomorrow) {
			// Today: before 07:00 the default becomes 07:30. From 22:00 on, the order switches to
			// tomorrow at 07:30. For example, 22:15 sets mTodayOrTomorrow to 1 and the time to
			// 07:30.
			case 0:
				//今日点餐逻辑
				if (hour < 7) {
					timeString = String.format("%02d:%02d",7,30);
					calendar.set(Calendar.HOUR_OF_DAY, 7);
					calendar.set(Calendar.MINUTE, 30);
				} else if (hour > 21) {
					mTodayOrTomorrow = 1;
					calendar.set(Calendar.HOUR_OF_DAY, 7);
					calendar.set(Calendar.MINUTE, 30);
					timeString = String.format("%02d:%02d",7,30);
				}
				break;
			// Tomorrow: the default time comes from the period, 07:30 for breakfast, 12:00 for
			// lunch and 18:00 for supper.
			case 1:
				//明日点餐逻辑
				switch (mPeriod) {
				case BREAKFIRST:
					timeString = String.format("%02d:%02d",7,30);
					calendar.set(Calendar.HOUR_OF_DAY, 7);
					calendar.set(Calendar.MINUTE, 30);
					break;
				case LUNCH:
					timeString = String.format("%02d:%02d",12,0);
					calendar.set(Calendar.HOUR_OF_DAY, 12);
					calendar.set(Calendar.MINUTE, 0);
					break;
				case SUPPER:
					timeString = String.format("%02d:%02d",18,0);
					calendar.set(Calendar.HOUR_OF_DAY, 18);
					calendar.set(Calendar.MINUTE, 0);
					break;
				}
				break;
			}
			// The picker opens at the same time that is shown in the pickup field.
			timePickerDialog = TimePickerDialog.newInstance(ShoppingCartUI.this,calendar.get(Calendar.HOUR_OF_DAY),calendar.get(Calendar.MINUTE),true,true);
			timePickerDialog.setCloseOnSingleTapMinute(false);
		}

		// initView must come before initData, because initData checks mInitialized and writes into
		// the views that initView looks up.
		setContentView(R.layout.shoppingcart_layout);
		// Keeps the keyboard hidden on entry even though the footer holds a text field.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		initView();
		initData();
	}
	
	@Override
	protected void onDestroy() {
		// Drops the progress dialog and submission lock that submitOrderInner may still hold.
		DialogUtil.clearThreadDialog();
		SemaphoreUtil.clearThreadLock();
		super.onDestroy();
	}
	
	@Override
	public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
		String date = String.format("%02d:%02d",hourOfDay,minute);
		if (checkCollarTime(date)) {
			mCollarMealTime.setText(date);
		}
	}

	/**
	 * Total price is the sum of price times count, for example 12.5×2 plus 8×1 gives 33.0. The
	 * dishes are then added to the adapter.
	 */
	private void initData() {
		if (mInitialized && mShoppingCart != null) {
			mMerchantAndWindow.setText(mMerchant.getMerchantName());
			Date now = new Date();
			// "Tomorrow" is now plus 86400000 ms, exactly 24 hours, and is formatted as MM-dd.
			if (mTodayOrTomorrow == 0) {
				mTimeAndDishPeriod.setText(DateFormat.format("MM-dd", now).toString().concat(" ").concat(mPeriod.getName()));
			} else if (1 == mTodayOrTomorrow) {
				// one day ahead
				mTimeAndDishPeriod.setText(DateFormat.format("MM-dd", new Date(now.getTime() + 86400000L)).toString().concat(" ").concat(mPeriod.getName()));
			}
			float totalAmount = 0.0f;
			List<ShoppingAble> dishList = mShoppingCart.getItems();
			if (dishList != null && !dishList.isEmpty()) {
				for (ShoppingAble dish : dishList) {
					totalAmount += dish.getPrice() * mShoppingCart.getItemCount(dish.getShoppingId());
				}
				mDishListAdapter.addAll(dishList);
			}
			mTotalSummary.setText(getString(R.string.price_per_copy, totalAmount));
			mTotalPrice = totalAmount;
		}
	}

	private void initView() {
		mDishListView = (ListView) findViewById(R.id.dishlist);
		mDishListView.setFooterDividersEnabled(false);
		// Each row's add and minus buttons carry the dish and the row view as tags. That lets
		// onClick update the count and buttons in place without refreshing the adapter.
		mDishListAdapter = new GenericArrayAdapter<ShoppingAble>(this, R.layout.shopping_cart_dish_item_layout) {
			@Override
			protected void bindView(int position, View view, ShoppingAble dish) {
				ImageView dishIconView = ViewHolder.get(view, R.id.icon);
				TextView dishNameView = ViewHolder.get(view, R.id.dishname);
				TextView priceView = ViewHolder.get(view, R.id.price);
				TextView countView = ViewHolder.get(view, R.id.count);
				ImageView minusView = ViewHolder.get(view, R.id.minus);
				ImageView addView = ViewHolder.get(view, R.id.add);
				if (mShowAddOrMinusFrame) {
					addView.setVisibility(View.VISIBLE);
				} else {
					addView.setVisibility(View.GONE);
				}
				minusView.setOnClickListener(ShoppingCartUI.this);
				addView.setOnClickListener(ShoppingCartUI.this);
				minusView.setTag(dish);
				addView.setTag(dish);
				minusView.setTag(TAG_CONVERT_VIEW, view);
				addView.setTag(TAG_CONVERT_VIEW, view);
				if (!TextUtils.isEmpty(dish.getCommodity().getThumbnail())) {
					ImageLoader.getInstance().displayImage(UriUtil.formatUri(dish.getCommodity().getThumbnail()), dishIconView, mDisplayImageOptions);
				} else {
					dishIconView.setImageResource(R.drawable.default_dish_icon);
				}
				int itemCount = mShoppingCart.getItemCount(dish.getShoppingId());
				dishNameView.setText(dish.getCommodity().getName());
				priceView.setText(getString(R.string.price_per_copy, dish.getPrice()));
				countView.setText(String.valueOf(itemCount));
				// Minus is shown only while the dish count is above zero.
				if (itemCount > 0) {
					minusView.setVisibility(View.VISIBLE);
				} else {
					minusView.setVisibility(View.GONE);
				}				
			}
		};
		
		View footerView = View.inflate(this, R.layout.submit_order_footer, null);
		
		// The footer holds the submit button, pickup time and note. It is added before setAdapter,
		// as older ListView versions require.
		mDishListView.addFooterView(footerView);
		mDishListView.setAdapter(mDishListAdapter);
		
		footerView.findViewById(R.id.submit).setOnClickListener(this);

		mTimeAndDishPeriod = (TextView)findViewById(R.id.time_and_dish_period);
		mTotalSummary = (TextView)findViewById(R.id.total_price_summary);
		mMerchantAndWindow = (TextView)findViewById(R.id.merchant_name_and_window);
		
		mCollarMealTime = (TextView) footerView.findViewById(R.id.time_picker);
		mCollarMealTime.setOnClickListener(this);
		mLeaveWords = (TextLimitEditText)footerView.findViewById(R.id.leavewords);
		// On the recreation path timeString is never assigned, so the field is not given a
		// computed time.
		mCollarMealTime.setText(timeString);
		mInitialized = true;
	}
	
	/**
	 * Only the hour is checked. Breakfast allows hours 6 to 9, lunch 10 to 14 and supper 15 to 21
	 * inclusive, so 21:45 passes for supper while 10:00 fails for breakfast. Any other period
	 * returns false.
	 */
	private boolean checkCollarTime(String collarTime) {
		String[] collarTimeHourMinute = collarTime.split(":");
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, Integer.valueOf(collarTimeHourMinute[0]));
		calendar.set(Calendar.MINUTE, Integer.valueOf(collarTimeHourMinute[1]));
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		switch (mPeriod) {
		case BREAKFIRST:
			if (hour >= 6 && hour < 10) {
				return true;
			} else {
				ToastUtil.toast(this, "领餐时间不能超出早餐时间");
				return false;
			}
		case LUNCH:
			if (hour >= 10 && hour < 15) {
				return true;
			} else {
				ToastUtil.toast(this, "领餐时间不能超出午餐时间");
				return false;
			}
		case SUPPER:
			if (hour >= 15 && hour <= 21) {
				return true;
			} else {
				ToastUtil.toast(this, "领餐时间不能超出晚餐时间");
				return false;
			}
		}
		return false;
	}

	/**
	 * Hook for subclasses; the base version returns a plain request.
	 */
	protected SubmitDishOrderRequest prepareRequest() {
		return new SubmitDishOrderRequest();
	}
	
	/**
	 * Hook for subclasses to adjust the order before it is sent. It runs after the pickup time and
	 * note are set.
	 */
	protected void processOrder(Order<ShoppingAble> order) {
		
	}

	protected void submitOrderInner() {
		// A missing or empty cart submits nothing and shows no message.
		if (mShoppingCart == null || mShoppingCart.getTotalItemCount() == 0) {
			return;
		}
		// The pickup time is read from the field, which only ever holds a value that passed
		// checkCollarTime or the computed default.
		String collarTime = mCollarMealTime.getText().toString().trim();
		if (TextUtils.isEmpty(collarTime)) {
			ToastUtil.toast(this, "请选择领餐时间");
		} else {
			// If a submission is already pending, the lock is not acquired and the click is
			// ignored without a message.
			if (SemaphoreUtil.tryThreadLock()) {
				DialogUtil.showProgressDialog(this, getString(R.string.title_submit_order), getString(R.string.submit_order_in_progress));
				// The order is built from the cart for this merchant as a PURCHASE in the current
				// period.
				final Order<ShoppingAble> order = mShoppingCart.prepareOrder(mMerchant.getMerchantId(), OrderType.PURCHASE, mPeriod);
				order.setCollarTime(collarTime);
				order.setLeaveWords(mLeaveWords.getText().toString().trim());
				processOrder(order);
				final SubmitDishOrderRequest request = prepareRequest();
				request.setOrder(order);
				// Tells the server whether the order is for today or tomorrow.
				request.setTodayOrTomorrow(mTodayOrTomorrow);
				final AbstractAsyncRequest<?,?,SubmitDishOrderResponse> requestHandle = new AbstractAsyncRequest<Object, Object, SubmitDishOrderResponse>(this, request);
				requestHandle.setHttpRequestCallback(new HttpRequestCallbackAdapter<SubmitDishOrderResponse>() {
					@Override
					public void notifySingleObject(SubmitDishOrderResponse result) {
						// The one-argument form forwards with code 0 so that success and failure
						// share one handler.
						notifySingleObject(0, result);
					}

					@Override
					public void notifySingleObject(int code, SubmitDishOrderResponse result) {
						// Every callback path dismisses the dialog and releases the lock, so a new
						// submission is possible after any outcome.
						DialogUtil.dismissProgressDialog();
						SemaphoreUtil.releaseIfNecessaryForThreadLock();
						// A null response counts as a failed submission.
						if (result == null) {
                            ToastUtil.toast(ShoppingCartUI.this, R.string.submit_order_failed);
						} else {
							// On success the local order gets the server id, the merchant and the
							// current time.
							order.setOrderId(result.getOrderId());
							order.setMerchant(mMerchant);
							order.setUpdateTime(DateFormatUtil.formatDate("yyyy-MM-dd HH:mm:ss", new Date()));
							mOrder = order;
							ToastUtil.toast(ShoppingCartUI.this, R.string.submit_order_succeeded);
							// An unpaid order opens the payment screen. Either way the activity
							// then finishes after 1000 ms.
							if (OrderStatus.UNPAIED == result.getStatus()) {
								UiUtil.launchPayUI(ShoppingCartUI.this, mOrder);
							}
							mHandler.postDelayed(mFinishTask, 1000L);
						}
					}

					@Override
					public void notifyError(int code, String desc) {
						ToastUtil.toast(ShoppingCartUI.this, desc);
						DialogUtil.dismissProgressDialog();
						SemaphoreUtil.releaseIfNecessaryForThreadLock();
					}

					@Override
					public void notifyTimeout() {
						ToastUtil.toast(ShoppingCartUI.this, R.string.timedout_submiting_order);
						DialogUtil.dismissProgressDialog();
						SemaphoreUtil.releaseIfNecessaryForThreadLock();
					}
				});
				// The request and handle are linked, set to parse one object, and only then sent.
				request.setRequestHandle(requestHandle);
				requestHandle.setParseType(AbstractAsyncRequest.ParseType.SINGLE_OBJECT);
				request.sendRequest();
			}
		}
	}

	private Handler mHandler;
	/**
	 * Calls super.finish directly, because the overridden finish would replace
	 * ACTIVITY_SUBMIT_ORDER_SUCCESS with its own result.
	 */
	private final Runnable mFinishTask = new Runnable() {
		@Override
		public void run() {
			setResult(ACTIVITY_SUBMIT_ORDER_SUCCESS);
			ShoppingCartUI.super.finish();
		}
	};

	@Override
	public void finish() {
		// Tells the caller whether quantities were edited, so it can refresh its own copy of the
		// cart.
		setResult(mDataChanged ? ACTIVITY_RESULT_DATA_CHANGE : Activity.RESULT_CANCELED); 
		super.finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.submit:
			submitOrderInner();
			break;
		// The count drops by one and the total by one price, with the total floored at 0 for float
		// drift; 8.0 minus 8.0 gives 0. At zero the dish is dropped from the cart and minus is
		// hidden, but the row stays in the list showing 0.
		case R.id.minus: {
			int currentItemCount;
			mDataChanged = true;			
			ShoppingAble dish = (ShoppingAble) v.getTag();
			currentItemCount = mShoppingCart.getItemCount(dish.getShoppingId());
			currentItemCount--;
			mTotalPrice -= dish.getPrice();
			if (mTotalPrice <= 0.0f) {
				mTotalPrice = 0.0f;
			}
			mShoppingCart.decrementItem(dish);
			if (currentItemCount <= 0) {
				currentItemCount = 0;
				mShoppingCart.dropItem(dish);
				v.setVisibility(View.GONE);
			} else {
				// keep the minus button visible
				v.setVisibility(View.VISIBLE);
			}
			mTotalSummary.setText(getString(R.string.price_per_copy, mTotalPrice));
			View convertView = (View)v.getTag(TAG_CONVERT_VIEW);
			TextView countView = ViewHolder.get(convertView, R.id.count);
			countView.setText(String.valueOf(currentItemCount));
			break;
		}
		case R.id.add: {
			// check threshold of dishes per order
			int dishThresholdPerOrder = mPreferences.getPreferencesIntValue("com.mootop.dish_threshold_per_order", 0);
			if (mShoppingCart.getTotalItemCount() + 1 > dishThresholdPerOrder) {
				ToastUtil.toast(v.getContext(), String.format("每个订单最多只能选择%d个菜", dishThresholdPerOrder));
				break;
			}
			// increase current dish
			mDataChanged = true;
			
			Dish dish = (Dish) v.getTag();
			int currentItemCount = mShoppingCart.getItemCount(dish.getDishId());
			currentItemCount++;
			mTotalPrice += dish.getPrice();
			// The dish is incremented at its current position in the cart, as found by
			// indexOfItem.
			mShoppingCart.incrementItem(mShoppingCart.indexOfItem(dish), dish);
			mTotalSummary.setText(getString(R.string.price_per_copy, mTotalPrice));
			View convertView = (View)v.getTag(TAG_CONVERT_VIEW);
			TextView countView = ViewHolder.get(convertView, R.id.count);
			countView.setText(String.valueOf(currentItemCount));
			ImageView minusView = ViewHolder.get(convertView, R.id.minus);
			// Once the count is at least 1, minus is shown again.
			minusView.setVisibility(View.VISIBLE);
			break;
		}
		case R.id.time_picker:
			// Skips show() if the picker is already added, so repeated taps don't add the same
			// dialog fragment twice.
			if (!timePickerDialog.isAdded()) {
				timePickerDialog.show(getSupportFragmentManager(), TIMEPICKER_TAG);
			}
			break;
		case R.id.arrow_back:
			// Goes through the overridden finish so the result code reflects any edits.
			finish();
			break;
		}
	}
}
