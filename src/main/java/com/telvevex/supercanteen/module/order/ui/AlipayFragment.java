/*
 * Drives an Alipay payment from a fragment that has no visible UI. The host first supplies an
 * activity, an order id and a result callback through the setters, then calls
 * checkAlipayAccountAndPay. That method runs the SDK account check on a pool thread and posts
 * loadOrderInfo back to the handler's thread. loadOrderInfo sends the order id to the server and
 * passes the returned RESULT string to launchAlipay, which runs PayTask.pay on a pool thread and
 * hands the raw result to mHandler. The handler turns the result status into a success or error
 * call on the callback. The activity and callback are held weakly, so each step first checks that
 * the activity is still usable and quietly stops if it is not.
 */
package com.telvevex.supercanteen.module.order.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alipay.sdk.app.PayTask;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.telvevex.supercanteen.common.alipay.PayResult;
import com.telvevex.supercanteen.common.ui.BaseFragment;
import com.telvevex.supercanteen.common.utils.CommonThreadPool;
import com.telvevex.supercanteen.common.utils.DialogUtil;
import com.telvevex.supercanteen.common.utils.HttpUtil;
import com.telvevex.supercanteen.common.utils.SemaphoreUtil;
import com.telvevex.supercanteen.common.utils.ToastUtil;
import com.telvevex.supercanteen.common.utils.UiUtil;
import com.telvevex.supercanteen.common.utils.UriUtil;
import com.telvevex.supercanteen.module.order.service.OrderStatusListenerManager;
import com.telvevex.supercanteen.module.order.service.impl.AlipayPayService;

