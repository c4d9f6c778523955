/*
 * Keeps one process-wide list of listeners for order and carry-task events and pushes each event
 * to all of them. Callers register through addOrderStatusListener and unregister through
 * removeOrderStatusListener. Each fire method walks the current list and calls the matching
 * interface method on every listener, in order, on the caller's thread. Order events carry an
 * Order object or an order id string, and carry-task events carry a CarryTask.
 * OrderStatusListenerAdapter gives no-op bodies, so a listener can override only the events it
 * handles.
 */
package com.telvevex.supercanteen.module.order.service;

import com.telvevex.supercanteen.module.order.domain.CarryTask;
import com.telvevex.supercanteen.module.order.domain.Order;
import com.telvevex.supercanteen.module.order.domain.ShoppingAble;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public class OrderStatusListenerManager {

    /**
     * Copy-on-write list: each add or remove copies the backing array, while each fire method's
     * iterator walks the snapshot taken when it was created. A listener that registers or
     * unregisters during dispatch therefore affects only later events, and the loop cannot throw
     * ConcurrentModificationException.
     */
    private static CopyOnWriteArrayList<OrderStatusListener> ORDER_STATUS_LISTENERS = new CopyOnWriteArrayList<OrderStatusListener>();

    public static void addOrderStatusListener(OrderStatusListener listener) {
        if (listener != null) {
            // addIfAbsent compares with equals, so registering the same listener twice keeps one
            // entry and it still gets each event once; a null listener is ignored without error.
            ORDER_STATUS_LISTENERS.addIfAbsent(listener);
        }
    }

    public static void removeOrderStatusListener(OrderStatusListener listener) {
        if (listener != null) {
            // Removal also uses equals; removing a listener that was never added, or null, changes
            // nothing.
            ORDER_STATUS_LISTENERS.remove(listener);
        }
    }

    public static <T extends ShoppingAble> void fireOrderCancelled(Order<T> order) {
        // Dispatch is synchronous and in registration order. An exception thrown by one listener
        // ends the loop and propagates to the caller, so listeners after it miss that event.
        Iterator<OrderStatusListener> iter = ORDER_STATUS_LISTENERS.iterator();
        while(iter.hasNext()) {
            OrderStatusListener listener = iter.next();
            listener.orderCancelled(order);
        }
    }

    public static <T extends ShoppingAble> void fireOrderRefunded(Order<T> order) {
        Iterator<OrderStatusListener> iter = ORDER_STATUS_LISTENERS.iterator();
        while(iter.hasNext()) {
            OrderStatusListener listener = iter.next();
            listener.orderRefunded(order);
        }
    }

    public static <T extends ShoppingAble> void fireOrderDeleted(Order<T> order) {
        Iterator<OrderStatusListener> iter = ORDER_STATUS_LISTENERS.iterator();
        while(iter.hasNext()) {
            OrderStatusListener listener = iter.next();
            listener.orderDeleted(order);
        }
    }

    public static <T extends ShoppingAble> void fireOrderCompleted(Order<T> order) {
        Iterator<OrderStatusListener> iter = ORDER_STATUS_LISTENERS.iterator();
        while(iter.hasNext()) {
            OrderStatusListener listener = iter.next();
            listener.orderCompleted(order);
        }
    }

    /**
     * Only the id string is delivered here; listeners receive no Order object for a payment.
     */
    public static <T extends ShoppingAble> void fireOrderPayed(String orderId) {
        Iterator<OrderStatusListener> iter = ORDER_STATUS_LISTENERS.iterator();
        while(iter.hasNext()) {
            OrderStatusListener listener = iter.next();
            listener.orderPayed(orderId);
        }
    }

    public static void fireOrderCommented(String orderId) {
        Iterator<OrderStatusListener> iter = ORDER_STATUS_LISTENERS.iterator();
        while(iter.hasNext()) {
            OrderStatusListener listener = iter.next();
            listener.orderCommented(orderId);
        }
    }

    public static void fireOrderReportedMerchant(String orderId) {
        Iterator<OrderStatusListener> iter = ORDER_STATUS_LISTENERS.iterator();
        while(iter.hasNext()) {
            OrderStatusListener listener = iter.next();
            listener.orderReportedMerchant(orderId);
        }
    }

    /**
     * Carry-task events go through the same list as order events, so every registered listener
     * receives both kinds.
     */
    public static void fireCarryTaskCreated(CarryTask task) {
        Iterator<OrderStatusListener> iter = ORDER_STATUS_LISTENERS.iterator();
        while(iter.hasNext()) {
            OrderStatusListener listener = iter.next();
            listener.carryTaskCreated(task);
        }
    }

    public static void fireCarryTaskGrabbed(CarryTask task) {
        Iterator<OrderStatusListener> iter = ORDER_STATUS_LISTENERS.iterator();
        while(iter.hasNext()) {
            OrderStatusListener listener = iter.next();
            listener.carryTaskGrabbed(task);
        }
    }

    public static void fireCarryTaskDropped(CarryTask task) {
        Iterator<OrderStatusListener> iter = ORDER_STATUS_LISTENERS.iterator();
        while(iter.hasNext()) {
            OrderStatusListener listener = iter.next();
            listener.carryTaskDropped(task);
        }
    }

    /**
     * 定义订单状态监听器
     */
    public interface OrderStatusListener {

        <T extends ShoppingAble> void orderCancelled(Order<T> order);

        <T extends ShoppingAble> void orderRefunded(Order<T> order);

        <T extends ShoppingAble> void orderDeleted(Order<T> order);

        <T extends ShoppingAble> void orderCompleted(Order<T> order);

        <T extends ShoppingAble> void orderPayed(String outTradeNo);

        void orderCommented(String orderId);

        void orderReportedMerchant(String orderId);

        void carryTaskCreated(CarryTask task);

        void carryTaskGrabbed(CarryTask task);

        void carryTaskDropped(CarryTask task);

    }

    /**
     * Every method body is empty, so a subclass passed to addOrderStatusListener overrides only
     * the events it needs and silently ignores the rest.
     */
    public static class OrderStatusListenerAdapter implements OrderStatusListener {

        @Override
        public <T extends ShoppingAble> void orderCancelled(Order<T> order) {
            // do nothing
        }

        @Override
        public <T extends ShoppingAble> void orderRefunded(Order<T> order) {
            // do nothing
        }

        @Override
        public <T extends ShoppingAble> void orderDeleted(Order<T> order) {
            // do nothing
        }

        @Override
        public <T extends ShoppingAble> void orderCompleted(Order<T> order) {
            // do nothing
        }

        /**
         * Receives the string passed to fireOrderPayed as orderId.
         */
        @Override
        public <T extends ShoppingAble> void orderPayed(String outTradeNo) {
            // do nothing
        }

        @Override
        public void orderReportedMerchant(String orderId) {
            // do nothing
        }

        @Override
        public void carryTaskCreated(CarryTask task) {
            // do nothing
        }

        @Override
        public void carryTaskGrabbed(CarryTask task) {
            // do nothing
        }

        @Override
        public void carryTaskDropped(CarryTask task) {
            // do nothing
        }

        /**
         * Empty like the other adapter methods, so a comment event is ignored unless a subclass
         * overrides it.
         */
        @Override
        public void orderCommented(String orderId) {

        }

    }
}
