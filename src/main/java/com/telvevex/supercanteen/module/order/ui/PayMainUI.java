/*
 * Confirms and pays for a canteen meal order. The order comes either as an existing Order passed
 * in through a CommonThreadPool transfer key, or from a shopping cart that is first submitted to
 * the server to create the order. onCreate resolves the order. initView wires the views and starts
 * CompoundLoadTask, which loads the stone balance and the stone threshold. initdata fills in the
 * merchant, the period and the pickup time, and initData renders the item list and the total. A
 * submit click in the cart flow goes through submitOrderInner and then submitAndPay; in the order
 * flow it goes straight to submitAndPay. submitAndPay either pays at once or first goes through
 * publishCarryTask and publish. The PayUI fragment carries out the payment and reports back
 * through mPayCallback. The mTaskPublished and mPayedSuccess flags and a SemaphoreUtil thread lock
 * keep a submission from being repeated while one is in flight.
 */
package com.telvevex.supercanteen.module.order.ui;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.common.http.AbstractAsyncRequest;
import com.telvevex.supercanteen.common.http.HttpRequestCallbackAdapter;
import com.telvevex.supercanteen.common.ui.BaseFragmentActivity;
import com.telvevex.supercanteen.common.utils.CommonThreadPool;
import com.telvevex.supercanteen.common.utils.DateFormatUtil;
import com.telvevex.supercanteen.common.utils.DialogUtil;
import com.telvevex.supercanteen.common.utils.PatternUtils;
import com.telvevex.supercanteen.common.utils.PreferencesWrapper;
import com.telvevex.supercanteen.common.utils.SemaphoreUtil;
import com.telvevex.supercanteen.common.utils.ToastUtil;
import com.telvevex.supercanteen.common.utils.UiUtil;
import com.telvevex.supercanteen.module.merchant.domain.Merchant;
import com.telvevex.supercanteen.module.order.domain.CarryTask;
import com.telvevex.supercanteen.module.order.domain.CarryTaskStatus;
import com.telvevex.supercanteen.module.order.domain.DishPeriod;
import com.telvevex.supercanteen.module.order.domain.Order;
import com.telvevex.supercanteen.module.order.domain.OrderDetail;
import com.telvevex.supercanteen.module.order.domain.OrderStatus;
import com.telvevex.supercanteen.module.order.domain.OrderType;
import com.telvevex.supercanteen.module.order.domain.PayItemType;
import com.telvevex.supercanteen.module.order.domain.PayType;
import com.telvevex.supercanteen.module.order.domain.PublishCarryTaskRequest;
import com.telvevex.supercanteen.module.order.domain.ShoppingAble;
import com.telvevex.supercanteen.module.order.domain.ShoppingCart;
import com.telvevex.supercanteen.module.order.domain.SubmitDishOrderRequest;
import com.telvevex.supercanteen.module.order.domain.SubmitDishOrderResponse;
import com.telvevex.supercanteen.module.order.service.AbstractPayService;
import com.telvevex.supercanteen.module.order.service.OrderStatusListenerManager;
import com.telvevex.supercanteen.module.order.service.impl.AlipayPayService;
import com.telvevex.supercanteen.module.user.domain.Gender;
import com.telvevex.supercanteen.module.user.domain.LoadAccountStonesRequest;
import com.telvevex.supercanteen.module.user.domain.LoadStoneThresholdRequest;
import com.telvevex.supercanteen.module.user.domain.User;
import com.telvevex.supercanteen.module.user.service.IUserService;
import com.telvevex.supercanteen.module.user.service.impl.UserServiceImpl;
import com.sleepbot.datetimepicker.time.RadialPickerLayout;
import com.sleepbot.datetimepicker.time.TimePickerDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

/**
 * Registered as the click listener for the submit button, the three carry-task toggles and the two
 * stone step buttons; onClick tells them apart by view id.
 */
public class PayMainUI extends BaseFragmentActivity implements View.OnClickListener {

	// 时间选择器fragment的对外tag
	public static final String TIMEPICKER_TAG = "timepicker";
	/**
	 * Request code used when opening CarrytaskLeaveWordsUI; the edited text comes back through
	 * onActivityResult.
	 */
	private final static int REQUEST_TASK_LEAVEWORDS = 1;

	/**
	 * 被传递的订单，重建时从恢复栈中取出
	 */
	private Order<ShoppingAble> mOrder;

	/**
	 * Taken from the order, the intent extra "merchant" or saved state; its id is used when the
	 * cart is turned into an order, and it is attached to the order after submission.
	 */
	private Merchant mMerchant;
	/**
	 * 选择商家级菜品
	 */
	private ShoppingCart<ShoppingAble> mShoppingCart;

	/** 领餐时间 时段：早餐，午餐，晚餐 */
	private DishPeriod mPeriod;
	// 选择时间对话框
	private TimePickerDialog timePickerDialog;
	// 时间格式字符串
	private String timeString;
	// 餐厅领餐时间
	private TextView mCollarMealTime;
	/**
	 * 金额
	 */
	private TextView amountTextView;

	// 订单金额
	private float totalAmount;
	/**
	 * Found in the layout during initView. It receives the order, the pay item type and the carry
	 * task before each payImpl call, and reports the outcome to mPayCallback.
	 */
	private PayUI mPayFragment;

	// 今天或者明天订餐,默认为0,今天0、明天1
	private int mTodayOrTomorrow;
	/**
	 * Created first in onCreate, before any view wiring, because the stone repeat tasks and the
	 * delayed password screen are all posted to it.
	 */
	private Handler mHandler;

	// 备注
	private EditText mRemark;
	// 面向对象选择
	private Gender mRequiredGender = Gender.UNKNOWN;

