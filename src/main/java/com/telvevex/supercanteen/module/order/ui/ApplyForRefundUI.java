/*
 * Lets the user apply for a refund on one order. The order arrives through CommonThreadPool's
 * transfer store under the intent key, or from saved state after the activity is recreated. The
 * screen shows the order's amount, a reason combo box and a description field with a length limit.
 * Submitting requires a reason, then builds a Refund from the active user, order id, amount,
 * reason and trimmed text, and sends it under a thread lock with a progress dialog. On an accepted
 * reply the order gets the returned refund info, listeners hear fireOrderRefunded, and the
 * activity closes 1500 ms later; errors and timeouts show a toast and release the lock but leave
 * the screen open.
 */
package com.telvevex.supercanteen.module.order.ui;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.common.http.AbstractAsyncRequest;
import com.telvevex.supercanteen.common.http.HttpRequestCallbackAdapter;
import com.telvevex.supercanteen.common.ui.BaseActivity;
import com.telvevex.supercanteen.common.utils.CommonThreadPool;
import com.telvevex.supercanteen.common.utils.DialogUtil;
import com.telvevex.supercanteen.common.utils.SemaphoreUtil;
import com.telvevex.supercanteen.common.utils.ToastUtil;
import com.telvevex.supercanteen.common.utils.UiUtil;
import com.telvevex.supercanteen.module.dish.domain.Dish;
import com.telvevex.supercanteen.module.order.domain.ApplyForRefundRequest;
import com.telvevex.supercanteen.module.order.domain.Order;
import com.telvevex.supercanteen.module.order.domain.OrderStatus;
import com.telvevex.supercanteen.module.order.domain.Refund;
import com.telvevex.supercanteen.module.order.service.OrderStatusListenerManager;
import com.telvevex.supercanteen.module.user.service.IUserService;
import com.telvevex.supercanteen.module.user.service.impl.UserServiceImpl;
import com.telvevex.supercanteen.widget.ComboBox;
import com.telvevex.supercanteen.widget.TextLimitEditText;

import java.util.Arrays;

/**
 * 申请退款界面
 * 
 */
public class ApplyForRefundUI extends BaseActivity {

