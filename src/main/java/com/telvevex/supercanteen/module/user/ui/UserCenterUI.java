/*
 * Shows the signed-in user's profile page: nickname, signature, avatar, a QR code for a share
 * link, and the account balance and total reward, both fetched from the server. The view is
 * inflated once and cached. Profile fields refresh through the user-data listener, and balance and
 * reward are refetched in onResume and when a local broadcast arrives. Failed fetches retry on the
 * main-thread handler with growing delays, each fetch with its own attempt counter that a
 * successful call resets. The listener and receiver registered in onCreate are removed again in
 * onDestroy.
 */
package com.telvevex.supercanteen.module.user.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.WriterException;
import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.common.ui.BaseFragment;
import com.telvevex.supercanteen.common.utils.DialogUtil;
import com.telvevex.supercanteen.common.utils.QRCodeUtil;
import com.telvevex.supercanteen.common.utils.UiUtil;
import com.telvevex.supercanteen.common.utils.UriUtil;
import com.telvevex.supercanteen.module.order.service.UploadingUtil;
import com.telvevex.supercanteen.module.order.ui.CarryTaskAccountUserUI;
import com.telvevex.supercanteen.module.user.domain.User;
import com.telvevex.supercanteen.module.user.service.AvatarUtil;
import com.telvevex.supercanteen.module.user.service.IUserService;
import com.telvevex.supercanteen.module.user.service.UserDataManager;
import com.telvevex.supercanteen.module.user.service.impl.UserServiceImpl;
import com.telvevex.supercanteen.module.xmpp.XMPPLoginUtil;
import com.telvevex.supercanteen.widget.XfermodeRoundImageView;

import java.util.Random;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 【“我”主页】
 * 
 */