	/**
	 * Besides being clickable, this view stores the load-complete and swipe-pending flags as tags,
	 * which onClick and CompoundLoadTask read.
	 */
	private View mPublishCarrytaskLayout;
	private Button mSubmitBtn;
	private EditText mMsisdn;
	private EditText mAddress;
	/**
	 * Holds the carry fee as an integer string. The add and subtract steps and publishCarryTask
	 * parse it, and it is reset to the threshold after each successful load.
	 */
	private TextView mStones;
	private TextView mToldWords;
	/**
	 * Stores its own open or closed state as a Boolean under TAG_SWIPE_STATE; initView sets it to
	 * false (closed).
	 */
	private View mSwipeLayout;
	private ImageView mSwipeArrow;
	/**
	 * The drawable level doubles as a flag: level 1 means the carry-task form is open, and
	 * submitAndPay publishes a task only in that case.
	 */
	private ImageView mPubTaskIndicator;
	private PreferencesWrapper mPreferences;
	/**
	 * A ProgressBar, not a dialog; it is visible only while CompoundLoadTask runs.
	 */
	private ProgressBar mProgressDialog;
	private CompoundLoadTask mCompoundLoadTask;
	private TextView mStoneBalanceView;
	/**
	 * Account stone balance from the last successful load; checkStonePay adds any fee above it to
	 * the displayed total.
	 */
	private int mStoneBalance;
	/**
	 * Minimum carry fee. Subtracting stops at this value and publishCarryTask rejects anything
	 * below it.
	 */
	private int mStoneThreshold;

	/**
	 * Set as the first step of initView. initData returns early until then, so a cart that arrives
	 * asynchronously cannot be rendered before the views are looked up.
	 */
	private boolean mInitialized;
	/**
	 * Becomes true only after the server accepts the carry task; after that, submitting skips
	 * publishing and only pays.
	 */
	private boolean mTaskPublished;
	private CarryTask mTask;
	/**
	 * Set by the pay success callback; publishCarryTask checks it so the same order is not paid
	 * twice.
	 */
	private boolean mPayedSuccess;

	/**
	 * Keys for View.setTag(int, Object). The three values are distinct, so each flag lives in its
	 * own slot on a view.
	 */
	private static final int TAG_SWIPE_STATE = 536870911;
	private static final int TAG_COMPOUND_LOAD_COMPLETE = 536870912;
	private static final int TAG_SWIPE_PENDING = 536870913;

	/**
	 * 加石记录数的task
	 */
	private final Runnable mAddStoneValueTask = new Runnable() {

		// Runs the increment and then reposts itself. For example, with a 500 ms long-press
		// timeout it repeats every 100 ms until the touch listener removes it.
		@Override
		public void run() {
			addStoneValue();
			// 按间隔重复执行
			mHandler.postDelayed(this, ViewConfiguration.getLongPressTimeout() / 5);
		}
	};

	/**
	 * 减石记录数的task
	 */
	private final Runnable mSubtractStoneValueTask = new Runnable() {

		// Same repeat scheme as the add task, but steps down; subtractStoneValue itself stops at
		// the threshold.
		@Override
		public void run() {
			subtractStoneValue();
			// 按间隔重复执行
			mHandler.postDelayed(this, ViewConfiguration.getLongPressTimeout() / 5);
		}
	};

	private IUserService mUserService;
	/**
	 * Opens the pay-password setup screen. It is posted with a delay from the error callback and
	 * removed in onDestroy, so it cannot start after this screen is gone.
	 */
	private final Runnable mSetPayPasswordTask = new Runnable() {
		@Override
		public void run() {
			Intent intent = new Intent(getApplication(), SetUpToPayThePasswordOne.class);
			startActivity(intent);
		}
	};

