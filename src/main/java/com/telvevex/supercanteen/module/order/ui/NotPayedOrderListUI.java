/*
 * Shows the orders still waiting for payment, built on the shared OrderListUI list, and keeps that
 * list in step with changes made elsewhere. A local "order cancelled" broadcast and the payment
 * listener both remove the matching order from the shared adapter. A handler registered under the
 * PENDING_PAY pager type either opens the pay screen or sends a cancel request. That request is
 * guarded by a per-tag semaphore and a progress dialog. onCreate registers the receiver, the
 * handler and the listener, and onDestroy removes all three, so they live exactly as long as the
 * fragment.
 */
package com.telvevex.supercanteen.module.order.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.common.http.AbstractAsyncRequest;
import com.telvevex.supercanteen.common.http.HttpRequestCallbackAdapter;
import com.telvevex.supercanteen.common.utils.DialogUtil;
import com.telvevex.supercanteen.common.utils.SemaphoreUtil;
import com.telvevex.supercanteen.common.utils.UiUtil;
import com.telvevex.supercanteen.module.order.adapter.OrderListAdapter;
import com.telvevex.supercanteen.module.order.domain.CancelOrderRequest;
import com.telvevex.supercanteen.module.order.domain.LoadOrderListRequest;
import com.telvevex.supercanteen.module.order.domain.LoadPendingPayOrderListRequest;
import com.telvevex.supercanteen.module.order.domain.Order;
import com.telvevex.supercanteen.module.order.domain.OrderListPagerType;
import com.telvevex.supercanteen.module.order.domain.OrderStatus;
import com.telvevex.supercanteen.module.order.domain.ShoppingAble;
import com.telvevex.supercanteen.module.order.service.OrderHandlerManager;
import com.telvevex.supercanteen.module.order.service.OrderStatusListenerManager;

/**
 * 待支付订单列表界面
 * 
 */
public class NotPayedOrderListUI extends OrderListUI {
	
	/**
	 * Kept from onCreate so onDestroy can unregister the same receiver from the same manager
	 * instance.
	 */
	private LocalBroadcastManager lbm;

