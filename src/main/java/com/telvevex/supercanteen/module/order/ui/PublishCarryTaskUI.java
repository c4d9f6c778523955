/*
 * Lets the user publish a carry task for an existing order and pay its fee. On start,
 * CompoundLoadTask sends two HTTP requests, one for the user's stone balance and one for the
 * minimum stone amount, and a background thread waits on a latch until both answer or one fails;
 * only then is the stone stepper filled and the publish button enabled. The publish button checks
 * the address, phone and stone amount, then sends a PublishCarryTaskRequest under SemaphoreUtil's
 * thread lock. On success the page either closes or hands the returned task to the PayUI fragment,
 * whose result arrives through mPayCallback. mTaskPublished and mPayedSuccess make later presses
 * retry only the payment.
 */
package com.telvevex.supercanteen.module.order.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.common.http.AbstractAsyncRequest;
import com.telvevex.supercanteen.common.http.AbstractAsyncRequest.ParseType;
import com.telvevex.supercanteen.common.http.HttpRequestCallbackAdapter;
import com.telvevex.supercanteen.common.ui.BaseFragmentActivity;
import com.telvevex.supercanteen.common.utils.DialogUtil;
import com.telvevex.supercanteen.common.utils.PatternUtils;
import com.telvevex.supercanteen.common.utils.PreferencesWrapper;
import com.telvevex.supercanteen.common.utils.SemaphoreUtil;
import com.telvevex.supercanteen.common.utils.ToastUtil;
import com.telvevex.supercanteen.module.order.domain.CarryTask;
import com.telvevex.supercanteen.module.order.domain.CarryTaskStatus;
import com.telvevex.supercanteen.module.order.domain.PayItemType;
import com.telvevex.supercanteen.module.order.domain.PayType;
import com.telvevex.supercanteen.module.order.domain.PublishCarryTaskRequest;
import com.telvevex.supercanteen.module.order.service.AbstractPayService;
import com.telvevex.supercanteen.module.order.service.OrderStatusListenerManager;
import com.telvevex.supercanteen.module.order.service.impl.AlipayPayService;
import com.telvevex.supercanteen.module.user.domain.Gender;
import com.telvevex.supercanteen.module.user.domain.LoadAccountStonesRequest;
import com.telvevex.supercanteen.module.user.domain.LoadStoneThresholdRequest;
import com.telvevex.supercanteen.module.user.domain.User;
import com.telvevex.supercanteen.module.user.service.IUserService;
import com.telvevex.supercanteen.module.user.service.impl.UserServiceImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * One onClick switch routes clicks by view id; ids without a case, such as balance_pay_layout,
 * fall to the default and do nothing.
 */
public class PublishCarryTaskUI extends BaseFragmentActivity implements OnClickListener {
	
	/**
	 * Consecutive integer keys around 1 << 29 for View.setTag(int, Object); the framework rejects
	 * keys whose top byte is below 2, and these values have 0x1F or 0x20 there.
	 */
	private static final int TAG_WXPAY = (1 << 29) - 1;
	private static final int TAG_ALIPAY = 1 << 29;
	private static final int TAG_BALANCE_PAY = (1 << 29) + 1;
	private static final int TAG_SWIPE_STATE = (1 << 29) + 2;
	
	/**
	 * 下拉完毕
	 */
	private static final int TAG_COMPOUND_LOAD_COMPLETE = (1 << 29) + 3;
	
	/**
	 * 下拉动作是否有效
	 */
	private static final int TAG_SWIPE_PENDING = (1 << 29) + 4;
	
	/**
	 * 请求的requestCode
	 */
	private static final int REQUEST_TASK_LEAVEWORDS = 1;
	
	/**
	 * Gender a carrier must have, where UNKNOWN means anyone; the radio group sets it and publish
	 * copies it into the task.
	 */
	private Gender mRequiredGender = Gender.UNKNOWN;
	
