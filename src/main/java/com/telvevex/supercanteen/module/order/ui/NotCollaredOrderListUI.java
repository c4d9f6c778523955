/*
 * Shows the user's orders that have not been collected yet. It subclasses OrderListUI and supplies
 * that base class with its load request and pager type. onCreate registers an order handler under
 * the pager type and adds an order status listener; onDestroy removes both and clears the lock and
 * dialog keyed by mTagForOrder. The handler routes each order action. Refund, confirmation and
 * carry-task publishing open other screens, while cancelling a carry task and confirming receipt
 * send a request from here. Those two requests share the mTagForOrder lock, and every callback
 * outcome releases it, dismisses the progress dialog and hides the loading tip.
 */
package com.telvevex.supercanteen.module.order.ui;

import android.os.Bundle;
import android.widget.Toast;

import com.telvevex.supercanteen.common.http.AbstractAsyncRequest;
import com.telvevex.supercanteen.common.http.HttpRequestCallbackAdapter;
import com.telvevex.supercanteen.common.utils.DialogUtil;
import com.telvevex.supercanteen.common.utils.SemaphoreUtil;
import com.telvevex.supercanteen.common.utils.UiUtil;
import com.telvevex.supercanteen.module.dish.domain.Dish;
import com.telvevex.supercanteen.module.order.adapter.OrderListAdapter;
import com.telvevex.supercanteen.module.order.domain.CancelCarryTaskRequest;
import com.telvevex.supercanteen.module.order.domain.CarryTask;
import com.telvevex.supercanteen.module.order.domain.CarryTaskStatus;
import com.telvevex.supercanteen.module.order.domain.ConfirmCarryTaskAndOrderRequest;
import com.telvevex.supercanteen.module.order.domain.LoadNotCollarOrderListRequest;
import com.telvevex.supercanteen.module.order.domain.LoadOrderListRequest;
import com.telvevex.supercanteen.module.order.domain.Order;
import com.telvevex.supercanteen.module.order.domain.OrderListPagerType;
import com.telvevex.supercanteen.module.order.domain.OrderType;
import com.telvevex.supercanteen.module.order.domain.ShoppingAble;
import com.telvevex.supercanteen.module.order.service.OrderHandlerManager;
import com.telvevex.supercanteen.module.order.service.OrderStatusListenerManager;

public class NotCollaredOrderListUI extends OrderListUI {
	/**
	 * Handler registered with OrderHandlerManager under this page's pager type. The raw Order
	 * casts drop the generic parameter so an Order<T> can be passed to the helpers typed for
	 * Order<Dish>.
	 */
	private final OrderHandlerManager.OrderHandler mNotColledOrderHandler = new OrderHandlerManager.OrderHandlerAdapter() {
		
		@SuppressWarnings({ "rawtypes", "unchecked" })
		public <T extends ShoppingAble> void applyRefundForOrder(Order<T> order) {
			UiUtil.launchRefundUI(getActivity(), (Order) order);
		}
		
		@SuppressWarnings({ "rawtypes", "unchecked" })
		public <T extends ShoppingAble> void comfirmOrder(Order<T> order) {
			UiUtil.lanchCollarMealUI(getActivity(), (Order) order);
		}
		
		public <T extends ShoppingAble> void publishCarryTask(Order<T> order) {
			// The publish screen gets only the order id and the canteen id reached through the
			// order's merchant; a null merchant or canteen would throw a NullPointerException
			// here.
			UiUtil.lanchPublishCarryTaskUI(getActivity(), order.getOrderId(), order.getMerchant().getCanteen().getCanteenId());
		};
		
		@SuppressWarnings({ "rawtypes", "unchecked" })
		@Override
		public <T extends ShoppingAble> void cancelCarryTask(Order<T> order) {
			cancelCarryTaskInner((Order) order);
		}
		
		@SuppressWarnings({ "rawtypes", "unchecked" })
		@Override
		public <T extends ShoppingAble> void confirmCarryTaskAndOrder(Order<T> order) {
			confirmCarryTaskAndOrderInner((Order) order);
		}
	};
	