import java.io.UnsupportedEncodingException;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.concurrent.Future;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class AlipayFragment extends BaseFragment {

	/**
	 * Values for Message.what that tell mHandler whether msg.obj holds a pay result string or a
	 * Boolean account-check result.
	 */
	private static final int SDK_PAY_FLAG = 1;
	private static final int SDK_CHECK_FLAG = 2;

	/**
	 * Stays null until setContext is called; until then every step finds no usable activity and
	 * returns early.
	 */
	private Reference<Activity> mContextRef;
	protected AsyncHttpClient mClient = new AsyncHttpClient();
	private String mOrderId;
	/**
	 * Kept only so onDestroy can cancel a running payment; the account-check tasks are not
	 * tracked, and a second launchAlipay call overwrites this handle.
	 */
	private Future<?> mPayHandle;

	/**
	 * Weak, so if the caller drops its only reference to the callback, the pay result is silently
	 * discarded.
	 */
	private Reference<AlipayPayService.PayCallback> mPayResultCallbackRef;

	/**
	 * The no-argument Handler constructor binds to the Looper of the thread that creates the
	 * fragment, so results sent from pool threads are handled there.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Activity context = null;
			if (mContextRef != null) {
				context = mContextRef.get();
			}
			// A result that arrives after the activity has gone is dropped without calling the
			// callback.
			if (!UiUtil.isContextAvailable(context)) {
				return;
			}
			switch (msg.what) {
			case SDK_PAY_FLAG: {
				PayResult payResult = new PayResult((String) msg.obj);
				// 支付宝返回此次支付结果及加签，建议对支付宝签名信息拿签约时支付宝提供的公钥做验签
				payResult.getResult();
				String resultStatus = payResult.getResultStatus();

				// 判断resultStatus 为“9000”则代表支付成功，具体状态码代表含义可参考接口文档
				if (TextUtils.equals(resultStatus, "9000")) {
					// Only this branch fires the order-paid event to listeners; the 8000 branch
					// below calls success without firing it.
					OrderStatusListenerManager.fireOrderPayed(mOrderId);
					AlipayPayService.PayCallback callback = null;
					if (mPayResultCallbackRef != null) {
						callback = mPayResultCallbackRef.get();
					}
					if (callback != null) {
						callback.success();
					}
				} else {
					// 判断resultStatus 为非“9000”则代表可能支付失败
					// “8000”代表支付结果因为支付渠道原因或者系统原因还在等待支付结果确认，最终交易是否成功以服务端异步通知为准（小概率状态）
					if (TextUtils.equals(resultStatus, "8000")) {
						AlipayPayService.PayCallback callback = null;
						if (mPayResultCallbackRef != null) {
							callback = mPayResultCallbackRef.get();
						}
						if (callback != null) {
							callback.success();
						}
					} else {
						// 其他值就可以判断为支付失败，包括用户主动取消支付，或者系统返回的错误
						AlipayPayService.PayCallback callback = null;
						if (mPayResultCallbackRef != null) {
							callback = mPayResultCallbackRef.get();
						}
						if (callback != null) {
							// Every other status, including an empty or null one, reaches the
							// callback as error code 0.
							callback.error(0, "支付失败");
						}
					}
				}
				break;
			}
			case SDK_CHECK_FLAG: {
				// msg.obj is the Boolean from checkAccountIfExist, so the toast text ends with
				// true or false.
				ToastUtil.toast(context, "检查结果为：" + msg.obj);
				break;
			}
			default:
				break;
			}
		}
	};

	public void setContext(Activity context) {
		mContextRef = new WeakReference<Activity>(context);
	}

	public void setOnPayResultCallback(AlipayPayService.PayCallback callback) {
		mPayResultCallbackRef = new WeakReference<AlipayPayService.PayCallback>(callback);
	}

	public void setOrderId(String orderId) {
		this.mOrderId = orderId;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A bare View is returned because the fragment exists only for its lifecycle and handler.
		View view = new View(getActivity());
		return view;
	}

	@Override
	public void onDestroy() {
		// Cancels with interruption, then drops pending messages so no callback runs after
		// destroy, and clears the lock and dialog tagged with this fragment so an unfinished order
		// load does not leave them behind.
		if (mPayHandle != null) {
			mPayHandle.cancel(true);
			mPayHandle = null;
		}
		mHandler.removeMessages(SDK_PAY_FLAG);
		mHandler.removeMessages(SDK_CHECK_FLAG);
		SemaphoreUtil.clearLockForTag(this);
		DialogUtil.clearDialogForTag(this);
		super.onDestroy();
	}

	/**
	 * 检查支付宝账号是否存在
	 * */
	public void checkAlipayAccount() {
		Runnable checkAliPayRunnable = new Runnable() {

			@Override
			public void run() {
				Activity context = null;
				if (mContextRef != null) {
					context = mContextRef.get();
				}
				if (!UiUtil.isContextAvailable(context)) {
					return;
				}
				PayTask payTask = new PayTask(context);
				// Runs on a pool thread; the result reaches the UI only through an SDK_CHECK_FLAG
				// message.
				boolean isExist = payTask.checkAccountIfExist();

				Message msg = new Message();
				msg.what = SDK_CHECK_FLAG;
				msg.obj = isExist;
				mHandler.sendMessage(msg);
			}
		};

		CommonThreadPool.submit(checkAliPayRunnable);
	}

	public void checkAlipayAccountAndPay() {
		Log.i("-------checkAlipayAccountAndPay", "");
		Runnable pipayRunnable = new Runnable() {
			@Override
			public void run() {
				Activity context = null;
				if (mContextRef != null) {
					context = mContextRef.get();
				}
				if (!UiUtil.isContextAvailable(context)) {
					return;
				}
				// 构造PayTask 对象
				PayTask payTask = new PayTask(context);
				// 结果不影响后续流程，始终继续加载订单信息
				payTask.checkAccountIfExist();
				// loadOrderInfo shows a dialog and starts the async HTTP call, so it is posted
				// back to the handler's thread instead of running on the pool thread.
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						loadOrderInfo();
					}
				});
			}
		};

		CommonThreadPool.submit(pipayRunnable);
	}

	/**
	 * 启动支付宝
	 * */
	public void launchAlipay(final String payInfo) {
		Log.i("-------launchAlipay--payInfo", payInfo + "");
		Runnable payRunnable = new Runnable() {

			@Override
			public void run() {
				Activity context = null;
				if (mContextRef != null) {
					context = mContextRef.get();
				}
				if (!UiUtil.isContextAvailable(context)) {
					return;
				}

				// 构造PayTask 对象
				PayTask alipay = new PayTask(context);
				// 调用支付接口，获取支付结果
				String result = alipay.pay(payInfo);

				Message msg = new Message();
				msg.what = SDK_PAY_FLAG;
				msg.obj = result;
				mHandler.sendMessage(msg);
			}
		};
		mPayHandle = CommonThreadPool.submit(payRunnable);
	}

	protected void loadOrderInfo() {
		// The per-fragment lock makes a second load a no-op while one is in flight; both response
		// callbacks release it.
		if (SemaphoreUtil.tryLockForTag(this)) {
			Activity context = null;
			if (mContextRef != null) {
				context = mContextRef.get();
			}
			if (!UiUtil.isContextAvailable(context)) {
				return;
			}
			DialogUtil.showProgressDialogForTag(this, context, "提示", "正在加载订单信息...");
			HttpUtil.setHttpConnectionTimeout(mClient, 0);
			HttpUtil.setHttpRequestTimeout(mClient, 0);
			try {
				final Activity activity = context;
				// The body is a one-field JSON object; for example, order id A1 is sent as
				// {"ORDER_ID": "A1"}.
				mClient.post(activity, UriUtil.formatUri("/alipay/payOrderInfo.action"), new StringEntity(String.format("{\"ORDER_ID\": \"%s\"}", mOrderId)), "application/json", new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						try {
							// The RESULT field goes unchanged to launchAlipay as the pay info. If
							// decoding or parsing throws, the error is only printed and no payment
							// starts, but the dialog and lock are still released below.
							final String responseBodyStr = new String(responseBody, "UTF-8");
							JSONObject json = new JSONObject(responseBodyStr);
							launchAlipay(json.getString("RESULT"));
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
						}
						DialogUtil.dismissProgressDialogForTag(AlipayFragment.this);
						SemaphoreUtil.releaseIfNecessaryForTag(AlipayFragment.this);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
						// Failure only shows a toast; the pay callback is not notified.
						ToastUtil.toast(activity, "加载订单信息失败");
						DialogUtil.dismissProgressDialogForTag(AlipayFragment.this);
						SemaphoreUtil.releaseIfNecessaryForTag(AlipayFragment.this);
					}
				});
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}

	public interface OnPayResultCallback {
		void onPayedSuccess();

		void onPayedAndWaitProcess();

		void onPayedFailure();
	}

}