	private PayUI mPayFragment;
	private TextView mLeaveWords, mAddress, mMsisdn, mToldWords;
	private ImageView mArrowDown;
	private Button mPublishBtn;
	private TextView mStones, mStoneBalanceView;
	/**
	 * The order and canteen ids come from the launching intent; canteen_id falls back to 0 when
	 * absent.
	 */
	private String mOrderId;
	private int mCanteenId;
	
	/**
	 * mTaskPublished turns the publish button into a pay-retry button, and mPayedSuccess then
	 * stops further pay attempts.
	 */
	private boolean mPayedSuccess;
	private boolean mTaskPublished;
	private IUserService mUserService;
	
	/**
	 * 当前的余额
	 */
	private float mBalance;
	
	private ProgressBar mProgressDialog;
	
	private PreferencesWrapper mPreferences;
	/**
	 * Set only when CompoundLoadTask succeeds; mStoneThreshold is both the stepper's starting
	 * value and its lower bound, and mStoneBalance feeds the balance-pay check.
	 */
	private int mStoneBalance;
	private int mStoneThreshold;
	private CarryTask mTask;
	
	private CompoundLoadTask mCompoundLoadTask;
	private View mSwipeLayout;

	/**
	 * 是否还没有支付
	 */
	private boolean mPending2Pay;
	
	private View mPublishCarrytaskLayout;
	private Handler mHandler;
	/**
	 * Repeats while the add indicator is held: each run adds one and reposts itself after a fifth
	 * of the long-press timeout, so with a 500 ms timeout it steps every 100 ms until ACTION_UP or
	 * ACTION_CANCEL removes it.
	 */
	private final Runnable mAddStoneValueTask = new Runnable() {

		@Override
		public void run() {
			addStoneValue();
			mHandler.postDelayed(mAddStoneValueTask, ViewConfiguration.getLongPressTimeout() / 5);
		}
	};
	
	/**
	 * Mirror of the add loop; subtractStoneValue stops changing the value at mStoneThreshold, but
	 * the runnable keeps reposting until the touch ends.
	 */
	private final Runnable mSubtractStoneValueTask = new Runnable() {

		@Override
		public void run() {
			subtractStoneValue();
			mHandler.postDelayed(mSubtractStoneValueTask, ViewConfiguration.getLongPressTimeout() / 5);
		}
	};
	
	private final Runnable mFinishTask = new Runnable() {

		@Override
		public void run() {
			// 关闭本页面
			finish();
		}
	};
	
	private final Runnable mSetPayPasswordTask = new Runnable() {

		@Override
		public void run() {
			// 没有设置支付密码，显示设置密码页面
			Intent intent = new Intent(getApplication(), SetUpToPayThePasswordOne.class);
			startActivity(intent);
		}
	};
	
	@Override
	protected void onDestroy() {
		
		// Asks the pay service for each PayType to clear its pay fragment; a type for which
		// getPayService returns null is skipped.
		for (PayType pt : PayType.values()) {
			AbstractPayService service = AbstractPayService.getPayService(pt);
			if (null != service) {
				service.clearPayFragment();
			}
		}
		
		// 防呆锁
		SemaphoreUtil.clearThreadLock();
		
		DialogUtil.dropDialogs();
		
		// Cancelling counts the latch down, so the waiting background thread returns instead of
		// blocking past the activity's life.
		if (null != mCompoundLoadTask) {
			mCompoundLoadTask.cancel();
			mCompoundLoadTask = null;
		}
		
		// Pending delayed runnables are removed here because mFinishTask and mSetPayPasswordTask
		// would otherwise call finish or start an activity after destruction.
		mHandler.removeCallbacks(mAddStoneValueTask);
		mHandler.removeCallbacks(mFinishTask);
		mHandler.removeCallbacks(mSetPayPasswordTask);
		super.onDestroy();
	}
	
