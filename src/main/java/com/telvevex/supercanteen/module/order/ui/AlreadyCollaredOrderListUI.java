/*
 * Shows the already-collared order tab and keeps it in step with order events from elsewhere. It
 * gives OrderListUI its list request and pager type. onCreate registers a handler under that pager
 * type, so delete actions sent through OrderHandlerManager reach deleteOrderInner, and adds a
 * status listener that inserts completed or newly paid orders. onDestroy undoes both registrations
 * and clears the lock and dialog tied to mTagForOrder. A delete takes the per-tag lock and sends a
 * DeleteOrderRequest; every outcome releases the lock, hides the dialog and refreshes the loading
 * tip.
 */
package com.telvevex.supercanteen.module.order.ui;

import android.os.Bundle;

import com.telvevex.supercanteen.common.http.AbstractAsyncRequest;
import com.telvevex.supercanteen.common.http.HttpRequestCallbackAdapter;
import com.telvevex.supercanteen.common.utils.DialogUtil;
import com.telvevex.supercanteen.common.utils.SemaphoreUtil;
import com.telvevex.supercanteen.common.utils.ToastUtil;
import com.telvevex.supercanteen.module.order.adapter.OrderListAdapter;
import com.telvevex.supercanteen.module.order.domain.DeleteOrderRequest;
import com.telvevex.supercanteen.module.order.domain.LoadAlreadyCollarOrderListRequest;
import com.telvevex.supercanteen.module.order.domain.LoadOrderListRequest;
import com.telvevex.supercanteen.module.order.domain.Order;
import com.telvevex.supercanteen.module.order.domain.OrderListPagerType;
import com.telvevex.supercanteen.module.order.domain.OrderStatus;
import com.telvevex.supercanteen.module.order.domain.ShoppingAble;
import com.telvevex.supercanteen.module.order.service.OrderHandlerManager;
import com.telvevex.supercanteen.module.order.service.OrderStatusListenerManager;

/**
 * 已领取订单列表页
 */
public class AlreadyCollaredOrderListUI extends OrderListUI {

	/**
	 * Overrides commentOrder with an empty body, so comment actions routed to this page do
	 * nothing.
	 */
	private final OrderHandlerManager.OrderHandler mAlreadyColledOrderHandler = new OrderHandlerManager.OrderHandlerAdapter() {

		@Override
		public <T extends ShoppingAble> void deleteOrder(Order<T> order) {
			deleteOrderInner(order);
		}

		@Override
		public <T extends ShoppingAble> void commentOrder(Order<T> order) {
		}
	};