public class UserCenterUI extends BaseFragment implements View.OnClickListener,
		UserDataManager.UserDataUpdateListener {
	private IUserService mUserService;
	private User mCurrentUser;
	private XfermodeRoundImageView mAvatarView;
	private AvatarUtil mAvatarUtil;
	private View mCachedView;
	private TextView mUsernameView;
	private TextView mSignatureView;

	// 本地广播管理实例
	private LocalBroadcastManager lbm;

	/**
	 * Last formatted balance, handed to the balance page on click; stays "0" until a fetch
	 * succeeds.
	 */
	private String balance = "0";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered for the fragment's whole lifetime, not just while its view exists, and
		// removed in onDestroy.
		UserDataManager.addUserDataUpdateListener(this);
		// Created in onCreate on the main thread, so retry runnables posted from the network
		// callbacks run there and can update the views.
		mHandler = new Handler();
		mUserService = new UserServiceImpl(getActivity());
		mAvatarUtil = new AvatarUtil(getActivity());
		lbm = LocalBroadcastManager.getInstance(getActivity());
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.telvevex.android.intent.action.share_profit.arrive");
		filter.addAction("com.telvevex.android.intent.action.balance.change");
		// Registered through LocalBroadcastManager, so only broadcasts sent through this app's
		// local manager reach the receiver.
		lbm.registerReceiver(mTipReceiver, filter);
	}

	/**
	 * 广播接受者，负责
	 * 1、接收冻结的盈利到帐的广播，调用setEarnings函数；
	 * 2、接收余额变动（从冻结变为可用和从可用变为冻结）的广播，调用setBalance函数。
	 */
	private final BroadcastReceiver mTipReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (null == intent) {
				return;
			}
			// A profit arrival refetches only the total reward, and a balance change refetches
			// only the balance, posted to the UI thread.
			if ("com.telvevex.android.intent.action.share_profit.arrive".equals(intent.getAction())) {
				setEarnings();
			} else if ("com.telvevex.android.intent.action.balance.change".equals(
					intent.getAction())) {
				getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						setBalance();
					}
				});
				
			}
		}

	};

	@Override
	public void onDestroy() {
		UserDataManager.removeUserDataUpdateListener(this);
		lbm.unregisterReceiver(mTipReceiver);
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is inflated and wired only once per fragment instance, so initView and shareQR
		// do not rerun when the view is recreated; later profile changes arrive through
		// userdataUpdated instead.
		View v = mCachedView;
		if (v == null) {
			v = inflater.inflate(R.layout.usercenter_layout, null);
			mCachedView = v;
			initView(v);
			shareQR(v);
		}
		// 缓存的视图可能仍挂在旧的父容器上，先将其移除
		ViewGroup parent = (ViewGroup) v.getParent();
		if (parent != null) {
			parent.removeView(v);
		}
		return v;
	}

	private void initView(View rootView) {
		mAvatarView = (XfermodeRoundImageView) rootView
				.findViewById(R.id.avatar);

		mUsernameView = (TextView) rootView.findViewById(R.id.username);
		mSignatureView = (TextView) rootView.findViewById(R.id.signature);

		rootView.findViewById(R.id.logoff).setOnClickListener(this);
		rootView.findViewById(R.id.feedback_layout).setOnClickListener(this);
		rootView.findViewById(R.id.feedback_layout).setOnClickListener(this);
		rootView.findViewById(R.id.about_us).setOnClickListener(this);
		rootView.findViewById(R.id.account_layout).setOnClickListener(this);
		rootView.findViewById(R.id.myEarnings_layout).setOnClickListener(this);
		rootView.findViewById(R.id.balance_layout).setOnClickListener(this);
		rootView.findViewById(R.id.jump_share_QR).setOnClickListener(this);
		rootView.findViewById(R.id.help).setOnClickListener(this);

		mTextView_earnings = (TextView) rootView
				.findViewById(R.id.earnings_number);
		mTextView_balance = (TextView) rootView
				.findViewById(R.id.balance_number);

		mAvatarView.setOnClickListener(this);
		// The first display uses the overload without a user; later updates go through
		// setUserAvatar with the cached user.
		mAvatarUtil.displayUserAvatar(mAvatarView);
		setUserName();
		setSignature();

	}

	@Override
	public void onResume() {

		// Both values are refetched on every resume, so they are current after returning from the
		// balance or earnings pages.
		setBalance();
		setEarnings();
		super.onResume();
	}

	@Override
	public void userdataUpdated(User user) {
		// Stored before the setters run because each one reads the user through loadCurrentUser,
		// which queries the service only when nothing is cached.
		mCurrentUser = user;
		setUserName();
		setSignature();
		setUserAvatar();
	}

	/**
	 * Retries stop once the attempt counter reaches this value; the counter is checked before
	 * timeDelay increments it.
	 */
	private static final int MAX_TRY_COUNT = 10;
	private TextView mTextView_earnings;
	private TextView mTextView_balance;
	private int attemptsForBalance;
	private int attemptsForEarnings;
	private Handler mHandler;
	/**
	 * Sent with the earnings request, although only the total reward is read from the reply.
	 */
	private int page = 1;
	private int pageSize = 20;
	private int totoalPage = 1;
	/**
	 * Base delay in seconds, 10 to 20 inclusive, picked once per fragment and shared by both retry
	 * schedules.
	 */
	private int randomBase = new Random().nextInt(11) + 10;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.avatar:
			UiUtil.launchUserInfoSettingPage(getActivity(), mUserService
					.loadActiveUser().getUserId(), null);
			break;
		case R.id.balance_layout:
			// Passes the cached balance string rather than fetching again.
			UiUtil.launchMyBalance(getActivity(), balance);
			break;
		case R.id.myEarnings_layout:
			UiUtil.launchMyEarnings(getActivity());
			break;
		case R.id.account_layout:
			// Nickname and phone number are read from the service here, not from the cached
			// mCurrentUser.
			Intent intentCarryTask = new Intent(getActivity(),
					CarryTaskAccountUserUI.class);
			intentCarryTask.putExtra("Nickname",
					mUserService.loadActiveUser().getNickname());
			intentCarryTask.putExtra("Msisdn",
					mUserService.loadActiveUser().getMsisdn());
			startActivity(intentCarryTask);
			break;
		case R.id.feedback_layout:
			UiUtil.launchCarryFeedback(getActivity(), mUserService
					.loadActiveUser().getUserId());
			break;
		case R.id.help:

			UiUtil.launchHelpUI(getActivity());

			break;
		case R.id.about_us:

			UiUtil.launchCarryAboutUs(getActivity());

			break;
		case R.id.logoff:
			// The dialog is tagged with this fragment so the logout callback can dismiss that same
			// dialog before finishing the activity.
			DialogUtil.showProgressDialogForTag(this, getActivity(), "",
					"正在退出...");
			UiUtil.logoff(getActivity(), false, new XMPPLoginUtil.LogoutCallback() {

				@Override
				public void logout() {

					DialogUtil.dismissProgressDialogForTag(UserCenterUI.this);
					getActivity().finish();
				}
			});
			break;
		case R.id.jump_share_QR:

			UiUtil.launchShareQR(getActivity());

			break;
		default:
			break;
		}
	}

	private User loadCurrentUser() {
		if (mCurrentUser == null) {
			mCurrentUser = mUserService.loadActiveUser();
		}
		return mCurrentUser;
	}

	private void setUserName() {
		User user = loadCurrentUser();
		String userName = user.getNickname();
		if (TextUtils.isEmpty(userName)) {
			// With no nickname, the username is masked: the four digits after the first three are
			// hidden, e.g. "13812345678" becomes "138****5678". A username that does not start
			// with at least seven digits is shown unchanged.
			userName = user.getUsername().replaceFirst("(?<=^\\d{3})\\d{4}",
					"****");
		}
		mUsernameView.setText(userName);
	}

	private void setSignature() {
		User user = loadCurrentUser();
		String signature = user.getSignature();
		if (TextUtils.isEmpty(signature)) {
			signature = getString(R.string.no_signature);
		}
		mSignatureView.setText(signature);
	}

	private void setUserAvatar() {
		mAvatarUtil.displayUserAvatar(loadCurrentUser(), mAvatarView);
	}

	private void setBalance() {
		User user = loadCurrentUser();
		Log.i("------user", user.toString());
		JSONObject jsonRequest = null;
		try {
			jsonRequest = new JSONObject().put("USER_ID", user.getUserId());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		UploadingUtil.ReturnDataListener myReturnData = new UploadingUtil.ReturnDataListener() {
			@Override
			public void onSuccess(int httpStatus, Header[] headers,
					JSONObject result) {
				try {
					// The RESULT value is shown with one decimal, e.g. 12.34 gives "12.3". On a
					// JSONException the field keeps its previous value, which is still written to
					// the view.
					balance = String
							.format("%.1f", (Double) result
									.getDouble("RESULT"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				mTextView_balance.setText(balance);
			}

			@Override
			public void onFailure(int httpStatus, Header[] headers,
					Throwable error, JSONObject response) {
				// Each retry increments the counter through timeDelayForBalance. With randomBase
				// 12, retries one to seven wait 12 seconds, retries eight to ten wait 72 seconds,
				// and then retrying stops.
				if (attemptsForBalance < MAX_TRY_COUNT) {
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							setBalance();
						}
					}, timeDelayForBalance() * 1000);
				}
			}

			@Override
			public void onSuccess() {
				// Resetting here lets the next run of failures start again from the short delay.
				attemptsForBalance = 0;
			}

			@Override
			public void onFailure() {
				if (attemptsForBalance < MAX_TRY_COUNT) {
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							setBalance();
						}
					}, timeDelayForBalance() * 1000);
				}
			}
		};

		UploadingUtil myUploadingUtil;
		// getActivity() 在 Fragment 脱离 Activity 后可能为 null
		Context appContext = null;
		if (getActivity() != null) {
			appContext = getActivity().getApplicationContext();
		}
		// Without an attached activity no request is sent, so no callback fires and no retry is
		// scheduled.
		if (appContext != null) {
			myUploadingUtil = new UploadingUtil(appContext);
			myUploadingUtil.uploading("/student/loadAccountBalance.action",
					jsonRequest.toString(), myReturnData, false);
		}

	}

	private int timeDelayForBalance() {
		// Attempts one to seven return randomBase, eight to thirteen return six times it, and
		// later attempts return thirty times it, all in seconds.
		attemptsForBalance++;
		if (attemptsForBalance > 8 + 5) {
			return randomBase * 6 * 5;
		} else if (attemptsForBalance > 8 - 1) {
			return randomBase * 6;
		} else {
			return randomBase;
		}
	}

	private int timeDelayForEarnings() {
		attemptsForEarnings++;
		if (attemptsForEarnings > 8 + 5) {
			return randomBase * 6 * 5;
		} else if (attemptsForEarnings > 8 - 1) {
			return randomBase * 6;
		} else {
			return randomBase;
		}
	}

	private void setEarnings() {
		User user = loadCurrentUser();
		JSONObject jsonRequest = null;
		try {
			jsonRequest = new JSONObject().put("USER_ID", user.getUserId())
					.put("PAGE", page).put("PAGE_SIZE", pageSize);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		UploadingUtil.ReturnDataListener myReturnData = new UploadingUtil.ReturnDataListener() {
			@Override
			public void onSuccess(int httpStatus, Header[] headers,
					JSONObject result) {
				try {
					// Only RESULT.TOT_REWARD is shown, with one decimal; if it is missing or
					// malformed, the catch below shows 0.
					Double total_reward = (result.getJSONObject("RESULT"))
							.getDouble("TOT_REWARD");
					mTextView_earnings.setText(String.format(
							"%.1f", total_reward));
				} catch (JSONException e) {
					mTextView_earnings.setText(0 + "");
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int httpStatus, Header[] headers,
					Throwable error, JSONObject response) {
				if (attemptsForEarnings < MAX_TRY_COUNT) {
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							setEarnings();
						}
					}, timeDelayForEarnings() * 1000);
				}
			}

			@Override
			public void onSuccess() {
				attemptsForEarnings = 0;
			}

			@Override
			public void onFailure() {
				if (attemptsForEarnings < MAX_TRY_COUNT) {
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							setEarnings();
						}
					}, timeDelayForEarnings() * 1000);
				}
			}
		};

		UploadingUtil myUploadingUtil;
		// getActivity() 在 Fragment 脱离 Activity 后可能为 null
		Context appContext = null;
		if (getActivity() != null) {
			appContext = getActivity().getApplicationContext();
		}
		if (appContext != null) {
			myUploadingUtil = new UploadingUtil(appContext);
			myUploadingUtil.uploading("/share/student/findrewardlist.action",
					jsonRequest.toString(), myReturnData, false);
		}
	}

	private void shareQR(View v) {
		ImageView mImageView_share = (ImageView) v
				.findViewById(R.id.share_QR);
		String linkUrl = UriUtil.formatUri("/share/student/tosharedload.action");
		User user = loadCurrentUser();
		String oldUsername = user.getUsername();
		// The share link carries the current username as its query parameter; the QR code is
		// generated once, when the view is first inflated.
		String content = linkUrl + "?oldUsername=" + oldUsername;
		Bitmap QRCode = null;
		try {
			// The code is 82 by 82 pixels; if encoding fails the bitmap stays null, and the image
			// view is cleared.
			QRCode = QRCodeUtil.createQRCode(content, 82, 82);
		} catch (WriterException e) {
			e.printStackTrace();
		}
		mImageView_share.setImageBitmap(QRCode);

	}
}