	private Order<Dish> mOrder;
	private TextLimitEditText mDesc;
	private ComboBox<String> mRefundReason;
	private Handler mHandler;
	private TextView mRemainWordCountTip;
	/**
	 * Posted after a successful reply and removed in onDestroy, so finish is not called on an
	 * activity that is already destroyed.
	 */
	private final Runnable mFinishTask = new Runnable() {

		@Override
		public void run() {
			finish();
		}
	};
	private IUserService mUserService;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHandler = new Handler();
		mUserService = new UserServiceImpl(this);
		// After recreation the saved copy is used instead of reading the transfer store again.
		if (savedInstanceState != null) {
			mOrder = (Order<Dish>) savedInstanceState
					.getSerializable("saved_order");
		} else {
			mOrder = (Order<Dish>) CommonThreadPool.getTransferedObject(
					getIntent().getStringExtra("refund_order_transfer_key"),
					10000);
		}
		setContentView(R.layout.apply_refund_layout);
		// Keeps the soft keyboard hidden when the screen opens, even though the description field
		// is editable.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		UiUtil.hideInputMethod(this);
		initView();
	}

	@Override
	protected void onDestroy() {
		mHandler.removeCallbacks(mFinishTask);
		SemaphoreUtil.releaseIfNecessaryForThreadLock();
		DialogUtil.dismissProgressDialog();
		DialogUtil.clearThreadDialog();
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The order is saved only when present; a null order leaves no key, so a later restore
		// reads null.
		if (mOrder != null) {
			outState.putSerializable("saved_order", mOrder);
		}
	}

	@SuppressWarnings("unchecked")
	private void initView() {
		mDesc = (TextLimitEditText) findViewById(R.id.desc);
		// The listener writes to mRemainWordCountTip, which is only assigned just below, so it
		// depends on no count change firing before that.
		mDesc.setOnRemainTextCountChangeListener(new TextLimitEditText.OnRemainTextCountChangeListener() {

			@Override
			public void remainTextCount(int count) {
				mRemainWordCountTip.setText(getString(
						R.string.can_also_enter_word_count_pattern, count));
			}
		});
		mRemainWordCountTip = (TextView) findViewById(R.id.remain_word_count_tip);
		// The tip starts at the field's full limit, because nothing has been typed yet.
		mRemainWordCountTip.setText(getString(
				R.string.can_also_enter_word_count_pattern,
				mDesc.getMaxTextLimit()));
		mRefundReason = (ComboBox<String>) findViewById(R.id.refund_reason);
		String[] commonReasons = getResources().getStringArray(
				R.array.refund_reason);
		mRefundReason.setItems(Arrays.asList(commonReasons));
		mRefundReason.setHint("请选择理由");
		((TextView) findViewById(R.id.amount)).setText(getString(
				R.string.amount_pattern, mOrder.getAmount()));
		findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				submitRefundRequest();
			}
		});
	}

	private void submitRefundRequest() {
		final String selectedReason = mRefundReason.getSelectedItem();
		// A null or empty selection is rejected before any lock or request is taken.
		if (TextUtils.isEmpty(selectedReason)) {
			ToastUtil.toast(this, "请选择理由");
			return;
		}
		// The description is trimmed and may be empty; only the reason is required.
		final String specification = mDesc.getText().toString().trim();
		applyForRefund(mOrder, selectedReason, specification);
	}

	private void applyForRefund(final Order<Dish> order, String reason,
			String specification) {
		// The thread lock makes a repeated tap during a pending request a silent no-op.
		if (SemaphoreUtil.tryThreadLock()) {
			DialogUtil.showProgressDialog(this, "申请退款", "正在申请退款...");
			final ApplyForRefundRequest request = new ApplyForRefundRequest();
			Refund refund = new Refund();
			refund.setUserId(getActiveUserId());
			refund.setOrderId(order.getOrderId());
			refund.setAmount(order.getAmount());
			refund.setReason(reason);
			refund.setSpecification(specification);
			request.setRefund(refund);
			AbstractAsyncRequest<?, ?, Refund> requestHandle = new AbstractAsyncRequest<>(
					this, request);
			requestHandle
					.setHttpRequestCallback(new HttpRequestCallbackAdapter<Refund>() {

						@Override
						public void notifySingleObject(Refund response) {
							// The one-argument form forwards with error code 0, so both success
							// forms share one path.
							notifySingleObject(0, response);
						}

						@Override
						public void notifySingleObject(int errorCode,
								Refund refusedRefund) {
							ToastUtil.toast(ApplyForRefundUI.this,
									"请求正在处理中...");
							// The refund info is set on the same order instance that listeners
							// then receive through fireOrderRefunded.
							order.setRefundInfo(refusedRefund);
							OrderStatusListenerManager
									.fireOrderRefunded(order);
							SemaphoreUtil.releaseIfNecessaryForThreadLock();
							DialogUtil.dismissProgressDialog();
							// The activity closes 1500 ms later through mFinishTask, after the
							// toast has been shown.
							mHandler.postDelayed(mFinishTask, 1500);
						}

						@Override
						public void notifyError(int errorCode, String desc) {
							ToastUtil.toast(ApplyForRefundUI.this, desc);
							// When the error code equals the REFUND_PENDING status, listeners are
							// still told the order was refunded, but the screen stays open.
							if (OrderStatus.REFUND_PENDING.getStatus() == errorCode) {
								OrderStatusListenerManager
										.fireOrderRefunded(order);
							}
							SemaphoreUtil.releaseIfNecessaryForThreadLock();
							DialogUtil.dismissProgressDialog();
						}

						@Override
						public void notifyTimeout() {
							ToastUtil.toast(ApplyForRefundUI.this, "申请退款超时");
							SemaphoreUtil.releaseIfNecessaryForThreadLock();
							DialogUtil.dismissProgressDialog();
						}
					});
			request.setRequestHandle(requestHandle);
			// SINGLE_OBJECT parsing routes a reply to the notifySingleObject overloads.
			requestHandle
					.setParseType(AbstractAsyncRequest.ParseType.SINGLE_OBJECT);
			request.sendRequest();
		}
	}

	private String getActiveUserId() {
		// Relies on loadActiveUser returning a user; a null user would throw here while the lock
		// and dialog are held.
		return mUserService.loadActiveUser().getUserId();
	}
}