	/**
	 * 取消订单广播
	 */
	private final BroadcastReceiver mOrderCancelledReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Orders are found through the static OrderListAdapter.findOrderById, so an id the
			// adapter does not hold is ignored and the list is left as it is.
			if (intent != null && "com.telvevex.android.intent.action.order.cancelled".equals(intent.getAction())) {
				String orderId = intent.getStringExtra("orderId");
				Order<ShoppingAble> order = OrderListAdapter.findOrderById(orderId);
				if (order != null) {
					mOrderListAdapter.removeOrder(order);
					hideLoadingTip();
				}
			}				
		}
		
	};
	
	/**
	 * 订单状态监听器
	 */
	private final OrderStatusListenerManager.OrderStatusListener mOrderStatusListener = new OrderStatusListenerManager.OrderStatusListenerAdapter() {

		@Override
		public <T extends ShoppingAble> void orderPayed(String orderId) {
			// The status is set to PAIED on the shared Order object before it is removed from this
			// pending list.
			Order<ShoppingAble> order = OrderListAdapter.findOrderById(orderId);
			if (order != null) {
				order.setOrderStatus(OrderStatus.PAIED);
				mOrderListAdapter.removeOrder(order);
				hideLoadingTip();
			}
		}
		
	};
	
	/**
	 * 处理待支付订单
	 */
	private final OrderHandlerManager.OrderHandler mNotPayedOrderHandler = new OrderHandlerManager.OrderHandlerAdapter() {

		@Override
		public <T extends ShoppingAble> void payOrder(Order<T> order) {
			UiUtil.launchPayUI(getActivity(), order);
		}

		@Override
		public <T extends ShoppingAble> void cancelOrder(final Order<T> order) {
			// The progress dialog is shown first; the cancel request is sent only if tryLockForTag
			// succeeds, so a second cancel on the same tag while one is in flight sends nothing.
			Context ctx = getActivity();
			if (ctx != null) {
				DialogUtil.showProgressDialogForTag(mTagForOrder, ctx, getString(R.string.cancel_order), 
						getString(R.string.cancel_order_in_progress));
				if (SemaphoreUtil.tryLockForTag(mTagForOrder)) {
					CancelOrderRequest request = new CancelOrderRequest();
					request.setUserId(getActiveUserId());
					request.setOrderId(order.getOrderId());
					
					// The handle and the request point at each other (setRequestHandle below), and
					// the PRIMITIVE parse type makes success arrive through notifyPrimitiveResult
					// as plain message and result strings.
					AbstractAsyncRequest<?, ?, String> requestHandle = 
							new AbstractAsyncRequest<>(getActivity(), request);					
					requestHandle.setHttpRequestCallback(new HttpRequestCallbackAdapter<String>() {

						@Override
						public void notifyPrimitiveResult(String msg, String result) {
							// On success the order leaves the list and other listeners are told.
							// The toast appears only if this fragment is resumed and is the
							// visible pager page. The lock and dialog are then released.
							mOrderListAdapter.removeOrder(order);
							// 广播通知刷新列表
							OrderStatusListenerManager.fireOrderCancelled(order);
							// 提示取消成功
							if (isResumed() && isCurrentPage()) {
								Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
							}
							SemaphoreUtil.releaseIfNecessaryForTag(mTagForOrder);
							DialogUtil.dismissProgressDialogForTag(mTagForOrder);
							hideLoadingTip();
						}

						@Override
						public void notifyError(int status, String msg) {
							// Lock and dialog are released before any branch, so every error path
							// frees the tag for the next cancel.
							SemaphoreUtil.releaseIfNecessaryForTag(mTagForOrder);
							DialogUtil.dismissProgressDialogForTag(mTagForOrder);
							
							// An error whose status equals the CANCELLED status code is handled
							// like success: the order is removed and the cancel is broadcast. Any
							// other status only shows the message and keeps the order.
							if (OrderStatus.CANCELLED.getStatus() == status) {	// 已经取消
								mOrderListAdapter.removeOrder(order);
								// 广播通知刷新列表
								OrderStatusListenerManager.fireOrderCancelled(order);
								if (isResumed() && isCurrentPage()) {
									Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
								}
								hideLoadingTip();
							} else {
								// 提示取消失败
								if (isResumed() && isCurrentPage()) {
									Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
								}
							}
						}

						@Override
						public void notifyTimeout() {
							// On a timeout the order stays in the list, and the lock and dialog
							// are still released.
							if (isResumed() && isCurrentPage()) {
								Toast.makeText(getActivity(), "请求超时", Toast.LENGTH_SHORT).show();
							}
							SemaphoreUtil.releaseIfNecessaryForTag(mTagForOrder);
							DialogUtil.dismissProgressDialogForTag(mTagForOrder);
							hideLoadingTip();
						}
						
					});
					
					// The handle and parse type must be set before sendRequest, which uses them
					// for the reply.
					request.setRequestHandle(requestHandle);
					requestHandle.setParseType(AbstractAsyncRequest.ParseType.PRIMITIVE);
					request.sendRequest();
				}
			}
		}
		
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The receiver listens for the same action string that the receiver's own check compares
		// against.
		lbm = LocalBroadcastManager.getInstance(getActivity());
		
		// 注册广播接收器
		lbm.registerReceiver(mOrderCancelledReceiver, 
				new IntentFilter("com.telvevex.android.intent.action.order.cancelled"));
		// 注册订单处理器
		registerOrderHandler();
		// 注册订单状态监听器
		OrderStatusListenerManager.addOrderStatusListener(mOrderStatusListener);
	}
	
	@Override
	public void onDestroy() {
		// 解除广播注册
		lbm.unregisterReceiver(mOrderCancelledReceiver);
		// 解除监听
		OrderStatusListenerManager.removeOrderStatusListener(mOrderStatusListener);
		// 解除订单处理器
		unRegisterOrderHandler();
		// The base class is destroyed only after every registration made in onCreate has been
		// undone.
		super.onDestroy();
	}

	@Override
	protected LoadOrderListRequest prepareRequest() {
		return new LoadPendingPayOrderListRequest();
	}

	@Override
	protected OrderListPagerType forPagerType() {
		return OrderListPagerType.PENDING_PAY;
	}

	/**
	 * 注册订单处理器
	 */
	private void registerOrderHandler() {
		// Keyed by forPagerType(), so pay and cancel actions raised for the pending-pay page reach
		// this fragment's handler; removal uses the same key.
		OrderHandlerManager.addOrderHandler(forPagerType(), mNotPayedOrderHandler);
	}
	
	/**
	 * 解除注册
	 */
	private void unRegisterOrderHandler() {
		OrderHandlerManager.removeOrderHandler(forPagerType(), mNotPayedOrderHandler);
	}
	
}