	private final OrderStatusListenerManager.OrderStatusListener mOrderStatusListener = new OrderStatusListenerManager.OrderStatusListenerAdapter() {

		@Override
		public <T extends ShoppingAble> void orderCompleted(Order<T> order) {
			// hideLoadingTip follows each list change so the empty-list tip reflects the new
			// contents.
			mOrderListAdapter.addOrder(order);
			hideLoadingTip();
		}

		@Override
		public <T extends ShoppingAble> void orderPayed(String orderId) {
			// The order is looked up through OrderListAdapter's static index and marked PAIED
			// before it is added; if the id is unknown, only the tip is refreshed.
			Order<ShoppingAble> order = OrderListAdapter.findOrderById(orderId);
			if (order != null) {
				order.setOrderStatus(OrderStatus.PAIED);
				mOrderListAdapter.addOrder(order);
			}
			hideLoadingTip();
		}

		@Override
		public void orderCommented(String orderId) {
			// A comment changes no list membership, so the rows are only redrawn.
			mOrderListAdapter.notifyDataSetChanged();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both registrations are mirrored in onDestroy; without that, the static managers would
		// keep calling into a destroyed page.
		registerOrderHandler();
		OrderStatusListenerManager.addOrderStatusListener(mOrderStatusListener);
	}

	@Override
	public void onDestroy() {
		unRegisterOrderHandler();
		SemaphoreUtil.clearLockForTag(mTagForOrder);
		DialogUtil.clearDialogForTag(mTagForOrder);
		OrderStatusListenerManager
				.removeOrderStatusListener(mOrderStatusListener);
		super.onDestroy();
	}

	/**
	 * 提供删除功能
	 * 
	 * @param order
	 */
	private <T extends ShoppingAble> void deleteOrderInner(final Order<T> order) {
		// If a delete is already running, the lock attempt fails and the new request is ignored
		// without any feedback.
		if (SemaphoreUtil.tryLockForTag(mTagForOrder)) {
			DialogUtil.showProgressDialogForTag(mTagForOrder, getActivity(),
					"删除订单", "正在删除订单...");
			final DeleteOrderRequest request = new DeleteOrderRequest();
			request.setUserId(getActiveUserId());
			request.setOrderId(order.getOrderId());
			AbstractAsyncRequest<?, ?, String> requestHandle = new AbstractAsyncRequest<>(
					getActivity(), request);
			requestHandle
					.setHttpRequestCallback(new HttpRequestCallbackAdapter<String>() {

						@Override
						public void notifyPrimitiveResult(String resultType,
								String result) {
							mOrderListAdapter.removeOrder(order);
							OrderStatusListenerManager.fireOrderDeleted(order);
							// A toast is shown only when this page is resumed and is the current
							// page, so other tabs stay quiet.
							if (isResumed() && isCurrentPage()) {
								// In the primitive-result path, resultType carries the server's
								// message text that is shown here.
								ToastUtil.toast(getActivity(), resultType);
							}
							SemaphoreUtil
									.releaseIfNecessaryForTag(mTagForOrder);
							DialogUtil
									.dismissProgressDialogForTag(mTagForOrder);
							hideLoadingTip();
						}

						@Override
						public void notifyError(int errorCode, String desc) {
							// An error code equal to the DELETED status means the order is already
							// deleted, so it is removed locally as on success; any other error
							// leaves the list unchanged.
							if (OrderStatus.DELETED.getStatus() == errorCode) {
								mOrderListAdapter.removeOrder(order);
								OrderStatusListenerManager
										.fireOrderDeleted(order);
							}
							if (isResumed() && isCurrentPage()) {
								ToastUtil.toast(getActivity(), desc);
							}
							SemaphoreUtil
									.releaseIfNecessaryForTag(mTagForOrder);
							DialogUtil
									.dismissProgressDialogForTag(mTagForOrder);
							hideLoadingTip();
						}

						@Override
						public void notifyTimeout() {
							if (isResumed()
									&& isCurrentPage()) {
								ToastUtil.toast(getActivity(), "删除订单超时");
							}
							SemaphoreUtil
									.releaseIfNecessaryForTag(mTagForOrder);
							DialogUtil
									.dismissProgressDialogForTag(mTagForOrder);
							hideLoadingTip();
						}
					});
			// The request and its handle must reference each other before sendRequest; PRIMITIVE
			// parsing routes a success to notifyPrimitiveResult.
			request.setRequestHandle(requestHandle);
			requestHandle.setParseType(AbstractAsyncRequest.ParseType.PRIMITIVE);
			request.sendRequest();
		}
	}

	@Override
	protected LoadOrderListRequest prepareRequest() {
		// OrderListUI calls this hook to build the request that loads this tab's list.
		return new LoadAlreadyCollarOrderListRequest();
	}

	@Override
	protected OrderListPagerType forPagerType() {
		return OrderListPagerType.ALREADY_COLLARED;
	}

	/**
	 * The handler is keyed by forPagerType, so only actions aimed at the ALREADY_COLLARED pager
	 * reach it.
	 */
	private void registerOrderHandler() {
		OrderHandlerManager.addOrderHandler(forPagerType(),
				mAlreadyColledOrderHandler);
	}

	private void unRegisterOrderHandler() {
		OrderHandlerManager.removeOrderHandler(forPagerType(),
				mAlreadyColledOrderHandler);
	}
}