	/**
	 * Keeps the list in step with order status events fired through OrderStatusListenerManager,
	 * including the completion this page fires itself. Each callback changes the adapter first and
	 * then hides the loading tip.
	 */
	private final OrderStatusListenerManager.OrderStatusListener mOrderStatusListener = new OrderStatusListenerManager.OrderStatusListenerAdapter() {
		
		public <T extends ShoppingAble> void orderCompleted(Order<T> order) {
			mOrderListAdapter.removeOrder(order);
			hideLoadingTip();
		};
		
		public void carryTaskCreated(CarryTask carryTask) {
			// A created carry task only switches the order's type to CARRY; the order stays on
			// this list.
			mOrderListAdapter.updateOrderType(carryTask.getOrderId(), OrderType.CARRY);
			hideLoadingTip();
		};
		
		@Override
		public <T extends ShoppingAble> void orderPayed(String orderId) {
			// The order is looked up through OrderListAdapter's static findOrderById rather than
			// through this page's adapter instance. An id that is not found adds nothing and
			// leaves the loading tip as it is.
			Order<T> order = OrderListAdapter.findOrderById(orderId);
			if(null != order){
				mOrderListAdapter.addOrder(order);
				hideLoadingTip();
			}
		}
		
		@Override
		public <T extends ShoppingAble> void orderRefunded(Order<T> order) {
			mOrderListAdapter.removeOrder(order);
			hideLoadingTip();
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The handler and the listener added here are removed in onDestroy, so the two methods
		// must stay paired.
		registerOrderHandler();
		OrderStatusListenerManager.addOrderStatusListener(mOrderStatusListener);
	}
	
	@Override
	public void onDestroy() {
		// Clears the lock and the progress dialog bound to mTagForOrder, so a request still in
		// flight when the page is destroyed does not leave them set.
		SemaphoreUtil.clearLockForTag(mTagForOrder);
		DialogUtil.clearDialogForTag(mTagForOrder);
		unRegisterOrderHandler();
		OrderStatusListenerManager.removeOrderStatusListener(mOrderStatusListener);
		super.onDestroy();
	}

	/**
	 * Asks the server to cancel the carry task on an order. When tryLockForTag returns false, the
	 * method does nothing at all: no dialog and no request.
	 */
	private void cancelCarryTaskInner(final Order<Dish> order) {
		if(SemaphoreUtil.tryLockForTag(mTagForOrder)) {
			DialogUtil.showProgressDialogForTag(mTagForOrder, getActivity(), "取消捎带", "正在取消捎带...");
			
			CancelCarryTaskRequest request = new CancelCarryTaskRequest();
			request.setUserId(getActiveUserId());
			request.setOrderId(order.getOrderId());
			
			@SuppressWarnings({ "rawtypes", "unchecked" })
			AbstractAsyncRequest<?, ?, String> requestHandle = new AbstractAsyncRequest(getActivity(), request);
			requestHandle.setHttpRequestCallback(new HttpRequestCallbackAdapter<String>() {
				@Override
				public void notifyPrimitiveResult(String resultFlag, String resultContent) {
					// On success, the order goes back to PURCHASE type and stays in the list.
					mOrderListAdapter.updateOrderType(order.getOrderId(), OrderType.PURCHASE);
					
					// Toasts appear only while the fragment is resumed and its page is current, so
					// a result that arrives after the user has moved away is silent.
					if(isResumed() && isCurrentPage()) {
						Toast.makeText(getActivity(), resultFlag, Toast.LENGTH_SHORT).show();
					}
					
					// Each of the three outcomes releases the lock and dismisses the dialog, so
					// later cancel or confirm actions on this page can take the lock again.
					SemaphoreUtil.releaseIfNecessaryForTag(mTagForOrder);
					DialogUtil.dismissProgressDialogForTag(mTagForOrder);
					hideLoadingTip();
				}
				
				@Override
				public void notifyError(int errorCode, String errorDesc) {
					if(isResumed() && isCurrentPage()) {
						Toast.makeText(getActivity(), errorDesc, Toast.LENGTH_SHORT).show();
					}
					
					SemaphoreUtil.releaseIfNecessaryForTag(mTagForOrder);
					DialogUtil.dismissProgressDialogForTag(mTagForOrder);
					hideLoadingTip();
				}
				
				@Override
				public void notifyTimeout() {
					if(isResumed() && isCurrentPage()) {
						Toast.makeText(getActivity(), "取消任务超时", Toast.LENGTH_SHORT).show();
					}
					SemaphoreUtil.releaseIfNecessaryForTag(mTagForOrder);
					DialogUtil.dismissProgressDialogForTag(mTagForOrder);
					hideLoadingTip();
				}
			});
			request.setRequestHandle(requestHandle);
			
			requestHandle.setParseType(AbstractAsyncRequest.ParseType.PRIMITIVE);
			request.sendRequest();
		}
	}
	
	/**
	 * Confirms receipt of a carried order. It uses the same lock tag as cancelling, so a false
	 * tryLockForTag makes the call do nothing.
	 */
	private void confirmCarryTaskAndOrderInner(final Order<Dish> order) {
		if(SemaphoreUtil.tryLockForTag(mTagForOrder)) {
			DialogUtil.showProgressDialogForTag(mTagForOrder, getActivity(), "确认收货", "正在确认收货...");
			
			ConfirmCarryTaskAndOrderRequest request = new ConfirmCarryTaskAndOrderRequest();
			request.setUserId(getActiveUserId());
			request.setOrderId(order.getOrderId());
			
			@SuppressWarnings({ "rawtypes", "unchecked" })
			AbstractAsyncRequest<?, ?, String> requestHandle = new AbstractAsyncRequest(getActivity(), request);
			requestHandle.setHttpRequestCallback(new HttpRequestCallbackAdapter<String>() {
				@Override
				public void notifyPrimitiveResult(String resultFlag, String resultContent) {
					// On success, the order is removed here and completion is then fired to the
					// other registered listeners.
					mOrderListAdapter.removeOrder(order);
					OrderStatusListenerManager.fireOrderCompleted(order);
					
					if(isResumed() && isCurrentPage()) {
						Toast.makeText(getActivity(), resultFlag, Toast.LENGTH_SHORT).show();
					}
					
					SemaphoreUtil.releaseIfNecessaryForTag(mTagForOrder);
					DialogUtil.dismissProgressDialogForTag(mTagForOrder);
					hideLoadingTip();
				}
				
				@Override
				public void notifyError(int errorCode, String errorDesc) {
					// Error codes are sorted here. A 404 removes the order without firing any
					// event. A code equal to the COMPLETE status value removes the order and fires
					// completion, as success does. Any other code leaves the list unchanged, and
					// only the toast and cleanup run.
					if(404 == errorCode) {
						mOrderListAdapter.removeOrder(order);
					} else if(CarryTaskStatus.COMPLETE.getStatus() == errorCode) {
						mOrderListAdapter.removeOrder(order);
						OrderStatusListenerManager.fireOrderCompleted(order);
					}
					
					if(isResumed() && isCurrentPage()) {
						Toast.makeText(getActivity(), errorDesc, Toast.LENGTH_SHORT).show();
					}
					
					SemaphoreUtil.releaseIfNecessaryForTag(mTagForOrder);
					DialogUtil.dismissProgressDialogForTag(mTagForOrder);
					hideLoadingTip();
				}
				
				@Override
				public void notifyTimeout() {
					if(isResumed() && isCurrentPage()) {
						Toast.makeText(getActivity(), "申请退款超时", Toast.LENGTH_SHORT).show();
					}
					SemaphoreUtil.releaseIfNecessaryForTag(mTagForOrder);
					DialogUtil.dismissProgressDialogForTag(mTagForOrder);
					hideLoadingTip();
				}
			});
			request.setRequestHandle(requestHandle);
			
			requestHandle.setParseType(AbstractAsyncRequest.ParseType.PRIMITIVE);
			request.sendRequest();
		}
	}
	
	/**
	 * The base class uses this request to load this page's list.
	 */
	protected LoadOrderListRequest prepareRequest(){
		return new LoadNotCollarOrderListRequest();
	}

	@Override
	protected OrderListPagerType forPagerType() {
		// The pager type also serves as the key under which the order handler is added and
		// removed.
		return OrderListPagerType.NOT_COLLARED;
	}
	
	private void registerOrderHandler() {
		OrderHandlerManager.addOrderHandler(forPagerType(), mNotColledOrderHandler);
	}
	
	private void unRegisterOrderHandler() {
		OrderHandlerManager.removeOrderHandler(forPagerType(), mNotColledOrderHandler);
	}
}
