/*
 * Drives a "get verification code" button for a phone number field. obtainVerifyCode validates the
 * number and sends a request carrying a device random string. On success, a one-second countdown
 * is shown on the button until resetVerifyCodeButton restores the label. A semaphore rejects taps
 * while a request is in flight, and a waiting flag rejects them during the countdown.
 */
package com.telvevex.supercanteen.module.user.ui;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.common.http.AbstractAsyncRequest;
import com.telvevex.supercanteen.common.http.HttpRequestCallbackAdapter;
import com.telvevex.supercanteen.common.utils.RandomUtil;
import com.telvevex.supercanteen.module.user.domain.ObtainVerifyCodeRequest;

import java.util.concurrent.Semaphore;

public class VerifyCodeHelper {
	private Handler mHandler;
	private TextView mObtainVerifyCodeBtn;
	private Context mContext;
	private int mCurrentDelayTime = 60;
	private boolean mWaitingForVerifyCode;
	/**
	 * A single permit marks that a request is in flight; it is taken with tryAcquire, so extra
	 * taps are dropped rather than queued.
	 */
	private Semaphore mSemaphore = new Semaphore(1);
	private TextView mMsisdnText;
	private TextView mVerifyCodeText;
	private String mRandom;
	private final Runnable mCountDownTask = new Runnable() {
		@Override
		public void run() {
			// Counting from 60, the button shows 59 down to 0 once per second, and the following
			// tick resets it, about 61 seconds after the countdown starts.
			final int delaySeconds = mCurrentDelayTime--;
			if (delaySeconds > 0) {
				mObtainVerifyCodeBtn.setText(mContext.getString(
						R.string.sms_countdown_delay, mCurrentDelayTime));
				mHandler.postDelayed(this, 1000);
			} else {
				resetVerifyCodeButton();
			}
		}
	};

	public VerifyCodeHelper(Context context,
			TextView obtainVerifyCodeBtn, TextView verifyCodeText,
			TextView msisdnText) {
		mContext = context;
		mHandler = new Handler();
		mObtainVerifyCodeBtn = obtainVerifyCodeBtn;
		mVerifyCodeText = verifyCodeText;
		mMsisdnText = msisdnText;
	}

	public void resetVerifyCodeButton() {
		mHandler.removeCallbacks(mCountDownTask);
		// The original label must be stored in the button's tag as a CharSequence; it is restored
		// from there.
		mObtainVerifyCodeBtn.setText((CharSequence) mObtainVerifyCodeBtn.getTag());
		mWaitingForVerifyCode = false;
		mCurrentDelayTime = 60;
		mVerifyCodeText.setText(null);
	}

	private void countdown() {
		mHandler.postDelayed(mCountDownTask, 1000);
	}

	public void obtainVerifyCode() {
		if (mWaitingForVerifyCode)
			return;
		final String msisdn = mMsisdnText.getText().toString().trim();
		if (TextUtils.isEmpty(msisdn)) {
			Toast.makeText(mContext, R.string.please_input_msisdn,
					Toast.LENGTH_SHORT).show();
			return;
		}
		// Each callback below releases the permit, so a new request is possible once the current
		// one ends.
		if (mSemaphore.tryAcquire()) {
			mObtainVerifyCodeBtn
					.setText(R.string.obtain_verify_code_in_progress);

			ObtainVerifyCodeRequest getVerifyCode = new ObtainVerifyCodeRequest();
			// A fresh random string is made for every request; getRandom returns the most recent
			// one.
			generateRandom();
			getVerifyCode.setMsisdn(msisdn);
			getVerifyCode.setRandom(mRandom);

			AbstractAsyncRequest<?, ?, String> httpRequest = new AbstractAsyncRequest<>(
					mContext, getVerifyCode);
			httpRequest
					.setHttpRequestCallback(new HttpRequestCallbackAdapter<String>() {
						@Override
						public void notifyError(int errorCode, String errorDesc) {
							Toast.makeText(
									mContext,
									TextUtils.isEmpty(errorDesc) ? mContext
											.getString(R.string.get_verify_code_failed)
											: errorDesc, Toast.LENGTH_SHORT)
									.show();
							resetVerifyCodeButton();
							releaseLockIfNecessary();
						};

						@Override
						public void notifyTimeout() {
							Toast.makeText(mContext,
									R.string.get_verify_code_timeout,
									Toast.LENGTH_SHORT).show();
							resetVerifyCodeButton();
							releaseLockIfNecessary();
						};

						@Override
						public void notifyPrimitiveResult(String tag,
								String result) {
							Toast.makeText(
									mContext,
									TextUtils
											.isEmpty(tag) ? mContext
											.getString(R.string.verify_code_is_sending)
											: tag, Toast.LENGTH_SHORT).show();
							// Set before the countdown starts so taps are ignored until
							// resetVerifyCodeButton clears it.
							mWaitingForVerifyCode = true;
							countdown();
							releaseLockIfNecessary();
						};
					});
			// The reply is parsed as a primitive, so success arrives through
			// notifyPrimitiveResult, and its tag is shown as the toast text.
			httpRequest.setParseType(AbstractAsyncRequest.ParseType.PRIMITIVE);
			getVerifyCode.setRequestHandle(httpRequest);
			getVerifyCode.sendRequest();
		}
	}

	private void generateRandom() {
		mRandom = RandomUtil.randomDeviceString(mContext);
	}

	private void releaseLockIfNecessary() {
		// Releasing only when no permit is left keeps the semaphore at one permit at most, even if
		// it is released twice.
		if (mSemaphore.availablePermits() <= 0) {
			mSemaphore.release();
		}
	}

	public void clearTasks() {
		// Stops the countdown but leaves the label and waiting flag unchanged, so obtainVerifyCode
		// stays blocked until resetVerifyCodeButton runs.
		mHandler.removeCallbacks(mCountDownTask);
	}
	
	public String getRandom() {
		// Returns an empty string before any request has been made.
		return mRandom != null ? mRandom : "";
	}
}
