/*
 * Runs the app's main screen, which is a five-tab fragment host with a left sliding user-centre
 * menu that shrinks the main view as it opens. onCreate registers a local receiver for
 * stone-arrival broadcasts and, for a logged-in user, starts contact sync, shows any stone record
 * and then checks for a newer app version. Back presses use a counter and a Handler message to
 * need a second press before finishing. The tab host and the custom indicator are kept on the same
 * index by the listeners and resume callbacks.
 */
package com.telvevex.supercanteen.module.main.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.nineoldandroids.view.ViewHelper;
import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.application.XGAppConfig;
import com.telvevex.supercanteen.common.http.AbstractAsyncRequest;
import com.telvevex.supercanteen.common.http.HttpRequestCallbackAdapter;
import com.telvevex.supercanteen.common.ui.BaseSlidingFragmentActivity;
import com.telvevex.supercanteen.common.ui.Slideable;
import com.telvevex.supercanteen.common.utils.DialogUtil;
import com.telvevex.supercanteen.common.utils.ToastUtil;
import com.telvevex.supercanteen.common.utils.UiUtil;
import com.telvevex.supercanteen.entity.BaseEntity;
import com.telvevex.supercanteen.entity.VersionInfoEntity;
import com.telvevex.supercanteen.module.main.service.UpdateAPKService;
import com.telvevex.supercanteen.module.merchant.ui.MerchantListUI;
import com.telvevex.supercanteen.module.mootalk.ui.ForumUI;
import com.telvevex.supercanteen.module.order.domain.StoneAcquireType;
import com.telvevex.supercanteen.module.order.service.UploadingUtil;
import com.telvevex.supercanteen.module.order.ui.CarryTaskSquare;
import com.telvevex.supercanteen.module.order.ui.OrderListMainUI;
import com.telvevex.supercanteen.module.user.domain.Gender;
import com.telvevex.supercanteen.module.user.domain.SaveGenderRequest;
import com.telvevex.supercanteen.module.user.domain.User;
import com.telvevex.supercanteen.module.user.service.IUserService;
import com.telvevex.supercanteen.module.user.service.impl.UserServiceImpl;
import com.telvevex.supercanteen.module.user.ui.GenderChooseDialog;
import com.telvevex.supercanteen.module.user.ui.UserCenterUI;
import com.telvevex.supercanteen.module.xmpp.ui.ChatMainUI;
import com.telvevex.supercanteen.widget.CustomTabHost;
import com.telvevex.supercanteen.widget.StateSafeFragmentTabHost;
import com.telvevex.supercanteen.widget.dialog.CommonDialog;
import com.telvevex.supercanteen.widget.dialog.GetTransportCost;
import com.tencent.android.tpush.XGPushManager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The five tab constants below are positions in the tab host, so they only hold while initView
 * adds the tabs in that same order.
 */
public class MainUI extends BaseSlidingFragmentActivity implements Slideable {
	public static final int TAB_ORDERING = 0;
	public static final int TAB_CARRY = TAB_ORDERING + 1;
	public static final int TAB_AFTER_MEAL = TAB_CARRY + 1;
	public static final int CHAT = TAB_AFTER_MEAL + 1;
	public static final int TAB_ALL_ORDERS = CHAT + 1;
	
	/**
	 * Integer.MAX_VALUE is used as the Handler's message code for resetting the back-press
	 * counter. mFinishTask removes that same code.
	 */
	private static final int MESSAGE_RESET_COUNTER = Integer.MAX_VALUE;
	/**
	 * Holds how many back presses have happened since the last reset, shared between
	 * dispatchKeyEvent and the Handler.
	 */
	private Counter mCounter = new Counter();
	private StateSafeFragmentTabHost mTabHost;
	private CustomTabHost mTabIndicator;
	