	private AlipayPayService.PayCallback mPayCallback = new AlipayPayService.PayCallback() {
		
		@Override
		public void error(int errorCode, String desc) {
			// An error code of -1 means no pay password is set; the toast shows first, and the
			// setup page opens one second later.
			if (-1 == errorCode) {
				// 没有初始支付密码
				Toast.makeText(PublishCarryTaskUI.this, "你还没有设置初始支付密码，系统即将带你去设置", Toast.LENGTH_SHORT).show();
				mHandler.postDelayed(mSetPayPasswordTask, 1000);
			} else {
				Toast.makeText(PublishCarryTaskUI.this, desc, Toast.LENGTH_SHORT).show();
			}
		}
		
		@Override
		public void timeout() {
			Toast.makeText(PublishCarryTaskUI.this, "支付请求超时", Toast.LENGTH_SHORT).show();
		}
		
		@Override
		public void success() {
			// The flag is set before the delayed finish, so a publish press during that second
			// does nothing in payAndPublish.
			mPayedSuccess = true;
			// 关闭页面
			mHandler.postDelayed(mFinishTask, 1000);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHandler = new Handler();
		mPreferences = new PreferencesWrapper(this);
		mOrderId = getIntent().getStringExtra("order_id");
		mCanteenId = getIntent().getIntExtra("canteen_id", 0);
		setContentView(R.layout.publish_carrytask_layout);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		initView();
	}
	
	private void initView() {
		
		// Each radio button maps to a Gender; an unknown id leaves the previous choice in place.
		RadioGroup rg = (RadioGroup) findViewById(R.id.radioGroup);
		rg.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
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
		
        // The pay fragment is declared in the layout, so it exists after setContentView; the
        // callback is set once here and serves every later payImpl call.
        mPayFragment = (PayUI) getSupportFragmentManager().findFragmentById(R.id.pay_fragment);
        mPayFragment.setPayCallback(mPayCallback);
        
		mLeaveWords = (TextView) findViewById(R.id.told_words);
		// Index 2 of getCompoundDrawables is the right-hand drawable, so the layout must supply
		// one; its bounds are set to the arrow dimensions.
		mLeaveWords.getCompoundDrawables()[2].setBounds(0, 0, 
				getResources().getDimensionPixelSize(R.dimen.arrow_right_width), 
				getResources().getDimensionPixelSize(R.dimen.arrow_right_height));
		mAddress = (TextView) findViewById(R.id.address);
		mMsisdn = (TextView) findViewById(R.id.msisdn);
		mStones = (TextView) findViewById(R.id.stones);
		// getActiveUser here also creates mUserService, which loadStones and loadStoneThreshold
		// use directly, so this call must run before the first CompoundLoadTask starts.
		mAddress.setText(mPreferences.getPreferencesStringValue("telvevex.carrytask.address.prefix.".concat(getActiveUser().getUserId())));
		mAddress.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Every edit saves the address under a key ending in the user id, so each user
				// gets their own last address back on the next visit.
				mPreferences.setPreferencesStringValue("telvevex.carrytask.address.prefix.".concat(getActiveUser().getUserId()), s.toString());
			}
		});
		mArrowDown = (ImageView) findViewById(R.id.task_arrow);
		mPublishBtn = (Button) findViewById(R.id.publish);
		mPublishBtn.setOnClickListener(this);
		findViewById(R.id.balance_pay_layout).setOnClickListener(this);
		mMsisdn.setText(getActiveUser().getMsisdn());
		mStoneBalanceView = (TextView) findViewById(R.id.stoneBalance);
		mPublishCarrytaskLayout = findViewById(R.id.publish_task_layout);
		mPublishCarrytaskLayout.setOnClickListener(
				new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// After a completed load a click only enables publishing. Before that, it
						// marks a swipe as pending and reloads; onPostExecute then replays this
						// click, which takes the first branch because the completion tag is set
						// first.
						Boolean mCompoundLoadComplete = (Boolean) mPublishCarrytaskLayout.getTag(TAG_COMPOUND_LOAD_COMPLETE);
						if (null != mCompoundLoadComplete && mCompoundLoadComplete) {
							mPublishCarrytaskLayout.setTag(TAG_SWIPE_PENDING, false);
							mPublishBtn.setEnabled(true);
						} else {
							// 尚未加载完成，重新加载
							mPublishCarrytaskLayout.setTag(TAG_SWIPE_PENDING, true);
							mCompoundLoadTask = new CompoundLoadTask();
							mCompoundLoadTask.execute();
						}
					}
				});
		mToldWords = (TextView) findViewById(R.id.told_words);
		mToldWords.setOnClickListener(
			new OnClickListener() {
				public void onClick(View v) {
					// The editor receives the current leave words, and onActivityResult puts its
					// reply back into mToldWords.
					Intent i = new Intent();
					i.setClass(getApplicationContext(), CarrytaskLeaveWordsUI.class);
					i.putExtra("leave_words", mToldWords.getText().toString());
					startActivityForResult(i, REQUEST_TASK_LEAVEWORDS);
				}
			}
		);
		mProgressDialog = (ProgressBar) findViewById(R.id.pb_loading);
		findViewById(R.id.subtract_stone_indicator).setOnClickListener(this);
		findViewById(R.id.add_stone_indicator).setOnClickListener(this);
		// ACTION_DOWN arms the repeat after one long-press timeout; returning false lets the view
		// still handle the touch, so a short tap gives a single onClick step.
		findViewById(R.id.add_stone_indicator).setOnTouchListener(new OnTouchListener() {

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
				}
				return false;
			}
			
		});
		
		findViewById(R.id.subtract_stone_indicator).setOnTouchListener(new OnTouchListener() {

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
				}
				return false;
			}
			
		});
		mSwipeLayout = findViewById(R.id.swipelayout);
		mCompoundLoadTask = new CompoundLoadTask();
		mCompoundLoadTask.execute();
	}

	/**
	 * Result holder shared by the two load callbacks and CompoundLoadTask; mSuccess starts true
	 * and any error or timeout clears it.
	 */
	private static final class Context {
		private boolean mSuccess = true;
		
		private int mStones;
		
		private int mStoneThreshold;
	}
	
	/**
	 * Waits for both loads: each success counts the latch down once, so doInBackground returns
	 * after the second answer, and onPostExecute then applies the results on the UI thread.
	 */
	private final class CompoundLoadTask extends AsyncTask<Void, Void, Void> {

		private CountDownLatch mLatch = new CountDownLatch(2);
		
		private List<AsyncTask<?, ?, ?>> mRequestHandles = new ArrayList<AsyncTask<?,?,?>>(2);
		
		private Context mContext = new Context();
		
		/**
		 * Counting down twice drops the latch to zero whatever its state, since countDown at zero
		 * has no effect, so doInBackground never stays blocked; cancel(true) then interrupts it.
		 */
		private void cancel() {
			mLatch.countDown();
			mLatch.countDown();
			
			super.cancel(true);
			DialogUtil.dismissProgressDialog();
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The requests start here on the UI thread, before doInBackground begins waiting;
			// their handles are kept so that one failure can cancel both.
			mProgressDialog.setVisibility(View.VISIBLE);
			
			// 加载余额、虚拟幸运金门槛
			mRequestHandles.add(loadStones(mLatch, this, mContext));
			mRequestHandles.add(loadStoneThreshold(mLatch, this, mContext));
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			mProgressDialog.setVisibility(View.GONE);
			// Runs only when neither request failed; on failure only the progress bar is hidden,
			// and the publish button keeps its current state.
			if (!isCancelled() && mContext.mSuccess) {
				mPublishCarrytaskLayout.setTag(TAG_COMPOUND_LOAD_COMPLETE, true);
				
				// With 12 stones the text is (12元); the span runs from index 3, where 元 sits, to
				// length - 1 = 4, so 元 is drawn as the gold icon and the closing bracket stays as
				// text.
				SpannableString ss = new SpannableString(String.format("(%d元)", mContext.mStones));
				Drawable drawable = getResources().getDrawable(R.drawable.gold);
				drawable.setBounds(0, 0, 
						getResources().getDimensionPixelSize(R.dimen.gold_width), 
						getResources().getDimensionPixelSize(R.dimen.gold_height));
				ss.setSpan(new ImageSpan(drawable), ss.toString().indexOf("元"), ss.toString().length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				mStoneBalanceView.setText(ss);
				
				mStoneThreshold = mContext.mStoneThreshold;
				mStoneBalance = mContext.mStones;
				// The stepper starts at the threshold, the lowest amount payAndPublish accepts.
				mStones.setText(String.valueOf(mStoneThreshold));
				
				// 屏蔽箭头(mArrowDown)
				mArrowDown.setVisibility(View.GONE);
				mPublishBtn.setEnabled(true);
				mSwipeLayout.setVisibility(View.VISIBLE);
				Boolean swipePending = (Boolean) mPublishCarrytaskLayout.getTag(TAG_SWIPE_PENDING);
				if (null != swipePending && swipePending) {
					mPublishCarrytaskLayout.performClick();
				}
			}
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Blocks until both requests count down, or until notifyError, notifyTimeout or
				// cancel force the count to zero.
				mLatch.await();
			} catch (InterruptedException e) {
				
				e.printStackTrace();
			}
			return null;
		}
		
		/**
		 * One failure fails the whole load: both requests are cancelled and the latch is forced to
		 * zero, and if the other request later fails too, the extra counts are harmless.
		 */
		private void notifyError() {
			mContext.mSuccess = false;
			for (AsyncTask<?, ?, ?> async : mRequestHandles) {
				async.cancel(true);
			}
			
			// 释放等待中的后台任务
			mLatch.countDown();
			mLatch.countDown();
		}
		
		/**
		 * Handled the same way as notifyError; a timeout in either request marks the load as
		 * failed.
		 */
		private void notifyTimeout() {
			mContext.mSuccess = false;
			for (AsyncTask<?, ?, ?> async : mRequestHandles) {
				async.cancel(true);
			}
			
			// 释放等待中的后台任务
			mLatch.countDown();
			mLatch.countDown();
		}
	}
	
	/**
	 * 增加一个金币
	 */
	private void addStoneValue() {
		// Integer.parseInt throws NumberFormatException on empty or non-numeric text, so this
		// relies on mStones holding an integer.
		String stonesToPay = mStones.getText().toString().trim();
		int stones = Integer.parseInt(stonesToPay);
		mStones.setText(String.valueOf(stones + 1));
	}
	
	/**
	 * 减少一个金币
	 */
	private void subtractStoneValue() {
		String stonesToPay = mStones.getText().toString().trim();
		int stones = Integer.parseInt(stonesToPay);
		// The amount never goes below the loaded threshold; at the threshold a press changes
		// nothing.
		if (stones > mStoneThreshold) {
			mStones.setText(String.valueOf(stones - 1));
		}
	}
	
	/**
	 * 支付并下单
	 */
	private void payAndPublish() {
		
		// After a successful publish the form is not sent again: a press only retries payment, and
		// once payment has succeeded it does nothing.
		if (mTaskPublished) {
			if (!mPayedSuccess) {
				mPayFragment.payImpl();
			}
		} else {
			final String leaveWords = mLeaveWords.getText().toString().trim();
			final String address = mAddress.getText().toString().trim();
			final String msisdn = mMsisdn.getText().toString().trim();
			
			if (TextUtils.isEmpty(address)) {
				Toast.makeText(PublishCarryTaskUI.this, "请填写地址", Toast.LENGTH_SHORT).show();
			} else if (TextUtils.isEmpty(msisdn)) {
				Toast.makeText(PublishCarryTaskUI.this, "请填写手机号", Toast.LENGTH_SHORT).show();
			} else if (!PatternUtils.isValidMsisdn(msisdn)) {
				Toast.makeText(PublishCarryTaskUI.this, "请填写正确的手机号", Toast.LENGTH_SHORT).show();
			} else {
				String stonesToPay = mStones.getText().toString().trim();
				int stones = 0;
				// An empty amount counts as 0, which passes the next check only when the threshold
				// is 0 or less.
				if (!TextUtils.isEmpty(stonesToPay)) {
					
					stones = Integer.parseInt(stonesToPay);
				}
				
				if (stones < mStoneThreshold) {
					ToastUtil.toast(PublishCarryTaskUI.this, String.format("捎带金不能少于 %d 元", mStoneThreshold));
				} else {
					// 捎带金大于0时必须选择支付方式
					if (stones > 0) {
						
						if (null == mPayFragment.getPayType()) {
							Toast.makeText(PublishCarryTaskUI.this, "请选择支付方式", Toast.LENGTH_SHORT).show();
							return;
						} else {
							if (PayType.BALANCE_PAY == mPayFragment.getPayType()) {
								// Balance pay may cover a stone shortfall from the money balance:
								// with 3 stones held and 5 requested, remainStones is -2, so a
								// balance of 1.5 gives -0.5 and is refused, while 2 or more is
								// accepted.
								int remainStones = mStoneBalance - stones;
								if (remainStones < 0 && (mPayFragment.getBalance() + remainStones) < 0) {
									Toast.makeText(PublishCarryTaskUI.this, "余额不足，请选择其他支付方式", Toast.LENGTH_SHORT).show();
									return;
								}
							}
						}
					}
					
					// An amount of 0 needs no pay type and goes straight to publish.
					publish(leaveWords, address, msisdn, stones);
				}
			}
		}
	}

	private void publish(String leaveWords, String address, String msisdn,
			int stones) {
		
		// When tryThreadLock returns false, nothing is sent and no message is shown; each callback
		// below releases the lock once the request ends.
		if (SemaphoreUtil.tryThreadLock()) {
			DialogUtil.showProgressDialog(this, "提示", "正在发布任务...");
			PublishCarryTaskRequest request = new PublishCarryTaskRequest();
			final CarryTask task = new CarryTask();
			task.setPubUser(getActiveUser());
			task.setOrderId(mOrderId);
			task.setCanteenId(mCanteenId);
			task.setAddress(address);
			task.setMsisdn(msisdn);
			task.setStones(stones);
			task.setRequireGender(mRequiredGender);
			task.setWords(leaveWords);
			task.setStatus(CarryTaskStatus.WAIT_TO_DELIVER);
			request.setCarryTask(task);
			AbstractAsyncRequest<?, ?, CarryTask> requestHandle = new AbstractAsyncRequest<CarryTask, CarryTask, CarryTask>(this, request);
			requestHandle.setHttpRequestCallback(new HttpRequestCallbackAdapter<CarryTask>() {

				@Override
				public void notifySingleObject(CarryTask returnTask) {
					// A callback without a code is routed to the coded version with code 0.
					notifySingleObject(0, returnTask);
				}
				
				@Override
				public void notifySingleObject(int code, final CarryTask returnTask) {
					// Because the flag is set first, any later publish press retries payment
					// instead of creating a second task.
					mTaskPublished = true;
					mTask = returnTask;
					// 立即广播行李任务已经发布的消息
					OrderStatusListenerManager.fireCarryTaskCreated(task);
					DialogUtil.dismissProgressDialog();
					SemaphoreUtil.releaseIfNecessaryForThreadLock();
					
					// 下单成功，支付结果由mPayCallback返回
					Toast.makeText(PublishCarryTaskUI.this, "任务成功生成", Toast.LENGTH_SHORT).show();
					// The fee that decides this is the server's extraFees on the returned task,
					// not the local stone count; a value of 0 or less closes the page after one
					// second.
					if (returnTask.getExtraFees() <= 0) {
						// 无资费需要支付
						mHandler.postDelayed(mFinishTask, 1000);
					} else {
						mPayFragment.setPayItemType(PayItemType.CARRY_TASK);
						mPayFragment.setCarryTask(returnTask);
						mPayFragment.payImpl();
					}
				}
				
				@Override
				public void notifyError(int code, String desc) {
					DialogUtil.dismissProgressDialog();
					SemaphoreUtil.releaseIfNecessaryForThreadLock();
					
					// An error whose code equals WAIT_TO_DELIVER's status still fires the created
					// event for the local task and shows no toast; mTaskPublished stays false in
					// that case.
					if (CarryTaskStatus.WAIT_TO_DELIVER.getStatus() == code) {
						OrderStatusListenerManager.fireCarryTaskCreated(task);
					} else {
						Toast.makeText(PublishCarryTaskUI.this, desc, Toast.LENGTH_SHORT).show();
					}
				}
				
				@Override
				public void notifyTimeout() {
					Toast.makeText(PublishCarryTaskUI.this, "发布任务超时", Toast.LENGTH_SHORT).show();
					DialogUtil.dismissProgressDialog();
					SemaphoreUtil.releaseIfNecessaryForThreadLock();
				}
			});
			request.setRequestHandle(requestHandle);
			requestHandle.setParseType(ParseType.SINGLE_OBJECT);
			request.sendRequest();
		}
	}
	
	/**
	 * Creates the user service on first use and reloads the active user on every call.
	 */
	private User getActiveUser() {
		
		if (null == mUserService) {
			mUserService = new UserServiceImpl(this);
		}
		
		return mUserService.loadActiveUser();
	}
	
	/**
	 * Requests the user's stone balance. Success stores it in the shared Context and counts the
	 * latch down once, while an error or timeout fails the whole CompoundLoadTask; the handle is
	 * returned so that task can cancel it.
	 */
	private AbstractAsyncRequest<?, ?, Integer> loadStones(final CountDownLatch latch, final CompoundLoadTask task, final Context context) {
		LoadAccountStonesRequest request = new LoadAccountStonesRequest();
		request.setUserId(mUserService.loadActiveUser().getUserId());
		AbstractAsyncRequest<?, ?, Integer> requestHandle = new AbstractAsyncRequest<Integer, Integer, Integer>(getApplicationContext(), request);
		requestHandle.setHttpRequestCallback(new HttpRequestCallbackAdapter<Integer>() {

			@Override
			public void notifyPrimitiveResult(String responseString, Integer result) {
				context.mStones = result;
				latch.countDown();
			}
			
			@Override
			public void notifyError(int code, String errorString) {
				task.notifyError();
			}
			
			@Override
			public void notifyTimeout() {
				task.notifyTimeout();
			}
		});
		request.setRequestHandle(requestHandle);
		requestHandle.setParseType(ParseType.PRIMITIVE);
		request.sendRequest();
		return requestHandle;
	}
	
	/**
	 * Same shape as loadStones, for the minimum stone amount a task must carry.
	 */
	private AbstractAsyncRequest<?, ?, Integer> loadStoneThreshold(final CountDownLatch latch, final CompoundLoadTask task, final Context context) {
		LoadStoneThresholdRequest request = new LoadStoneThresholdRequest();
		request.setUserId(mUserService.loadActiveUser().getUserId());
		AbstractAsyncRequest<?, ?, Integer> requestHandle = new AbstractAsyncRequest<Integer, Integer, Integer>(getApplicationContext(), request);
		requestHandle.setHttpRequestCallback(new HttpRequestCallbackAdapter<Integer>() {

			@Override
			public void notifyPrimitiveResult(String responseString, Integer result) {
				context.mStoneThreshold = result;
				latch.countDown();
			}
			
			@Override
			public void notifyError(int code, String errorString) {
				task.notifyError();
			}
			
			@Override
			public void notifyTimeout() {
				task.notifyTimeout();
			}
		});
		request.setRequestHandle(requestHandle);
		requestHandle.setParseType(ParseType.PRIMITIVE);
		request.sendRequest();
		return requestHandle;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.publish:
			payAndPublish();
			break;
		case R.id.subtract_stone_indicator:
			subtractStoneValue();
			break;
		case R.id.add_stone_indicator:
			addStoneValue();
			break;
		case R.id.arrow_back:
			finish();
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the result code is checked, not the request code, so any OK reply is read for a
		// leave_words extra.
		if (Activity.RESULT_OK == resultCode) {
			mToldWords.setText(data.getStringExtra("leave_words"));
		}
	}
}
