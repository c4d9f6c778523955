/*
 * Acts as a static event bus for order actions. Screens register OrderHandler listeners in one of
 * two separate registries: per OrderListPagerType for order events, or per integer page index for
 * carry-task events. Each fire method calls the matching handler method on every handler in one
 * registry. A handler gets none of the other registry's events, and a handler that should hear an
 * event on several pages must be registered for each. Handlers are held strongly until they are
 * removed.
 */
package com.telvevex.supercanteen.module.order.service;

import android.util.SparseArray;

import com.telvevex.supercanteen.module.order.domain.CarryTask;
import com.telvevex.supercanteen.module.order.domain.Order;
import com.telvevex.supercanteen.module.order.domain.OrderListPagerType;
import com.telvevex.supercanteen.module.order.domain.ShoppingAble;

import java.util.EnumMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class OrderHandlerManager {

	/**
	 * EnumMap keyed by page type; get with a null key returns null, but put with a null key throws
	 * a NullPointerException.
	 */
	private static final EnumMap<OrderListPagerType, CopyOnWriteArrayList<OrderHandler>> ORDER_HANDLER_MAPPINGS = new EnumMap<OrderListPagerType, CopyOnWriteArrayList<OrderHandler>>(
			OrderListPagerType.class);

	/**
	 * Keyed by an int page index; SparseArray.get returns null for an index that has no list.
	 */
	private static final SparseArray<CopyOnWriteArrayList<OrderHandler>> CARRY_TASK_HANDLER_MAPPINGS = new SparseArray<CopyOnWriteArrayList<OrderHandler>>();

	/**
	 * Every member is static, so an instance holds no state.
	 */
	public OrderHandlerManager() {
	}

	public static void addOrderHandler(OrderListPagerType orderListPagerType,
			OrderHandler handler) {
		// Null handlers are ignored; the list for a page type is created the first time a handler
		// is added.
		if (handler != null) {
			CopyOnWriteArrayList<OrderHandler> handlers = ORDER_HANDLER_MAPPINGS
					.get(orderListPagerType);
			if (handlers == null) {
				handlers = new CopyOnWriteArrayList<OrderHandler>();
				ORDER_HANDLER_MAPPINGS.put(orderListPagerType, handlers);
			}
			// addIfAbsent compares with equals, so registering the same handler twice for one page
			// type still gives one call per event.
			handlers.addIfAbsent(handler);
		}
	}

	public static void removeOrderHandler(OrderListPagerType orderListPagerType,
			OrderHandler handler) {
		if (handler != null) {
			CopyOnWriteArrayList<OrderHandler> handlers = ORDER_HANDLER_MAPPINGS
					.get(orderListPagerType);
			if (handlers != null) {
				// The list stays in the map even when it becomes empty; removing an unknown
				// handler, or from a page type with no list, does nothing.
				handlers.remove(handler);
			}
		}
	}

	/**
	 * Mirrors addOrderHandler for the carry-task registry, with the same rules for nulls and
	 * duplicates, keyed by page index.
	 */
	public static void addOrderHandlerForCarryTask(int fragmentPage,
			OrderHandler handler) {
		if (handler != null) {
			CopyOnWriteArrayList<OrderHandler> handlers = CARRY_TASK_HANDLER_MAPPINGS
					.get(fragmentPage);
			if (handlers == null) {
				handlers = new CopyOnWriteArrayList<OrderHandler>();
				CARRY_TASK_HANDLER_MAPPINGS.put(fragmentPage, handlers);
			}
			handlers.addIfAbsent(handler);
		}
	}

	/**
	 * Mirrors removeOrderHandler for the carry-task registry.
	 */
	public static void removeOrderHandlerForCarryTask(int fragmentPage,
			OrderHandler handler) {
		if (handler != null) {
			CopyOnWriteArrayList<OrderHandler> handlers = CARRY_TASK_HANDLER_MAPPINGS
					.get(fragmentPage);
			if (handlers != null) {
				handlers.remove(handler);
			}
		}

	}

	public static final <T extends ShoppingAble> void fireCancelOrder(OrderListPagerType orderListPagerType,
			Order<T> order) {

		// Only this page type's handlers are fetched; if none are registered, the event is
		// dropped.
		final CopyOnWriteArrayList<OrderHandler> handlers = ORDER_HANDLER_MAPPINGS
				.get(orderListPagerType);
		if (handlers != null) {

			// Iterates a copy-on-write snapshot, so a handler may add or remove handlers during
			// dispatch without a ConcurrentModificationException; such changes apply from the next
			// fire call on. An exception thrown by one handler stops delivery to the handlers
			// after it.
			for (final OrderHandler handler : handlers) {

				handler.cancelOrder(order);
			}
		}
	}

	/**
	 * Same dispatch as fireCancelOrder, calling payOrder on each handler.
	 */
	public static final <T extends ShoppingAble> void firePayOrder(OrderListPagerType orderListPagerType,
			Order<T> order) {

		final CopyOnWriteArrayList<OrderHandler> handlers = ORDER_HANDLER_MAPPINGS
				.get(orderListPagerType);
		if (handlers != null) {

			for (final OrderHandler handler : handlers) {

				handler.payOrder(order);
			}
		}
	}

	/**
	 * Calls each handler's comfirmOrder.
	 */
	public static final <T extends ShoppingAble> void fireConfirmOrder(OrderListPagerType orderListPagerType,
			Order<T> order) {

		final CopyOnWriteArrayList<OrderHandler> handlers = ORDER_HANDLER_MAPPINGS
				.get(orderListPagerType);
		if (handlers != null) {

			for (final OrderHandler handler : handlers) {

				handler.comfirmOrder(order);
			}
		}
	}

	/**
	 * The refund event goes to applyRefundForOrder on each handler.
	 */
	public static final <T extends ShoppingAble> void fireRefundOrder(OrderListPagerType orderListPagerType,
			Order<T> order) {

		final CopyOnWriteArrayList<OrderHandler> handlers = ORDER_HANDLER_MAPPINGS
				.get(orderListPagerType);
		if (handlers != null) {

			for (final OrderHandler handler : handlers) {

				handler.applyRefundForOrder(order);
			}
		}
	}

	/**
	 * Same pattern, calling deleteOrder.
	 */
	public static final <T extends ShoppingAble> void fireDeleteOrder(OrderListPagerType orderListPagerType,
			Order<T> order) {

		final CopyOnWriteArrayList<OrderHandler> handlers = ORDER_HANDLER_MAPPINGS
				.get(orderListPagerType);
		if (handlers != null) {

			for (final OrderHandler handler : handlers) {

				handler.deleteOrder(order);
			}
		}
	}

	/**
	 * Carry-task actions on an order still go through the page-type registry, not the page-index
	 * one.
	 */
	public static final <T extends ShoppingAble> void fireConfirmCarryTaskAndOrder(
			OrderListPagerType orderListPagerType, Order<T> order) {

		final CopyOnWriteArrayList<OrderHandler> handlers = ORDER_HANDLER_MAPPINGS
				.get(orderListPagerType);
		if (handlers != null) {

			for (final OrderHandler handler : handlers) {

				handler.confirmCarryTaskAndOrder(order);
			}
		}
	}

	public static final <T extends ShoppingAble> void fireCancelCarryTask(OrderListPagerType orderListPagerType,
			Order<T> order) {

		final CopyOnWriteArrayList<OrderHandler> handlers = ORDER_HANDLER_MAPPINGS
				.get(orderListPagerType);
		if (handlers != null) {

			for (final OrderHandler handler : handlers) {

				handler.cancelCarryTask(order);
			}
		}
	}

	public static final <T extends ShoppingAble> void firePublishCarryTask(
			OrderListPagerType orderListPagerType, Order<T> order) {

		final CopyOnWriteArrayList<OrderHandler> handlers = ORDER_HANDLER_MAPPINGS
				.get(orderListPagerType);
		if (handlers != null) {

			for (final OrderHandler handler : handlers) {

				handler.publishCarryTask(order);
			}
		}
	}

	/**
	 * Task events use the page-index registry: only handlers added with
	 * addOrderHandlerForCarryTask for this index are called, in the order they were registered.
	 */
	public static final void fireGrabCarryTask(int fragmentPage, CarryTask task) {

		final CopyOnWriteArrayList<OrderHandler> handlers = CARRY_TASK_HANDLER_MAPPINGS
				.get(fragmentPage);
		if (handlers != null) {

			for (final OrderHandler handler : handlers) {

				handler.grabCarryTask(task);
			}
		}
	}

	/**
	 * Same dispatch, calling giveupGrabbedTask.
	 */
	public static final void fireGiveupGrabbedTask(int fragmentPage, CarryTask task) {

		final CopyOnWriteArrayList<OrderHandler> handlers = CARRY_TASK_HANDLER_MAPPINGS
				.get(fragmentPage);
		if (handlers != null) {

			for (final OrderHandler handler : handlers) {

				handler.giveupGrabbedTask(task);
			}
		}
	}

	/**
	 * Same dispatch, calling collarMealForTask.
	 */
	public static final void fireCollarMealForTask(int fragmentPage, CarryTask task) {

		final CopyOnWriteArrayList<OrderHandler> handlers = CARRY_TASK_HANDLER_MAPPINGS
				.get(fragmentPage);
		if (handlers != null) {

			for (final OrderHandler handler : handlers) {

				handler.collarMealForTask(task);
			}
		}
	}

	/**
	 * Order events pass an Order and task events pass a CarryTask; every method runs on the thread
	 * that called the fire method.
	 */
	public static interface OrderHandler {

		public <T extends ShoppingAble> void cancelOrder(Order<T> order);

		public <T extends ShoppingAble> void payOrder(Order<T> order);

		public <T extends ShoppingAble> void applyRefundForOrder(Order<T> order);

		public <T extends ShoppingAble> void comfirmOrder(Order<T> order);

		public <T extends ShoppingAble> void deleteOrder(Order<T> order);

		public <T extends ShoppingAble> void commentOrder(Order<T> order);

		/**
		 * 确认收餐
		 * 
		 * @param order
		 */
		public <T extends ShoppingAble> void confirmCarryTaskAndOrder(Order<T> order);

		public <T extends ShoppingAble> void cancelCarryTask(Order<T> order);

		public <T extends ShoppingAble> void publishCarryTask(Order<T> order);

		public void grabCarryTask(CarryTask task);

		public void giveupGrabbedTask(CarryTask task);

		public void collarMealForTask(CarryTask task);
	}

	/**
	 * Every method is a no-op, so a listener overrides only the events it handles.
	 */
	public static class OrderHandlerAdapter implements OrderHandler {

		@Override
		public <T extends ShoppingAble> void cancelOrder(Order<T> order) {
		}

		@Override
		public <T extends ShoppingAble> void payOrder(Order<T> order) {
		}

		@Override
		public <T extends ShoppingAble> void applyRefundForOrder(Order<T> order) {
		}

		@Override
		public <T extends ShoppingAble> void comfirmOrder(Order<T> order) {
		}

		@Override
		public <T extends ShoppingAble> void deleteOrder(Order<T> order) {
		}

		@Override
		public <T extends ShoppingAble> void commentOrder(Order<T> order) {
		}

		@Override
		public <T extends ShoppingAble> void confirmCarryTaskAndOrder(Order<T> order) {
		}

		@Override
		public <T extends ShoppingAble> void cancelCarryTask(Order<T> order) {
		}

		@Override
		public <T extends ShoppingAble> void publishCarryTask(Order<T> order) {
		}

		@Override
		public void grabCarryTask(CarryTask task) {
		}

		@Override
		public void giveupGrabbedTask(CarryTask task) {
		}

		@Override
		public void collarMealForTask(CarryTask task) {
		}

	}
}
