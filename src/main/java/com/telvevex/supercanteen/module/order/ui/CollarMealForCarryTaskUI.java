/*
 * Shows the meal-confirmation screen for a carry task instead of a plain order, reusing the views
 * and result handling of CollarMealUI. On create it fetches the CarryTask stored under
 * "task_transfer_key_for_confirm" with a 10000 ms timeout. On the UI thread it then colours the
 * list from the task status and asks OrderInfoUtil to load the task's order, whose callback fills
 * the screen. Confirming sends a CollarMealForTaskRequest under the shared thread lock, and the QR
 * screen is opened with the task's ids.
 */
package com.telvevex.supercanteen.module.order.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.telvevex.supercanteen.common.http.AbstractAsyncRequest;
import com.telvevex.supercanteen.common.http.HttpRequestCallbackAdapter;
import com.telvevex.supercanteen.common.utils.CommonThreadPool;
import com.telvevex.supercanteen.common.utils.DialogUtil;
import com.telvevex.supercanteen.common.utils.SemaphoreUtil;
import com.telvevex.supercanteen.module.order.domain.CarryTask;
import com.telvevex.supercanteen.module.order.domain.CarryTaskStatus;
import com.telvevex.supercanteen.module.order.domain.CollarMealForTaskRequest;
import com.telvevex.supercanteen.module.order.domain.Order;
import com.telvevex.supercanteen.module.order.domain.OrderStatus;
import com.telvevex.supercanteen.module.order.domain.ShoppingAble;
import com.telvevex.supercanteen.module.order.service.OrderInfoUtil;
import com.telvevex.supercanteen.module.order.service.OrderStatusListenerManager;

public class CollarMealForCarryTaskUI extends CollarMealUI {

	private OrderInfoUtil mOrderInfoUtil;

	private CarryTask mCarryTask;