	private final AlipayPayService.PayCallback mPayCallback = new AlipayPayService.PayCallback() {

		@Override
		public void error(int code, String desc) {
			// A code equal to the PAIED status is treated as "already paid": payment listeners are
			// notified before the error text is shown.
			if (OrderStatus.PAIED.getStatus() == code && mOrder != null) {
				OrderStatusListenerManager.fireOrderPayed(mOrder.getOrderId());
			}

			// Code -1 shows a notice, then opens password setup 1000 ms later through
			// mSetPayPasswordTask.
			if (-1 == code) {
				Toast.makeText(PayMainUI.this, "你还没有设置初始支付密码，系统即将带你去设置", Toast.LENGTH_SHORT).show();
				mHandler.postDelayed(mSetPayPasswordTask, 1000);
			} else {
				Toast.makeText(PayMainUI.this, desc, Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void timeout() {
			Toast.makeText(PayMainUI.this, "支付请求超时", Toast.LENGTH_SHORT).show();
		}

		@Override
		public void success() {
			// The success screen shows the carry task as well when one was published for this
			// order.
			mPayedSuccess = true;
			if (mTaskPublished) {
				UiUtil.launchPayWithCarryTaskSuccessUI(PayMainUI.this, mOrder,
						mTask);
			} else {
				UiUtil.launchPaySuccessUI(PayMainUI.this, mOrder);
			}
			if (mOrder != null) {
				// Stamps the trade time and the chosen pay type onto the local order before
				// notifying listeners by order id.
				mOrder.setTradeTime(DateFormatUtil.formatDate("yyyy-MM-dd HH:mm:ss", new Date()));
				mOrder.setPayType(mPayFragment.getPayType());
				OrderStatusListenerManager.fireOrderPayed(mOrder.getOrderId());
			}
			// Returns result code 3 to the caller and closes this screen.
			setResult(3);
			finish();
		}
	};

	@Override
	protected void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// These keys are read back in onCreate (the order) and in initdata (everything else).
		bundle.putSerializable("saved_order", mOrder);
		bundle.putSerializable("saved_merchant", mMerchant);
		bundle.putSerializable("saved_period", mPeriod);
		bundle.putSerializable("saved_shoppingcart", mShoppingCart);
		bundle.putInt("today_or_tomorrow", mTodayOrTomorrow);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mHandler = new Handler();
		mPreferences = new PreferencesWrapper(this);

		// Saved state takes priority over the intent. The order must be known before initView,
		// because initView passes mOrder to the pay fragment.
		if (null != savedInstanceState) {
			mOrder = (Order<ShoppingAble>) savedInstanceState.getSerializable("saved_order");
		} else {
			String key = this.getIntent().getStringExtra("order_for_pay_transfer_key");
			if (!TextUtils.isEmpty(key)) {
				mOrder = (Order<ShoppingAble>) CommonThreadPool.getTransferedObject(key, 10000L);
			}
		}

		mUserService = new UserServiceImpl(this);

		setContentView(R.layout.pay_main_layout);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// initView must come before initdata: initdata writes to mCollarMealTime and hides rows,
		// and initData needs mInitialized to be set.
		initView();

		initdata(savedInstanceState);

	}

	private void initdata(Bundle savedInstanceState) {

		// Formats the picked time as two-digit HH:mm (9:05 becomes "09:05"). If checkCollarTime
		// rejects it, the label keeps its old time.
		final TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {

			@Override
			public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
				String s = String.format(Locale.getDefault(), "%02d:%02d", hourOfDay, minute);
				if (!checkCollarTime(s)) {
					return;
				}
				mCollarMealTime.setText(s);
			}
		};

		if (savedInstanceState != null) {
			// 重建Activity
			mMerchant = (Merchant) savedInstanceState.getSerializable("saved_merchant");
			mPeriod = (DishPeriod) savedInstanceState.getSerializable("saved_period");
			mShoppingCart = (ShoppingCart<ShoppingAble>) savedInstanceState.getSerializable("saved_shoppingcart");
			if (null != mShoppingCart) {
				mShoppingCart.initContext(this);
			}

			mTodayOrTomorrow = savedInstanceState.getInt("today_or_tomorrow");

			TimePickerDialog tpd = (TimePickerDialog) getSupportFragmentManager().findFragmentByTag(TIMEPICKER_TAG);
			if (tpd != null) {
				// A dialog restored by the fragment manager gets this instance's listener. If no
				// dialog was showing, a new one starting at the current time is created.
				tpd.setOnTimeSetListener(mTimeSetListener);
			} else {
				Calendar now = new GregorianCalendar();
				tpd = TimePickerDialog.newInstance(mTimeSetListener, now.get(Calendar.HOUR_OF_DAY),
						now.get(Calendar.MINUTE), true, true);
				tpd.setCloseOnSingleTapMinute(false);
			}
			timePickerDialog = tpd;

		} else {
			// 全新的Activity

			if (null != mOrder) {
				// 订单形式

				mMerchant = mOrder.getMerchant();
				mPeriod = mOrder.getPeriod();
				// In the order flow the pickup-time and remark rows are hidden, and no default
				// time is calculated.
				findViewById(R.id.scheduled_time).setVisibility(View.GONE);
				findViewById(R.id.remark_layout).setVisibility(View.GONE);

			} else {
				// 购物车形式

				mMerchant = (Merchant) this.getIntent().getSerializableExtra("merchant");
				mPeriod = (DishPeriod) this.getIntent().getSerializableExtra("period");
				mTodayOrTomorrow = this.getIntent().getIntExtra("today_or_tomorrow", 0);

				// The cart is fetched asynchronously, and initData renders it on arrival. On
				// timeout nothing happens, so the list and total stay empty.
				String key = this.getIntent().getStringExtra("shopping_cart_transfer_key");
				if (!TextUtils.isEmpty(key)) {
					CommonThreadPool.asyncGetTransferedObject(key,
							new CommonThreadPool.ResultReady<ShoppingCart<ShoppingAble>>() {
						@Override
						public void onResultReady(ShoppingCart<ShoppingAble> result) {
							mShoppingCart = result;
							initData();
						}

						@Override
						public void onTimeout() {
						}
					}, 10000L);
				}
			}

			// The default pickup time starts at the current time and is adjusted below by day and
			// period.
			Calendar calendar = new GregorianCalendar();
			int hour = calendar.get(Calendar.HOUR_OF_DAY);
			int minute = calendar.get(Calendar.MINUTE);
			timeString = String.format("%02d:%02d", hour, minute);
			switch (mTodayOrTomorrow) {
			case 0:
				// Today before 07:00 (for example 05:40) defaults to 07:30. From 22:00 on, the
				// order moves to tomorrow at 07:30. 21:59 stays today at 21:59.
				if (hour < 7) {
					timeString = String.format("%02d:%02d", 7, 30);
					calendar.set(Calendar.HOUR_OF_DAY, 7);
					calendar.set(Calendar.MINUTE, 30);
				} else if (hour > 21) {
					mTodayOrTomorrow = 1;
					calendar.set(Calendar.HOUR_OF_DAY, 7);
					calendar.set(Calendar.MINUTE, 30);
					timeString = String.format("%02d:%02d", 7, 30);
				}
				break;
			// For tomorrow the default depends on the period: breakfast 07:30, lunch 12:00, supper
			// 18:00. Any other period keeps the current time.
			case 1:
				switch (mPeriod) {
				case BREAKFIRST:
					timeString = String.format("%02d:%02d", 7, 30);
					calendar.set(Calendar.HOUR_OF_DAY, 7);
					calendar.set(Calendar.MINUTE, 30);
					break;
				case LUNCH:
					timeString = String.format("%02d:%02d", 12, 0);
					calendar.set(Calendar.HOUR_OF_DAY, 12);
					calendar.set(Calendar.MINUTE, 0);
					break;
				case SUPPER:
					timeString = String.format("%02d:%02d", 18, 0);
					calendar.set(Calendar.HOUR_OF_DAY, 18);
					calendar.set(Calendar.MINUTE, 0);
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
			mCollarMealTime.setText(timeString);
			// The picker opens at the computed time in 24-hour mode; tapping a minute does not
			// close it.
			timePickerDialog = TimePickerDialog.newInstance(mTimeSetListener, calendar.get(Calendar.HOUR_OF_DAY),
					calendar.get(Calendar.MINUTE), true, true);
			timePickerDialog.setCloseOnSingleTapMinute(false);
		}

		// In the order flow the list is rendered here; in the cart flow it is rendered once the
		// cart arrives.
		if (null != mOrder) {
			initData();
		}
	}

	@Override
	protected void onDestroy() {

		// Teardown: the load task is cancelled so its waiting thread is released, the delayed
		// password launch is removed, each pay service drops its fragment reference, and the
		// thread lock and dialogs are cleared.
		DialogUtil.clearThreadDialog();

		if (mCompoundLoadTask != null) {
			mCompoundLoadTask.cancel();
			mCompoundLoadTask = null;
		}

		mHandler.removeCallbacks(mSetPayPasswordTask);

		for (PayType type : PayType.values()) {
			AbstractPayService service = AbstractPayService.getPayService(type);
			if (null != service) {
				service.clearPayFragment();
			}

		}
		SemaphoreUtil.clearThreadLock();
		DialogUtil.dropDialogs();
		
		super.onDestroy();
	}

	private void initView() {
		mInitialized = true;
		amountTextView = (TextView) findViewById(R.id.amount);
		RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radioGroup);

		mCollarMealTime = (TextView) findViewById(R.id.time_picker);
		mRemark = (EditText) findViewById(R.id.remark);
		// The picker is shown under TIMEPICKER_TAG so that after recreation initdata can find it
		// and reattach the listener.
		mCollarMealTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				timePickerDialog.show(getSupportFragmentManager(), TIMEPICKER_TAG);
			}
		});

