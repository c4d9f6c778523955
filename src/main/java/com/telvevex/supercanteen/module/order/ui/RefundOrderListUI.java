/*
 * Shows the refund page of the order list by giving the base list screen a refund list request and
 * the REFUND pager type. While the screen lives, two event sources keep its adapter up to date. An
 * order-status listener adds newly refunded orders and redraws when a merchant report is filed. A
 * local broadcast receiver sets a listed order's refund status to approved or rejected. Both are
 * registered in onCreate and removed in onDestroy.
 */
package com.telvevex.supercanteen.module.order.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.telvevex.supercanteen.module.order.adapter.OrderListAdapter;
import com.telvevex.supercanteen.module.order.domain.LoadOrderListRequest;
import com.telvevex.supercanteen.module.order.domain.LoadRefundOrderListRequest;
import com.telvevex.supercanteen.module.order.domain.Order;
import com.telvevex.supercanteen.module.order.domain.OrderListPagerType;
import com.telvevex.supercanteen.module.order.domain.Refund;
import com.telvevex.supercanteen.module.order.domain.RefundStatus;
import com.telvevex.supercanteen.module.order.domain.ShoppingAble;
import com.telvevex.supercanteen.module.order.service.OrderStatusListenerManager;

/**
 * 退款订单列表
 * 
 */
public class RefundOrderListUI extends OrderListUI {

	/**
	 * Kept from onCreate so that onDestroy unregisters the same receiver on the same manager it
	 * was registered with.
	 */
	private LocalBroadcastManager lbm;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		lbm = LocalBroadcastManager.getInstance(getActivity());

		// This add to the shared listener manager is paired with the remove in onDestroy; without
		// it, callbacks would keep arriving after the screen is gone.
		OrderStatusListenerManager.addOrderStatusListener(mOrderStatusListener);

		// Only the two refund outcome actions reach the receiver, though onReceive checks the
		// action again before acting.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.telvevex.android.intent.action.refund.approved");
		filter.addAction("com.telvevex.android.intent.action.refund.rejected");
		lbm.registerReceiver(mRefundStateReceiver, filter);
	}

	/**
	 * 订单状态监听器
	 */
	private final OrderStatusListenerManager.OrderStatusListener mOrderStatusListener = new OrderStatusListenerManager.OrderStatusListenerAdapter() {
		/**
		 * 订单已退款
		 */
		@Override
		public <T extends ShoppingAble> void orderRefunded(Order<T> order) {
			// A refunded order is appended directly instead of reloading the list, and the loading
			// tip is hidden because the list now has an entry.
			mOrderListAdapter.addOrder(order);
			hideLoadingTip();
		}

		/**
		 * 订单已被举报
		 */
		@Override
		public void orderReportedMerchant(String orderId) {
			// The lookup goes through the adapter's static index, so only orders already loaded
			// are found and unknown ids are ignored; ReportMerchantUI sets the order's reported
			// flag before firing, so a redraw is all that is needed.
			Order<ShoppingAble> order = OrderListAdapter.findOrderById(orderId);
			if (order != null) {
				mOrderListAdapter.notifyDataSetChanged();
				hideLoadingTip();
			}
		}
	};

	/**
	 * 退款消息接收器
	 */
	private final BroadcastReceiver mRefundStateReceiver = new BroadcastReceiver() {
		@SuppressWarnings("unchecked")
		@Override
		public void onReceive(Context context, Intent intent) {
			// Null intents and other actions are ignored. For example, an approved broadcast whose
			// orderId is listed and has refund info sets that refund to APPROVED and redraws; a
			// missing order or missing refund info changes nothing.
			if (intent != null
					&& ("com.telvevex.android.intent.action.refund.approved".equals(intent.getAction()) || "com.telvevex.android.intent.action.refund.rejected"
							.equals(intent.getAction()))) {
				int merchantId = intent.getIntExtra("merchantId", 0);
				String merchantName = intent.getStringExtra("merchantName");
				String orderId = intent.getStringExtra("orderId");
				Order<ShoppingAble> order = OrderListAdapter.findOrderById(orderId);
				if (order != null) {
					Refund refund = order.getRefundInfo();
					if (refund != null) {
						if ("com.telvevex.android.intent.action.refund.approved".equals(intent.getAction())) {
							refund.setStatus(RefundStatus.APPROVED);
						} else if ("com.telvevex.android.intent.action.refund.rejected".equals(intent.getAction())) {
							refund.setStatus(RefundStatus.REJECTED);
						}
						// The refund object is changed in place inside the listed order, so
						// notifying the adapter is enough and no reload is needed.
						mOrderListAdapter.notifyDataSetChanged();
					}
				}
			}
		}
	};

	@Override
	public void onDestroy() {
		// Listener and receiver are released before super.onDestroy, the reverse of their
		// registration after super.onCreate.
		OrderStatusListenerManager.removeOrderStatusListener(mOrderStatusListener);
		lbm.unregisterReceiver(mRefundStateReceiver);

		super.onDestroy();
	}

	@Override
	protected LoadOrderListRequest prepareRequest() {
		// Supplies the request the base list screen uses to fetch refund orders.
		return new LoadRefundOrderListRequest();
	}

	@Override
	protected OrderListPagerType forPagerType() {
		return OrderListPagerType.REFUND;
	}

}
