/*
 * Lets the user write a complaint about the merchant of one order and submit it. The order is
 * found through a key in the launch intent and fetched from CommonThreadPool's transfer store with
 * a 10000L argument. Submitting takes a shared thread lock and shows a progress dialog, and every
 * callback releases the lock and dismisses the dialog. On success, or when the server answers
 * errCode 1 because the order was already reported, the order is marked as reported and listeners
 * are told its id. The screen then closes itself after 1.5 seconds.
 */
package com.telvevex.supercanteen.module.order.ui;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.common.http.AbstractAsyncRequest;
import com.telvevex.supercanteen.common.http.HttpRequestCallbackAdapter;
import com.telvevex.supercanteen.common.ui.BaseActivity;
import com.telvevex.supercanteen.common.utils.CommonThreadPool;
import com.telvevex.supercanteen.common.utils.DialogUtil;
import com.telvevex.supercanteen.common.utils.SemaphoreUtil;
import com.telvevex.supercanteen.module.dish.domain.Dish;
import com.telvevex.supercanteen.module.order.domain.Order;
import com.telvevex.supercanteen.module.order.domain.ReportMerchantRequest;
import com.telvevex.supercanteen.module.order.service.OrderStatusListenerManager;
import com.telvevex.supercanteen.module.user.domain.User;
import com.telvevex.supercanteen.module.user.service.IUserService;
import com.telvevex.supercanteen.module.user.service.impl.UserServiceImpl;

/**
 * 举报商家
 * 
 */
public class ReportMerchantUI extends BaseActivity implements View.OnClickListener {

	/**
	 * Used at submit time to load the active user whose id goes into the report request.
	 */
	private IUserService mUserService;

	/** 订单 */
	private Order<Dish> mOrder;

	/** 举报内容 */
	private EditText mReportContentView;

	/** 用于延时结束页面的Handler */
	private Handler mHandler;

	/**
	 * Posted with a delay rather than run at once, so the result toast is seen before the screen
	 * closes.
	 */
	private final Runnable mFinishTask = new Runnable() {
		@Override
		public void run() {
			// 结束当前Activity
			ReportMerchantUI.this.finish();
		}
	};

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mHandler = new Handler();

		String transferedKey = getIntent().getStringExtra(
				"report_merchant_order_transfer_key");
		// The cast assumes the launching screen stored an Order of Dish under this key.
		mOrder = (Order<Dish>) CommonThreadPool.getTransferedObject(transferedKey,
				10000L);

		mUserService = new UserServiceImpl(this);

		setContentView(R.layout.report_merchant);

		initView();
	}

	@Override
	protected void onDestroy() {
		// Clears any dialog and releases the lock if it is still held, so leaving mid-request does
		// not keep the lock taken for the next submit.
		DialogUtil.clearThreadDialog();
		SemaphoreUtil.releaseIfNecessaryForThreadLock();

		super.onDestroy();
	}

	/**
	 * 注册控件监听事件
	 */
	private void initView() {
		findViewById(R.id.submit).setOnClickListener(this);

		mReportContentView = (EditText) findViewById(R.id.report_content);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.submit:
			String report = mReportContentView.getText().toString();
			// Empty text only shows a hint and nothing is sent; text is not trimmed, so a report
			// of only spaces still counts as content.
			if (TextUtils.isEmpty(report)) {
				Toast.makeText(this, getString(R.string.please_write_the_message_you_report),
						Toast.LENGTH_SHORT).show();
			} else {
				submitImpl(report);
			}

			break;

		default:
			break;
		}
	}

	/**
	 * 提交举报信息
	 * 
	 * @param report
	 *            举报信息
	 */
	private void submitImpl(String report) {
		// If the lock is already held, for example by a second tap while a submit is in flight,
		// the tap is dropped without feedback.
		if (SemaphoreUtil.tryThreadLock()) {
			DialogUtil.showProgressDialog(this, "提示", "正在提交举报信息...");

			User currentUser = mUserService.loadActiveUser();

			ReportMerchantRequest request = new ReportMerchantRequest();
			request.setUserId(currentUser.getUserId());
			request.setOrderId(mOrder.getOrderId());
			request.setContent(report);

			AbstractAsyncRequest<?, ?, String> requestHandle = new AbstractAsyncRequest<>(
					this, request);
			// Each branch first releases the lock and dismisses the dialog, so a later submit can
			// take the lock again.
			requestHandle.setHttpRequestCallback(new HttpRequestCallbackAdapter<String>() {
				@Override
				public void notifyPrimitiveResult(String message, String result) {
					SemaphoreUtil.releaseIfNecessaryForThreadLock();

					DialogUtil.dismissProgressDialog();

					Toast.makeText(ReportMerchantUI.this, message, Toast.LENGTH_SHORT).show();

					// The shared order object is marked before the event fires, so
					// RefundOrderListUI's orderReportedMerchant handler only has to redraw.
					mOrder.setReportedMerchant(true);
					OrderStatusListenerManager.fireOrderReportedMerchant(mOrder.getOrderId());

					// 延时自动退出当前界面，回到订单列表
					mHandler.postDelayed(mFinishTask, 1500);
				}

				@Override
				public void notifyError(int errCode, String errDesc) {
					SemaphoreUtil.releaseIfNecessaryForThreadLock();

					DialogUtil.dismissProgressDialog();

					// 如果已经被举报过了
					if (errCode == 1) {
						Toast.makeText(ReportMerchantUI.this, errDesc, Toast.LENGTH_SHORT).show();

						mOrder.setReportedMerchant(true);
						OrderStatusListenerManager.fireOrderReportedMerchant(mOrder.getOrderId());

						// 延时自动退出当前界面
						mHandler.postDelayed(mFinishTask, 1500);
					} else {
						Toast.makeText(ReportMerchantUI.this, errDesc, Toast.LENGTH_SHORT).show();
					}
				}

				@Override
				public void notifyTimeout() {
					// A timeout leaves the order unmarked and the screen open, so the user can
					// submit again.
					Toast.makeText(ReportMerchantUI.this, "提交举报信息超时", Toast.LENGTH_SHORT).show();

					SemaphoreUtil.releaseIfNecessaryForThreadLock();

					DialogUtil.dismissProgressDialog();
				}
			});
			// The handle is attached to the request before sending, and PRIMITIVE parsing hands
			// the callback the raw message and result strings.
			request.setRequestHandle(requestHandle);
			requestHandle.setParseType(AbstractAsyncRequest.ParseType.PRIMITIVE);
			request.sendRequest();
		}
	}
}