		// The chosen gender is copied into the carry task in publish; "all" maps to
		// Gender.UNKNOWN.
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.radio_all:
					mRequiredGender = Gender.UNKNOWN;
					break;
				case R.id.radio_schoolboy:
					mRequiredGender = Gender.MALE;
					break;
				case R.id.radio_schoolgirl:
					mRequiredGender = Gender.FEMALE;
					break;
				default:
					break;
				}
			}
		});

		mPayFragment = (PayUI) getSupportFragmentManager().findFragmentById(R.id.pay_fragment);
		// The callback is set before any payment can start. mOrder is still null in the cart flow
		// and is set again in submitAndPay.
		mPayFragment.setPayCallback(mPayCallback);
		mPayFragment.setOrder(mOrder);

		mSwipeLayout = findViewById(R.id.swipelayout);
		mSwipeLayout.setTag(TAG_SWIPE_STATE, false);

		mSwipeArrow = (ImageView) findViewById(R.id.task_arrow);
		mSwipeArrow.setOnClickListener(this);

		mPubTaskIndicator = (ImageView) findViewById(R.id.pub_task);
		mPubTaskIndicator.setOnClickListener(this);

		mPublishCarrytaskLayout = findViewById(R.id.publish_task_layout);
		mPublishCarrytaskLayout.setOnClickListener(this);

		mSubmitBtn = (Button) findViewById(R.id.submit);
		mSubmitBtn.setOnClickListener(this);

		mMsisdn = (EditText) findViewById(R.id.msisdn);
		mAddress = (EditText) findViewById(R.id.address);
		mStones = (TextView) findViewById(R.id.stones);

		// The phone number is prefilled from the active user. The address is prefilled from
		// preferences under a per-user key, and every edit is saved back under the same key.
		mMsisdn.setText(this.getActiveUser().getMsisdn());
		mAddress.setText(mPreferences.getPreferencesStringValue("telvevex.carrytask.address.prefix."
				+ this.getActiveUser().getUserId()));
		mAddress.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				mPreferences.setPreferencesStringValue(
						"telvevex.carrytask.address.prefix." + getActiveUser().getUserId(), s.toString());
			}
		});

		mToldWords = (TextView) findViewById(R.id.told_words);
		// Opens the leave-words editor seeded with the current text; the result arrives in
		// onActivityResult.
		mToldWords.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(getApplicationContext(), CarrytaskLeaveWordsUI.class);
				i.putExtra("leave_words", mToldWords.getText().toString());
				startActivityForResult(i, REQUEST_TASK_LEAVEWORDS);

			}
		});

		mProgressDialog = (ProgressBar) findViewById(R.id.pb_loading);
		this.findViewById(R.id.subtract_stone_indicator).setOnClickListener(this);
		this.findViewById(R.id.add_stone_indicator).setOnClickListener(this);

		// Returning false lets the normal click fire too: a tap steps once through onClick, and
		// holding past the long-press timeout starts repeated steps until release. ACTION_CANCEL
		// stops them and consumes the event.
		findViewById(R.id.add_stone_indicator).setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mHandler.postDelayed(mAddStoneValueTask, ViewConfiguration.getLongPressTimeout());
					break;
				case MotionEvent.ACTION_UP:
					mHandler.removeCallbacks(mAddStoneValueTask);
					break;
				case MotionEvent.ACTION_CANCEL:
					mHandler.removeCallbacks(mAddStoneValueTask);
					return true;
				default:
					break;
				}

				return false;
			}
		});

		findViewById(R.id.subtract_stone_indicator).setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mHandler.postDelayed(mSubtractStoneValueTask, ViewConfiguration.getLongPressTimeout());
					break;
				case MotionEvent.ACTION_UP:
					mHandler.removeCallbacks(mSubtractStoneValueTask);
					break;
				case MotionEvent.ACTION_CANCEL:
					mHandler.removeCallbacks(mSubtractStoneValueTask);
					return true;
				default:
					break;
				}

				return false;
			}
		});

		mStoneBalanceView = (TextView) findViewById(R.id.stoneBalance);

		// Loading starts right away so the balance and threshold are usually ready by the time the
		// carry-task form is opened.
		mCompoundLoadTask = new CompoundLoadTask();
		mCompoundLoadTask.execute();
	}

	/**
	 * Toggles the carry-task form. Opening it shows the layout, switches the button to "pay and
	 * publish" and sets the indicator level to 1; closing it reverses all three.
	 */
	private void applySwipeAnimation() {
		boolean state = (Boolean) mSwipeLayout.getTag(TAG_SWIPE_STATE);

		if (!state) {
			mSubmitBtn.setText(R.string.pay_and_publish);
			mSwipeLayout.setVisibility(View.VISIBLE);
			mPubTaskIndicator.getDrawable().setLevel(1);
		} else {
			mSubmitBtn.setText(R.string.pay);
			mSwipeLayout.setVisibility(View.GONE);
			mPubTaskIndicator.getDrawable().setLevel(0);
		}

		mSwipeLayout.setTag(TAG_SWIPE_STATE, !state);
	}

	private void publishCarryTask() {

		// If the task is already published, a retry only pays again, and not at all once a payment
		// has succeeded.
		if (mTaskPublished) {
			// 任务已发布，只需执行支付
			if (!mPayedSuccess) {
				// 防止重复支付
				mPayFragment.payImpl();
			}
		} else {
			String leaveWords = mToldWords.getText().toString().trim();
			String address = mAddress.getText().toString().trim();
			String msisdn = mMsisdn.getText().toString().trim();
			String stonesToPay = mStones.getText().toString().trim();

			int stones = 0;

			// Checks run in order — address, phone present, phone format — and only the first
			// failure is shown.
			if (TextUtils.isEmpty(address)) {
				Toast.makeText(this, "请填写地址", Toast.LENGTH_SHORT).show();
			} else if (TextUtils.isEmpty(msisdn)) {
				Toast.makeText(this, "请填写手机号", Toast.LENGTH_SHORT).show();
			} else if (!PatternUtils.isValidMsisdn(msisdn)) {
				Toast.makeText(this, "请填写正确的手机号", Toast.LENGTH_SHORT).show();
			} else {
				// An empty fee field counts as 0, so it fails whenever the threshold is above 0.
				if (!TextUtils.isEmpty(stonesToPay)) {
					stones = Integer.parseInt(stonesToPay);
				}
				if (stones < mStoneThreshold) {
					ToastUtil.toast(this, String.format("捎带金不能少于 %d 元", mStoneThreshold));
				} else {
					publish(leaveWords, address, msisdn, stones);
				}
			}
		}

	}

	private void publish(String leaveWords, String address, String msisdn, int stones) {
		// If another submission holds the thread lock, this call does nothing.
		if (SemaphoreUtil.tryThreadLock()) {
			DialogUtil.showProgressDialog(this, "提示", "正在发布任务...");
			final PublishCarryTaskRequest ctRequest = new PublishCarryTaskRequest();
			final CarryTask task = new CarryTask();
			task.setPubUser(this.getActiveUser());
			// Built from mOrder, which is set on every path that reaches publish: onClick calls
			// submitAndPay only with an order, and submitOrderInner sets mOrder first.
			task.setOrderId(mOrder.getOrderId());
			task.setCanteenId(mOrder.getMerchant().getCanteen().getCanteenId());
			task.setAddress(address);
			task.setMsisdn(msisdn);
			task.setStones(stones);
			task.setWords(leaveWords);
			task.setStatus(CarryTaskStatus.WAIT_TO_DELIVER);
			task.setRequireGender(mRequiredGender);

			ctRequest.setCarryTask(task);

			AbstractAsyncRequest<?, ?, CarryTask> ah = new AbstractAsyncRequest<Void, Void, CarryTask>(this, ctRequest);
			ah.setHttpRequestCallback(new HttpRequestCallbackAdapter<CarryTask>() {

				@Override
				public void notifySingleObject(CarryTask result) {
					notifySingleObject(0, result);
				}

				@Override
				public void notifySingleObject(int code, CarryTask result) {
					// On success the order becomes a CARRY order, the lock is released, and the
					// payment starts with the new carry task attached.
					mTaskPublished = true;
					mTask = result;
					mOrder.setOrderType(OrderType.CARRY);
					OrderStatusListenerManager.fireCarryTaskCreated(result);
					DialogUtil.dismissProgressDialog();
					SemaphoreUtil.releaseIfNecessaryForThreadLock();

					Toast.makeText(PayMainUI.this, "任务发布成功", Toast.LENGTH_SHORT).show();
					mPayFragment.setPayItemType(PayItemType.ORDER);
					mPayFragment.setCarryTask(mTask);
					mPayFragment.payImpl();
				}

				@Override
				public void notifyError(int code, String description) {
					DialogUtil.dismissProgressDialog();
					SemaphoreUtil.releaseIfNecessaryForThreadLock();

					// An error code equal to WAIT_TO_DELIVER notifies listeners with the locally
					// built task and shows no toast. mTaskPublished stays false, so the next
					// submit publishes again.
					if (CarryTaskStatus.WAIT_TO_DELIVER.getStatus() == code) {
						OrderStatusListenerManager.fireCarryTaskCreated(task);
					} else {
						Toast.makeText(PayMainUI.this, description, Toast.LENGTH_SHORT).show();
					}
				}

				@Override
				public void notifyTimeout() {
					Toast.makeText(PayMainUI.this, "发布任务超时", Toast.LENGTH_SHORT).show();
					DialogUtil.dismissProgressDialog();
					SemaphoreUtil.releaseIfNecessaryForThreadLock();
				}
			});

			ctRequest.setRequestHandle(ah);
			ah.setParseType(AbstractAsyncRequest.ParseType.SINGLE_OBJECT);
			ctRequest.sendRequest();
		}
	}

	/**
	 * The result goes into the shared Context holder rather than the activity fields, and counts
	 * the latch down once. Errors and timeouts are passed to the task, which releases the latch
	 * fully.
	 */
	private AbstractAsyncRequest<?, ?, Integer> loadStones(final CountDownLatch latch, final CompoundLoadTask task,
			final Context context) {
		LoadAccountStonesRequest lasRequest = new LoadAccountStonesRequest();
		lasRequest.setUserId(mUserService.loadActiveUser().getUserId());
		AbstractAsyncRequest<?, ?, Integer> ah = new AbstractAsyncRequest<Void, Void, Integer>(
				this.getApplicationContext(), lasRequest);
		ah.setHttpRequestCallback(new HttpRequestCallbackAdapter<Integer>() {
			@Override
			public void notifyPrimitiveResult(String result, Integer value) {
				context.mStones = value;

				latch.countDown();
			}

			@Override
			public void notifyError(int code, String description) {
				task.notifyError();
			}

			@Override
			public void notifyTimeout() {
				task.notifyTimeout();
			}
		});

		lasRequest.setRequestHandle(ah);
		ah.setParseType(AbstractAsyncRequest.ParseType.PRIMITIVE);
		lasRequest.sendRequest();

		return ah;
	}

	/**
	 * Same pattern as loadStones, but the value is stored as the threshold.
	 */
	private AbstractAsyncRequest<?, ?, Integer> loadStoneThreshold(final CountDownLatch latch,
			final CompoundLoadTask task, final Context context) {
		LoadStoneThresholdRequest req = new LoadStoneThresholdRequest();

		req.setUserId(mUserService.loadActiveUser().getUserId());
		AbstractAsyncRequest<?, ?, Integer> ah = new AbstractAsyncRequest<Void, Void, Integer>(
				this.getApplicationContext(), req);
		ah.setHttpRequestCallback(new HttpRequestCallbackAdapter<Integer>() {
			@Override
			public void notifyPrimitiveResult(String result, Integer value) {
				context.mStoneThreshold = value;

				latch.countDown();
			}

			@Override
			public void notifyError(int code, String description) {
				task.notifyError();
			}

			@Override
			public void notifyTimeout() {
				task.notifyTimeout();
			}
		});

		req.setRequestHandle(ah);
		ah.setParseType(AbstractAsyncRequest.ParseType.PRIMITIVE);
		req.sendRequest();

		return ah;
	}

	private User getActiveUser() {
		if (null == mUserService) {
			mUserService = new UserServiceImpl(this);
		}
		return mUserService.loadActiveUser();
	}

	/**
	 * The total is recomputed for the new value before the field is updated; there is no upper
	 * limit on the fee.
	 */
	private void addStoneValue() {
		String stonesToPay = mStones.getText().toString().trim();
		int stones = Integer.parseInt(stonesToPay);
		checkStonePay(stones, 1);
		mStones.setText(String.valueOf(stones + 1));
	}

	/**
	 * The total grows only by the part of the fee above the balance. Example: total 20.0, balance
	 * 3, fee 4 stepping +1 gives 5 > 3, so the label shows 20 + 5 - 3 = 22.0.
	 */
	private void checkStonePay(int stones, int val) {
		if (stones + val <= mStoneBalance) {
			amountTextView.setText("合计：" + String.format("%.1f", totalAmount));
		} else {
			amountTextView.setText("合计：" + String.format("%.1f", totalAmount + stones + val - mStoneBalance));
		}
	}

	private void subtractStoneValue() {
		String stonesToPay = mStones.getText().toString().trim();
		int stones = Integer.parseInt(stonesToPay);
		// The fee only goes down while it is above the threshold. With threshold 2, a fee of 3
		// becomes 2, and at 2 nothing changes.
		if (stones > mStoneThreshold) {
			checkStonePay(stones, -1);
			mStones.setText(String.valueOf(stones - 1));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.submit:
			if (null == mOrder) {
				// 购物车形式
				submitOrderInner();
			} else {
				// 订单形式
				submitAndPay();
			}
			break;

		case R.id.publish_task_layout:
		case R.id.pub_task:
		case R.id.task_arrow:
			// If the load has finished, the form toggles. Otherwise the click is remembered as
			// pending and the load restarts; onPostExecute replays the click once the data is in.
			Boolean value = (Boolean) mPublishCarrytaskLayout.getTag(TAG_COMPOUND_LOAD_COMPLETE);
			if (value != null && value) {
				mPublishCarrytaskLayout.setTag(TAG_SWIPE_PENDING, false);
				applySwipeAnimation();
			} else {
				mPublishCarrytaskLayout.setTag(TAG_SWIPE_PENDING, true);
				mCompoundLoadTask = new CompoundLoadTask();
				mCompoundLoadTask.execute();
			}

			break;
		case R.id.subtract_stone_indicator:
			subtractStoneValue();
			break;
		case R.id.add_stone_indicator:
			addStoneValue();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Any RESULT_OK result is treated as leave-words text, whatever the request code.
		if (RESULT_OK == resultCode) {
			mToldWords.setText(data.getStringExtra("leave_words"));
		}
	}

	/**
	 * 提交订单
	 */
	protected void submitOrderInner() {
		// A missing or empty cart does nothing.
		if (null != mShoppingCart && mShoppingCart.getTotalItemCount() != 0) {

			String collarTime = mCollarMealTime.getText().toString().trim();
			if (TextUtils.isEmpty(collarTime)) {
				ToastUtil.toast(this, "请选择领餐时间");
			} else {
				// The lock keeps a second submit from starting while this request is in flight.
				if (SemaphoreUtil.tryThreadLock()) {
					DialogUtil.showProgressDialog(this, getString(R.string.title_submit_order),
							getString(R.string.submit_order_in_progress));

					// 获得订单
					final Order<ShoppingAble> order = mShoppingCart.prepareOrder(mMerchant.getMerchantId(),
							OrderType.PURCHASE, mPeriod);
					// 领餐时间
					order.setCollarTime(collarTime);
					order.setLeaveWords(mRemark.getText().toString().trim());
					final SubmitDishOrderRequest mRequestOrder = new SubmitDishOrderRequest();
					mRequestOrder.setOrder(order);
					// 0表示今天，1表示明天
					mRequestOrder.setTodayOrTomorrow(mTodayOrTomorrow);

					AbstractAsyncRequest<?, ?, SubmitDishOrderResponse> mRequestHandle = 
							new AbstractAsyncRequest<Void, Void, SubmitDishOrderResponse>(this, mRequestOrder);

					mRequestHandle.setHttpRequestCallback(new HttpRequestCallbackAdapter<SubmitDishOrderResponse>() {
						@Override
						public void notifySingleObject(SubmitDishOrderResponse result) {
							notifySingleObject(0, result);
						}

						@Override
						public void notifySingleObject(int what, SubmitDishOrderResponse result) {
							DialogUtil.dismissProgressDialog();
							SemaphoreUtil.releaseIfNecessaryForThreadLock();

							// A null response counts as failure. On success the local order gets
							// its id, merchant and update time and becomes mOrder, so later
							// submits take the order flow.
							if (null == result) {
								// 提交订单失败
								ToastUtil.toast(getApplicationContext(), R.string.submit_order_failed);
							} else {
								// 在order中设置orderId
								order.setOrderId(result.getOrderId());
								order.setMerchant(mMerchant);
								order.setUpdateTime(DateFormatUtil.formatDate("yyyy-MM-dd HH:mm:ss", new Date()));
								mOrder = order;
								Log.i("------mOrder",mOrder.toString());
								ToastUtil.toast(getApplicationContext(), R.string.submit_order_succeeded);

								// Only an UNPAIED status starts payment automatically.
								if (OrderStatus.UNPAIED == result.getStatus()) {
									// 提交订单成功且未支付，立即发起支付
									submitAndPay();
								}
							}
						}

						@Override
						public void notifyError(int code, String description) {
							ToastUtil.toast(getApplicationContext(), description);
							DialogUtil.dismissProgressDialog();
							SemaphoreUtil.releaseIfNecessaryForThreadLock();
						}

						@Override
						public void notifyTimeout() {
							ToastUtil.toast(getApplicationContext(), R.string.timedout_submiting_order);
							DialogUtil.dismissProgressDialog();
							SemaphoreUtil.releaseIfNecessaryForThreadLock();
						}
					});

					mRequestOrder.setRequestHandle(mRequestHandle);
					mRequestHandle.setParseType(AbstractAsyncRequest.ParseType.SINGLE_OBJECT);
					mRequestOrder.sendRequest();
				}
			}
		}

	}

	/**
	 * 判断领餐时间是否符合要求
	 */
	private boolean checkCollarTime(String collarTime) {
		// Only the hour of an "HH:mm" string is checked: breakfast 06–09, lunch 10–14, supper
		// 15–21 inclusive. For example, "21:45" passes for supper. An unknown period fails without
		// a toast.
		boolean flag = true;
		String[] collarTimeHourMinute = collarTime.split(":");
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, Integer.valueOf(collarTimeHourMinute[0]));
		calendar.set(Calendar.MINUTE, Integer.valueOf(collarTimeHourMinute[1]));

		final int HOUR_OF_DAY = calendar.get(Calendar.HOUR_OF_DAY);
		switch (mPeriod) {
		case BREAKFIRST:
			if (HOUR_OF_DAY >= 6 && HOUR_OF_DAY < 10) {

			} else {
				ToastUtil.toast(this, "领餐时间不能超出早餐时间");
				flag = false;
			}
			break;
		case LUNCH:
			if (HOUR_OF_DAY >= 10 && HOUR_OF_DAY < 15) {

			} else {
				ToastUtil.toast(this, "领餐时间不能超出午餐时间");
				flag = false;
			}
			break;
		case SUPPER:
			if (HOUR_OF_DAY >= 15 && HOUR_OF_DAY <= 21) {

			} else {
				ToastUtil.toast(this, "领餐时间不能超出晚餐时间");
				flag = false;
			}
			break;
		default:
			flag = false;
			break;
		}
		return flag;
	}

	private void initData() {
		// Returns early until initView has run, because rendering needs the list, amount and
		// submit views.
		if (!mInitialized) {
			return;
		}

		if (null != mShoppingCart) {
			// The cart takes precedence over the order. The total is reset to 0 here before the
			// cart sums are added.
			totalAmount = 0;
			List<ShoppingAble> dishList = mShoppingCart.getItems();
			displayDishListItems(dishList);
		} else {
			if (null != mOrder) {
				List<OrderDetail<ShoppingAble>> orderDetails = mOrder.getDetailList();
				displayDetailItems(orderDetails);
				// A missing status is treated the same as unpaid for the button label.
				if (null == mOrder.getOrderStatus() || OrderStatus.UNPAIED == mOrder.getOrderStatus()) {
					mSubmitBtn.setText("去支付");
				}
			}
		}
	}

	/**
	 * Each row shows name "X" count and price × count with one decimal, and adds that amount to
	 * totalAmount. For example, 3.5 × 2 shows "7.0". The total label is set even when the list is
	 * empty.
	 */
	private void displayDishListItems(List<ShoppingAble> dishList) {
		if (null != dishList && !dishList.isEmpty()) {

			ShoppingAble shoppingAble;
			int itemCount;
			LinearLayout list = (LinearLayout) findViewById(R.id.list);
			LayoutInflater inflater = LayoutInflater.from(this.getApplication());
			LinearLayout listItem;
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			for (int i = 0; i < dishList.size(); i++) {
				listItem = (LinearLayout) inflater.inflate(R.layout.shopping_cart_dish_item_listview_layout, list,
						false);
				shoppingAble = dishList.get(i);
				itemCount = mShoppingCart.getItemCount(shoppingAble.getShoppingId());
				totalAmount += shoppingAble.getPrice() * mShoppingCart.getItemCount(shoppingAble.getShoppingId());
				((TextView) listItem.findViewById(R.id.dishname)).setText(shoppingAble.getCommodity().getName() + "X"
						+ itemCount);
				((TextView) listItem.findViewById(R.id.money)).setText(String.format("%.1f", shoppingAble.getPrice()
						* itemCount));
				list.addView(listItem, params);
			}
		}

		amountTextView.setText("合计：" + String.format("%.1f", totalAmount));
	}

	/**
	 * Same rendering as the cart list, but the count and price come from each OrderDetail.
	 */
	private void displayDetailItems(List<OrderDetail<ShoppingAble>> orderDetails) {
		if (orderDetails != null && !orderDetails.isEmpty()) {
			LinearLayout list = (LinearLayout) findViewById(R.id.list);
			LayoutInflater inflater = LayoutInflater.from(this.getApplication());
			final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			OrderDetail<ShoppingAble> dish;
			int itemCount;
			LinearLayout item;
			final int size = orderDetails.size();
			for (int i = 0; i < size; i++) {
				dish = orderDetails.get(i);
				itemCount = dish.getCount();
				totalAmount += dish.getPrice() * itemCount;
				item = (LinearLayout) inflater.inflate(R.layout.shopping_cart_dish_item_listview_layout, list, false);
				((TextView) item.findViewById(R.id.dishname)).setText(dish.getCommodity().getName() + "X" + itemCount);
				((TextView) item.findViewById(R.id.money)).setText(String.format("%.1f", dish.getPrice() * itemCount));
				list.addView(item, params);
			}
		}

		amountTextView.setText("合计：" + String.format("%.1f", totalAmount));
	}

	/**
	 * 提交并执行支付
	 */
	private void submitAndPay() {

		// The fragment is given mOrder again because in the cart flow it only exists after
		// submission.
		mPayFragment.setOrder(mOrder);

		// If checkPayType returns false, nothing further happens here.
		if (mPayFragment.checkPayType()) {

			// A task is published first only if none is published yet and the form is open
			// (indicator level 1). Otherwise only the order is paid, with no carry task.
			if (!mTaskPublished && mPubTaskIndicator.getDrawable().getLevel() == 1) {
				publishCarryTask();
			} else {
				mPayFragment.setPayItemType(PayItemType.ORDER);
				mPayFragment.setCarryTask(null);
				mPayFragment.payImpl();
			}

		}

	}

	/**
	 * 捎带金组合加载任务
	 */
	private final class CompoundLoadTask extends AsyncTask<Void, Void, Void> {
		/**
		 * The latch blocks doInBackground until both requests have reported. The handles are kept
		 * so an error can cancel both requests.
		 */
		private CountDownLatch mLatch;
		private List<AsyncTask<?, ?, ?>> mRequestHandles;
		private Context mContext;

		public CompoundLoadTask() {
			// Count 2, one for each request started in onPreExecute.
			mLatch = new CountDownLatch(2);
			mRequestHandles = new ArrayList<AsyncTask<?, ?, ?>>(2);
			mContext = new Context();
		}

		/**
		 * Counting down twice releases doInBackground even if no request has answered, before the
		 * task itself is cancelled.
		 */
		private void cancel() {
			mLatch.countDown();
			mLatch.countDown();
			super.cancel(true);
			DialogUtil.dismissProgressDialog();
		}

		@Override
		protected void onPreExecute() {
			// Both requests start on the UI thread; doInBackground only waits for them.
			super.onPreExecute();

			mProgressDialog.setVisibility(View.VISIBLE);

			mRequestHandles.add(loadStones(mLatch, this, mContext));
			mRequestHandles.add(loadStoneThreshold(mLatch, this, mContext));
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			mProgressDialog.setVisibility(View.GONE);
			// Results are copied into the activity only if the task was not cancelled and neither
			// request failed.
			if (!isCancelled() && mContext.mSuccess) {
				mPublishCarrytaskLayout.setTag(TAG_COMPOUND_LOAD_COMPLETE, true);

				// For a balance of 12 the text is "(12元)". indexOf("元") is 3 and length - 1 is 4,
				// so the image span replaces just the 元 character.
				SpannableString ss = new SpannableString(String.format("(%d元)", mContext.mStones));
				Drawable drawable = getResources().getDrawable(R.drawable.gold);
				drawable.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.gold_width), getResources()
						.getDimensionPixelSize(R.dimen.gold_height));
				ss.setSpan(new ImageSpan(drawable), ss.toString().indexOf("元"), ss.toString().length() - 1,
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				mStoneBalanceView.setText(ss);
				mStoneThreshold = mContext.mStoneThreshold;
				mStoneBalance = mContext.mStones;
				// The fee field resets to the threshold; the total label is not recalculated here.
				mStones.setText(String.valueOf(mStoneThreshold));

				// Replays a click that arrived before the data was loaded, which now toggles the
				// form.
				Boolean pending = (Boolean) mPublishCarrytaskLayout.getTag(TAG_SWIPE_PENDING);
				if (pending != null && pending) {
					mPublishCarrytaskLayout.performClick();
				}
			}

		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Returns once both requests have counted down, or once an error, timeout or
				// cancel has counted down twice.
				mLatch.await();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * Marks failure, cancels both requests and counts down twice so the waiting thread
		 * returns. An extra count-down on a latch already at zero has no effect.
		 */
		private void notifyError() {
			mContext.mSuccess = false;
			for (AsyncTask<?, ?, ?> ah : mRequestHandles) {
				ah.cancel(true);
			}
			mLatch.countDown();
			mLatch.countDown();
		}

		private void notifyTimeout() {
			mContext.mSuccess = false;
			for (AsyncTask<?, ?, ?> ah : mRequestHandles) {
				ah.cancel(true);
			}
			mLatch.countDown();
			mLatch.countDown();
		}
	}

	/**
	 * Holder filled by the request callbacks and read in onPostExecute. mSuccess starts true and
	 * is cleared by any error or timeout.
	 */
	private static final class Context {
		private int mStoneThreshold;
		private int mStones;
		private boolean mSuccess = true;
	}

}