	private Handler mHandler;
	private View mMainView;
	/**
	 * mSlideTriggered, mSlideOrientation and mSlidePercentOn carry the sliding menu's state from
	 * one transformCanvas call to the next.
	 */
	private boolean mSlideTriggered;
	private SlideOrientation mSlideOrientation;
	private float mSlidePercentOn;
	/**
	 * Posted 300 ms after the menu closes, so the next slide has to work out its direction again.
	 */
	private final Runnable mClearSlideOrientationTask = new Runnable() {
		
		@Override
		public void run() {
			mSlideOrientation = null;
		}
	};
	private GenderChooseDialog mGenderChooseDialog;
	/**
	 * Cancels the pending counter reset and any other queued copy of itself before finishing, then
	 * replaces the exit animation.
	 */
	private final Runnable mFinishTask = new Runnable() {
		
		@Override
		public void run() {
			mHandler.removeMessages(Integer.MAX_VALUE);
			mHandler.removeCallbacks(this);
			overridePendingTransition(0, R.anim.left2right_exit_anim);
			finish();
		}
	};
	private IUserService userService;
	private StoneArriveDialog mStoneArriveDialog;
	/**
	 * Reacts only to stone-arrive intents of type REGISTER and shows the stone count in one shared
	 * dialog.
	 */
	private BroadcastReceiver mStoneReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				final String action = intent.getAction();
				if ("com.telvevex.android.intent.action.stone.arrive".equals(action)) {
					// A missing "type" extra reads as 0, and fromType can give null, so the null
					// check guards the comparison.
					StoneAcquireType type = StoneAcquireType.fromType(intent.getIntExtra("type", 0));
					if (type != null && StoneAcquireType.REGISTER == type) {
						int stones = intent.getIntExtra("stones", 0);
						// The dismiss listener clears the field, so a broadcast that arrives while
						// the dialog is still up just updates its count, and a later one builds a
						// fresh dialog.
						if (mStoneArriveDialog == null) {
							mStoneArriveDialog = new StoneArriveDialog(MainUI.this);
							mStoneArriveDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialog) {
									mStoneArriveDialog = null;
								}
								
							});
						}
						mStoneArriveDialog.setStoneCount(stones);
						mStoneArriveDialog.show();
					}
				}
			}
		}
	};
	private LocalBroadcastManager lbm;
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls return this intent instead of the one that first
		// launched the activity.
		setIntent(intent);
		final String action = intent.getAction();
		if (action != null) {
			// Both the tab host and the indicator are set, so the content and the highlighted tab
			// stay on the orders page together.
			if ("com.telvevex.android.intent.action.launch.orderlistpage".equals(action)) {
				mTabHost.setCurrentTab(TAB_ALL_ORDERS);
				mTabIndicator.setChecked(TAB_ALL_ORDERS);
			} else if ("com.telvevex.android.intent.action.order.refund.status".equals(action)) {
				mTabHost.setCurrentTab(TAB_ALL_ORDERS);
				mTabIndicator.setChecked(TAB_ALL_ORDERS);
				// Re-sends the refund-status action over the local broadcast manager, so receivers
				// inside the app see it after the orders tab is selected.
				Intent i=new Intent();
				i.setAction("com.telvevex.android.intent.action.order.refund.status");
				lbm.sendBroadcast(i);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setSlidingActionBarEnabled(false);
		// The receiver is registered before any UI exists, and onDestroy unregisters it from the
		// same manager.
		lbm= LocalBroadcastManager.getInstance(this);
		lbm.registerReceiver(mStoneReceiver, new IntentFilter("com.telvevex.android.intent.action.stone.arrive"));
		userService = new UserServiceImpl(this);
		// Handles only the counter-reset code. When that message runs it zeroes the count and also
		// cancels a finish that is still pending.
		mHandler = new Handler(Looper.myLooper()) {
			
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == MESSAGE_RESET_COUNTER) {
					mCounter.mCount = 0;
					mHandler.removeCallbacks(mFinishTask);
				}
				super.handleMessage(msg);
			}
		};
		
		UiUtil.ensureXmppLogin(this);
		// Contact sync, the stone-record request, push account binding and the gender prompt all
		// run only when an active user is stored.
		User user = userService.loadActiveUser();
		if (user != null) {
			Intent intent = new Intent();
			intent.setAction("com.telvevex.android.intent.action.sync_contact");
			intent.setPackage(getPackageName());
			intent.putExtra("userId", user.getUserId());
			startService(intent); 
		}
		if (user != null) {
			showGetTransportCost();
		}
		// The stone-record callbacks read this field when they run. It is assigned just after that
		// request is started.
		nativeVersionName = getVerName(getApplicationContext());

        XGAppConfig.registerAlarm(this);
        if (user != null) {
            XGAppConfig.scheduleAccountBinding(this, user.getUsername(), UUID.randomUUID().toString());
        }
		// Kept in mMainView so the sliding menu transformer and onClose can scale this root view.
		mMainView = View.inflate(this, R.layout.main_ui, null);
		setContentView(mMainView);
		initView();
		setWindowBackground(R.drawable.main_bg);
		
		
		Gender currentUserGender = user != null ? user.getGender() : null;
		// The gender dialog appears when the user has no gender or an UNKNOWN one, and a choice is
		// sent to the server through saveGender.
		if (user != null && (currentUserGender == null || Gender.UNKNOWN == currentUserGender)) {
			mGenderChooseDialog = new GenderChooseDialog(this);
			mGenderChooseDialog.addGenderSelectionCallback(new GenderChooseDialog.GenderSelectionCallback() {
				
				@Override
				public void genderSelected(Gender gender) {
					saveGender(gender);
				}
			});
			mGenderChooseDialog.show();
		}
	}

	
	// 显示领取标签信息，之后检查是否有新版本
	private void showGetTransportCost() {

		// Posts the active user's id. A positive RESULT shows the stone dialog, and the version
		// check then waits until that dialog is cancelled. Zero or less, a JSON error or the
		// four-argument failure starts the check at once.
		UploadingUtil myUploadingUtil = new UploadingUtil(
				getApplicationContext());
		Map<String, String> params = new HashMap<String, String>();
		// Assumes an active user exists. onCreate only calls this method when loadActiveUser
		// returned non-null.
		params.put("userId", userService.loadActiveUser().getUserId());

		UploadingUtil.ReturnDataListener myReturnData = new UploadingUtil.ReturnDataListener() {

			@Override
			public void onSuccess() {
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {

				try {
					int number = response.getInt("RESULT");
					if (number > 0) {
						GetTransportCost getTransportCost = new GetTransportCost(
								MainUI.this, number);
						getTransportCost.show();
						// An OnCancelListener runs on cancel (for example back or an outside
						// touch) and not on a plain dismiss(), so only a cancel leads to the
						// version check from this dialog.
						getTransportCost
								.setOnCancelListener(new DialogInterface.OnCancelListener() {

									@Override
									public void onCancel(DialogInterface dialog) {
										compareVerNumber(
												getApplicationContext(),
												nativeVersionName);
									}
								});
					} else {
						compareVerNumber(getApplicationContext(),
								nativeVersionName);
					}

				} catch (JSONException e) {
					compareVerNumber(getApplicationContext(), nativeVersionName);
					e.printStackTrace();
				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				compareVerNumber(getApplicationContext(), nativeVersionName);
			}

			// The no-argument failure does nothing, so on that path no version check follows.
			@Override
			public void onFailure() {

			}
		};
		myUploadingUtil.uploadingPost("/student/getSystemStoneRecord.action",
				params, myReturnData);
	}

	@Override
	protected void onDestroy() {
		if (mCheckVersionThread != null) {
			mCheckVersionThread.interrupt();
		}
		
		// Stops push for this device and removes the indicator listener and the stone receiver
		// that were set up during creation.
		XGPushManager.unregisterPush(getApplicationContext());
		XGAppConfig.clearDeviceTokenMapping();
		mTabIndicator.removeTabChangeListener();
		lbm.unregisterReceiver(mStoneReceiver);
		super.onDestroy();
		
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Decodes the background scaled down, doubling the sample size after each OutOfMemoryError. It
	 * tries 2, then 4, then 8, and if all three fail the window keeps its existing background.
	 */
	private void setWindowBackground(int resourceId) {
		int sampleSize = 2;
		int tryCount = 0;
		while (tryCount < 3) {
			try {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inSampleSize = sampleSize;
				Bitmap bmp = BitmapFactory.decodeResource(getResources(), resourceId, opts);
				getWindow().setBackgroundDrawable(new BitmapDrawable(bmp));
			} catch (OutOfMemoryError e) {
				Log.e("MainUI", "set background resource OutOfMemoryError");
				sampleSize = 2 * sampleSize;
				++tryCount;
				continue;
			}
			// Reached only when decoding and setting the background succeeded, ending the retry
			// loop.
			break;
		}
	}

	private void initView() {
		mTabHost = (StateSafeFragmentTabHost)findViewById(android.R.id.tabhost);
		// The host puts tab fragments into R.id.tabcontent. The empty indicators leave the visible
		// tab bar to CustomTabHost.
		mTabHost.setup(this, getSupportFragmentManager(), R.id.tabcontent);
		mTabHost.addTab(mTabHost.newTabSpec("ordering").setIndicator(""), MerchantListUI.class, null);
		mTabHost.addTab(mTabHost.newTabSpec("carry").setIndicator(""), CarryTaskSquare.class, null);
		mTabHost.addTab(mTabHost.newTabSpec("after_meal").setIndicator(""), ForumUI.class, null);
		mTabHost.addTab(mTabHost.newTabSpec("chat").setIndicator(""), ChatMainUI.class, null);
		mTabHost.addTab(mTabHost.newTabSpec("all_orders").setIndicator(""), OrderListMainUI.class, null);
		mTabHost.setSoundEffectsEnabled(true);
		mTabHost.setCurrentTab(TAB_ORDERING);
		mTabIndicator = (CustomTabHost)findViewById(R.id.tabindicator);
		// Maps the indicator's index to the same host tab. An index outside 0 to 4 matches no case
		// and changes nothing.
		mTabIndicator.setTabChangeListener(new CustomTabHost.TabChangeListener() {
			
			@Override
			public void tabChanged(int currentTabIndex) {
				switch (currentTabIndex) {
				case TAB_ORDERING:
					mTabHost.setCurrentTab(TAB_ORDERING);
					break;
				case TAB_CARRY:
					mTabHost.setCurrentTab(TAB_CARRY);
					break;
				case TAB_AFTER_MEAL:
					mTabHost.setCurrentTab(TAB_AFTER_MEAL);
					break;
				case CHAT:
					mTabHost.setCurrentTab(CHAT);
					break;
				case TAB_ALL_ORDERS:
					mTabHost.setCurrentTab(TAB_ALL_ORDERS);
					break;
				}
			}
		});
		mTabIndicator.setChecked(TAB_ORDERING);
		initSlideMenu();
	}
	

	
	private void initSlideMenu() {
		

		// 用户中心页面
		Fragment leftMenuFragment = Fragment.instantiate(this, UserCenterUI.class.getCanonicalName());
		setBehindContentView(R.layout.slide_menu_frame);
		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.id_left_menu_frame,
						leftMenuFragment).commit();
		
		

		final SlidingMenu menu = getSlidingMenu();
		menu.setMode(SlidingMenu.LEFT);
		// TOUCHMODE_MARGIN means only a drag from the screen edge opens the menu, leaving swipes
		// inside tab content to the fragments.
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		menu.setFadeDegree(0.55f);
		
		menu.setOnOpenListener(new SlidingMenu.OnOpenListener() {

			@Override
			public void onOpen() {
			}
		});
		menu.setOnOpenedListener(new SlidingMenu.OnOpenedListener() {
			
			@Override
			public void onOpened() {
				// Clearing the direction once fully open means a closing drag is classified again
				// on its first frame.
				mSlideOrientation = null;
			}
		});
		menu.setOnCloseListener(new SlidingMenu.OnCloseListener() {
			
			@Override
			public void onClose() {
				// Puts the main view back to full size. The direction is cleared only after a 300
				// ms delay, so any last transform frames during closing keep the old direction.
				mSlideTriggered = false;
				ViewHelper.setScaleX(mMainView, 1);
				ViewHelper.setScaleY(mMainView, 1);
				mHandler.postDelayed(mClearSlideOrientationTask, 300);
			}
		});
		menu.setBehindCanvasTransformer(new SlidingMenu.CanvasTransformer() {
			
			// Linear from 1.0 when closed to 0.8 when open. For example, percentOpen 0.5 gives 0.8
			// + 0.5/5 = 0.9.
			private float computeScaleY(float percentOpen) {
				// near open - 0.8, near closed - 1
				return (float)(0.8 + (1 - percentOpen) / 5);
			}
			
			// Compares against the last frame's percent. An increase means LEFT_TO_RIGHT, and no
			// change or a decrease means RIGHT_TO_LEFT.
			private void resolveSlideOrientation(float percentOpen) {
				final float lastSlidePercent = mSlidePercentOn;
				if (percentOpen - lastSlidePercent > 0) {
					mSlideOrientation =  SlideOrientation.LEFT_TO_RIGHT;
				} else {
					mSlideOrientation = SlideOrientation.RIGHT_TO_LEFT;
				}
			}
			
			// The direction is fixed on the first frame after it was cleared. mSlideTriggered
			// becomes true once an opening slide is seen, and each frame scales the main view
			// evenly on both axes.
			@Override
			public void transformCanvas(Canvas canvas, float percentOpen) {
				if (mSlideOrientation == null) {
					resolveSlideOrientation(percentOpen);
				}
				if (!mSlideTriggered && mSlideOrientation == SlideOrientation.LEFT_TO_RIGHT) {
					mSlideTriggered = true;
				}
				
				
				final float scaleY = computeScaleY(percentOpen);
				ViewHelper.setScaleX(mMainView, scaleY);
				ViewHelper.setScaleY(mMainView, scaleY);
				// Saved for the next frame's direction check in resolveSlideOrientation.
				mSlidePercentOn = percentOpen;
			}
		});
	}
	

	@Override
	protected void onResume() {
		super.onResume();
		// Forces queued tab fragment transactions to run so the current tab's fragment is attached
		// before it is used.
		mTabHost.executePendingTransactions();
	}
	
	/**
	 * tabId is compared with getCurrentTab, so callers pass one of the TAB_ constants.
	 */
	public boolean isCurrentPage(int tabId) {
		return mTabHost.getCurrentTab() == tabId;
	}
	
	private static final class Counter {
		private int mCount;
	}
	
	/**
	 * Re-checks the indicator against the host's current tab before fragments resume, for example
	 * after the host restores a different tab from saved state.
	 */
	@Override
	protected void onResumeFragments() {
		
		switch (mTabHost.getCurrentTab()) {
		case TAB_ORDERING:
			if (mTabIndicator.getCurrentTabIndex() != TAB_ORDERING) {
				mTabIndicator.setChecked(TAB_ORDERING);
			}
			break;
		case TAB_CARRY:
			if (mTabIndicator.getCurrentTabIndex() != TAB_CARRY) {
				mTabIndicator.setChecked(TAB_CARRY);
			}
			break;
		case TAB_AFTER_MEAL:
			if (mTabIndicator.getCurrentTabIndex() != TAB_AFTER_MEAL) {
				mTabIndicator.setChecked(TAB_AFTER_MEAL);
			}
			break;
		case CHAT:
			if (mTabIndicator.getCurrentTabIndex() != CHAT) {
				mTabIndicator.setChecked(CHAT);
			}
			break;
		case TAB_ALL_ORDERS:
			if (mTabIndicator.getCurrentTabIndex() != TAB_ALL_ORDERS) {
				mTabIndicator.setChecked(TAB_ALL_ORDERS);
			}
			break;
		}
		super.onResumeFragments();
		XGPushManager.onActivityStarted(this);
	}

	public void slideLeft() {
		// Opens the left menu if closed, or closes it if open, with animation.
		getSlidingMenu().toggle(true);
	}

	public void slideRight() {
		
	}
	
	/**
	 * Shows a progress dialog tagged with the gender dialog, then sends the choice. Success also
	 * updates the stored user and closes the gender dialog. Error or timeout only removes the
	 * progress and shows a toast, leaving the gender dialog open for another try.
	 */
	private void saveGender(final Gender gender) {
		DialogUtil.showProgressDialogForTag(mGenderChooseDialog, this, "", "正在提交...");
		SaveGenderRequest request = new SaveGenderRequest();
		request.setUserId(userService.loadActiveUser().getUserId());
		request.setGender(gender);
		AbstractAsyncRequest<?, ?, Void> requestHandle = new AbstractAsyncRequest<>(this, request);
		requestHandle.setHttpRequestCallback(new HttpRequestCallbackAdapter<Void>() {
			
			@Override
			public void notifySuccess() {
				User user = userService.loadActiveUser();
				// The server has accepted the gender, so the local copy is updated to match and
				// saved asynchronously.
				user.setGender(gender);
				userService.saveOrUpdateUserAsync(user);
				DialogUtil.dismissProgressDialogForTag(mGenderChooseDialog);
				DialogUtil.clearDialogForTag(mGenderChooseDialog);
				mGenderChooseDialog.dismiss();
				mGenderChooseDialog = null;
			}
			
			@Override
			public void notifyError(int code, String desc) {
				DialogUtil.dismissProgressDialogForTag(mGenderChooseDialog);
				ToastUtil.toast(MainUI.this, TextUtils.isEmpty(desc) ? "保存失败" : desc);
			}
			
			@Override
			public void notifyTimeout() {
				DialogUtil.dismissProgressDialogForTag(mGenderChooseDialog);
				ToastUtil.toast(MainUI.this, "请求超时");
			}
		});
		// NONE means the response body is not parsed. The callback type is Void, and only success
		// or failure matters.
		requestHandle.setParseType(AbstractAsyncRequest.ParseType.NONE);
		request.setRequestHandle(requestHandle);
		request.sendRequest();
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the back key's down action is handled here. Up events and other keys go straight to
		// the default dispatch.
		if (KeyEvent.KEYCODE_BACK == event.getKeyCode() && event.getAction()  == KeyEvent.ACTION_DOWN) {
			if (getSlidingMenu().isMenuShowing()) {
				// An open menu takes the back press and closes, without counting toward exit.
				getSlidingMenu().toggle();
				return true;
			} else {
				// First press: the count becomes 1, a toast asks for another press, and a reset is
				// queued 300 ms later unless one is already queued. A second press before the
				// reset makes the count 2 and posts mFinishTask 500 ms later.
				++mCounter.mCount;
				if (mCounter.mCount < 2) {
					ToastUtil.toast(this, "再按一次退出");
					if (!mHandler.hasMessages(MESSAGE_RESET_COUNTER)) {
						mHandler.sendMessageDelayed(Message.obtain(mHandler, MESSAGE_RESET_COUNTER),
								300);
					}
					return true;
				} else {
					mHandler.postDelayed(mFinishTask, 500);
				}
			}
		}
		// The second back press is not consumed here, so the default dispatch still receives it.
		return super.dispatchKeyEvent(event);
	}
	
	/**
	 * Direction of a menu drag, derived from frame-to-frame changes in percentOpen.
	 */
	enum SlideOrientation {
		LEFT_TO_RIGHT,
		RIGHT_TO_LEFT
	}

	// compare the version information for update
	
	// 当前版本名
	private String nativeVersionName;
	private Thread mCheckVersionThread;
	/**
	 * Fetches the latest version info and compares its name with the installed one. The dialog is
	 * shown only when they differ and both names have the same number of dot-separated parts.
	 */
	private void compareVerNumber(final Context applicationContext,
			final String nativeVersionName) {

		BaseEntity baseEntity = new BaseEntity();
		UploadingUtil.ReturnDataListener myReturnData = new UploadingUtil.ReturnDataListener() {
			@Override
			public void onSuccess() {

			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				// Any exception during parsing or comparing is caught and printed, so no dialog is
				// shown for that response.
				try {

					Gson gson = new Gson();
					VersionInfoEntity netVersionInfo = gson.fromJson(
							response.toString(), VersionInfoEntity.class);
					
					String netVersionName="";
	
					if(netVersionInfo.getResult() != null) {
						netVersionName =  netVersionInfo.getResult().getVersionName().trim();
					}
					
					if (!nativeVersionName.trim().equals(netVersionName)) {
	
						String [] netStrings= netVersionInfo.getResult().getVersionName().split("\\.");
						String [] nativeStrings = nativeVersionName.trim().split("\\.");
						// Update type 2 is chosen when the first part differs and 1 when the
						// second differs, otherwise 0. With installed 1.2.3, server 2.0.0 gives 2,
						// 1.3.0 gives 1 and 1.2.4 gives 0.
						if(netStrings.length==nativeStrings.length) {
							int updateType = 0;
							if(!netStrings[0].equals(nativeStrings[0])) {
								updateType = 2;
							} else if(!netStrings[1].equals(nativeStrings[1])) {
								updateType = 1;
							}
							doNewVersionUpdate(netVersionInfo.getResult(),updateType);
						}
					} 
	
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onFailure() {
				
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				
			}
		};
		UploadingUtil myUploadingUtil = new UploadingUtil(
				getApplicationContext());
		myUploadingUtil.uploading("/update/android/student/checkLastVer.action",
				baseEntity, myReturnData);
	}

	// get app version name
	public static String getVerName(Context context) {
		// Returns an empty string if the package cannot be found, rather than throwing.
		String verName = "";
		try {
			verName = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return verName;
	}
	// show the new version update info
	private void doNewVersionUpdate(VersionInfoEntity.VersionInfo versionInfo,final int type) {
		// Skips the dialog when the activity context is no longer usable, since the check finishes
		// asynchronously.
		if(UiUtil.isContextAvailable(this)) {
			StringBuffer sb = new StringBuffer();
			sb.append("当前版本:");
			sb.append(nativeVersionName);
			sb.append(", 发现新版:");
			sb.append(versionInfo.getVersionName());
			sb.append(", 需要更新");
			final Dialog dialog = new CommonDialog(this);			
			View dialogView = View.inflate(this, R.layout.common_sure_cancel_dialog, null);
			TextView messageTextView = (TextView)dialogView.findViewById(R.id.message); 
			messageTextView.setText(sb.toString());
			dialogView.findViewById(R.id.sure).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getApplication(),UpdateAPKService.class);
					// For type 2 a non-cancellable "downloading" alert stays on screen while
					// UpdateAPKService runs. Other types just start the service and close the
					// dialog.
					if(type==2) {
						AlertDialog.Builder builder=
								new AlertDialog.Builder(MainUI.this).setTitle("正在下载");
						builder.setCancelable(false).setMessage("正在下载更新，请稍后！！");
						AlertDialog downloadingDialog=builder.create();
						downloadingDialog.show();
					}
			        startService(intent);
					dialog.dismiss();
				}});
			dialogView.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}});
			((TextView)dialogView.findViewById(R.id.sure)).setText("软件更新");
			((TextView)dialogView.findViewById(R.id.cancel)).setText("暂不更新");
			
			// Types 1 and 2 hide the cancel button and block back, so the user can only update.
			// Type 0 lets the user skip.
			if(type==1||type==2) {
				dialogView.findViewById(R.id.cancel).setVisibility(View.GONE);
				dialog.setCancelable(false);
			}
			dialog.setContentView(dialogView);
			dialog.show();

		}
	}
}