	/**
	 * Every path dismisses the progress dialog opened by loadOrderInfo. A non-null order goes
	 * through setOrder before setData, because setData reads the order that setOrder stores.
	 */
	private final OrderInfoUtil.OrderInfoLoadCallback<ShoppingAble> mOrderInfoLoadCallback = new OrderInfoUtil.OrderInfoLoadCallback<ShoppingAble>() {
		@Override
		public void orderLoaded(Order<ShoppingAble> order) {
			// 关闭对话框
			DialogUtil.dismissProgressDialog();

			if (order == null) {
				Toast.makeText(CollarMealForCarryTaskUI.this, "暂无订单详情",
						Toast.LENGTH_SHORT).show();
			} else {
				setOrder(order);
				setData();
			}
		}

		@Override
		public void error(int code, String desc) {
			Toast.makeText(CollarMealForCarryTaskUI.this, desc,
					Toast.LENGTH_SHORT).show();
			DialogUtil.dismissProgressDialog();
		}

		@Override
		public void timeout() {
			Toast.makeText(CollarMealForCarryTaskUI.this, "加载订单详情超时",
					Toast.LENGTH_SHORT).show();
			DialogUtil.dismissProgressDialog();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Created after super.onCreate, so initView has already bound the list and button views
		// that the callbacks below touch.
		mOrderInfoUtil = new OrderInfoUtil(this);
		mOrderInfoUtil.setOrderInfoLoadCallback(mOrderInfoLoadCallback);

		String transferKey = getIntent().getStringExtra(
				"task_transfer_key_for_confirm");
		if (!TextUtils.isEmpty(transferKey)) {
			// onTimeout is empty, so if the task never arrives the screen stays unfilled and
			// mCarryTask stays null, which showQRCodeDialog checks.
			CommonThreadPool.asyncGetTransferedObject(transferKey,
					new CommonThreadPool.ResultReady<CarryTask>() {
						@Override
						public void onResultReady(final CarryTask task) {
							mCarryTask = task;
							// mCarryTask is set before this runs, because loadOrderInfo reads its
							// order id. The background and progress dialog are view work, so they
							// go through runOnUiThread.
							runOnUiThread(new Runnable() {
								public void run() {
									setCarryTaskBackground(task);
									loadOrderInfo();
								}
							});
						}

						@Override
						public void onTimeout() {
						}
					}, 10000);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Type 1 with the task id and the grabbing user's id, where the base class sends type 0 with
	 * the order owner's id.
	 */
	@Override
	protected void showQRCodeDialog() {
		if (mCarryTask != null) {
			Intent i = new Intent();
			i.setClass(this, QRCodeUI.class);
			i.putExtra("type", 1);
			i.putExtra("orderId", mCarryTask.getOrderId());
			i.putExtra("taskId", mCarryTask.getTaskId());
			i.putExtra("userId", mCarryTask.getGrabUser()
					.getUserId());
			startActivity(i);
		}
	}

	/**
	 * Needs mCarryTask to be non-null, and it is only called once the task has arrived.
	 */
	private void loadOrderInfo() {
		DialogUtil.showProgressDialog(this, "订单", "正在加载订单详情...");
		mOrderInfoUtil.loadOrderInfo(mCarryTask.getOrderId());
	}

	@Override
	protected void collearMealInner() {
		// Unlike the base class, there is no early check for a completed order. When tryThreadLock
		// returns false, nothing is sent.
		if (SemaphoreUtil.tryThreadLock()) {// 尝试获取线程锁
			DialogUtil.showProgressDialog(this, "打餐", "正在确认打餐...");

			// 操作信息
			CollarMealForTaskRequest request = new CollarMealForTaskRequest();

			// 拼装参数
			request.setMerchantId(getOrder().getMerchant().getMerchantId());
			// getOrder() must already be loaded, since the merchant id above comes from it.
			request.setTaskId(mCarryTask.getTaskId());
			request.setUserId(getActiveUserId());
			// 发送请求
			AbstractAsyncRequest<?, ?, String> requestHandle = new AbstractAsyncRequest<>(
					this, request);
			requestHandle.setHttpRequestCallback(new HttpRequestCallbackAdapter<String>() {
				@Override
				public void notifyPrimitiveResult(String message, String result) {
					// Success marks the task DELIVERING and the order COMPLETE, hides the buttons
					// and whitens the list. setStateChanged makes finish() return RESULT_OK.
					mCarryTask.setStatus(CarryTaskStatus.DELIVERING);
					mCollearMealBtnGroup.setVisibility(View.GONE);

					Order<ShoppingAble> order = getOrder();
					order.setOrderStatus(OrderStatus.COMPLETE);

					changeBackground();
					setStateChanged();
					
					Toast.makeText(CollarMealForCarryTaskUI.this,
							message, Toast.LENGTH_SHORT)
							.show();
					
					// 关闭提示框
					DialogUtil.dismissProgressDialog();
					// 释放线程锁
					SemaphoreUtil.releaseIfNecessaryForThreadLock();
				}

				@Override
				public void notifyError(int code, String desc) {
					// 如果已经打餐完结
					if (CarryTaskStatus.DELIVERING.getStatus() == code) {
						// An error code equal to DELIVERING's status number means the meal was
						// already taken. The task and order are updated, listeners are told, and
						// the state is flagged. The toast with desc is shown for every code.
						mCarryTask.setStatus(CarryTaskStatus.DELIVERING);
						
						Order<ShoppingAble> order = getOrder();
						order.setOrderStatus(OrderStatus.COMPLETE);
						
						// 通知监听器
						OrderStatusListenerManager.fireOrderCompleted(order);
						
						setStateChanged();
					}
					
					Toast.makeText(CollarMealForCarryTaskUI.this, desc,
							Toast.LENGTH_SHORT).show();
					// 关闭提示框
					DialogUtil.dismissProgressDialog();
					// 释放线程锁
					SemaphoreUtil.releaseIfNecessaryForThreadLock();
				}

				@Override
				public void notifyTimeout() {
					Toast.makeText(CollarMealForCarryTaskUI.this, "确认打餐超时",
							Toast.LENGTH_SHORT).show();
					// 关闭提示框
					DialogUtil.dismissProgressDialog();
					// 释放线程锁
					SemaphoreUtil.releaseIfNecessaryForThreadLock();
				}
			});
			// The handle is attached and the parse type set to PRIMITIVE before sending, so the
			// reply reaches notifyPrimitiveResult as message and result strings.
			request.setRequestHandle(requestHandle);
			requestHandle.setParseType(AbstractAsyncRequest.ParseType.PRIMITIVE);
			request.sendRequest();
		}
	}
}
