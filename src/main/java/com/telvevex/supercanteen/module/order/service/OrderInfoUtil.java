/*
 * Fetches one order by id over HTTP and passes the parsed Order, an error code with its
 * description, or a timeout to a listener. Like the carry-task loader, it holds the context and
 * the listener only through weak references. The caller must therefore keep the listener alive and
 * set it before the reply arrives.
 */
package com.telvevex.supercanteen.module.order.service;

import android.content.Context;

import com.telvevex.supercanteen.common.http.AbstractAsyncRequest;
import com.telvevex.supercanteen.common.http.HttpRequestCallbackAdapter;
import com.telvevex.supercanteen.module.order.domain.LoadOrderInfoRequest;
import com.telvevex.supercanteen.module.order.domain.Order;
import com.telvevex.supercanteen.module.order.domain.ShoppingAble;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public class OrderInfoUtil {

	private Reference<Context> mContextRef;

	/**
	 * Fixed to ShoppingAble elements, matching the Order<ShoppingAble> result type of the request
	 * handle.
	 */
	private Reference<OrderInfoLoadCallback<ShoppingAble>> mCallbackRef;

	public OrderInfoUtil(Context context) {
		mContextRef = new WeakReference<Context>(context);
	}

	public void setOrderInfoLoadCallback(OrderInfoLoadCallback<ShoppingAble> callback) {
		mCallbackRef = new WeakReference<OrderInfoLoadCallback<ShoppingAble>>(callback);
	}

	public void loadOrderInfo(String orderId) {
		LoadOrderInfoRequest request = new LoadOrderInfoRequest();
		request.setOrderId(orderId);

		// The context is read once here and may be null if it has been collected.
		AbstractAsyncRequest<?, ?, Order<ShoppingAble>> requestHandle = new AbstractAsyncRequest<>(
				mContextRef.get(), request);
		requestHandle.setHttpRequestCallback(new HttpRequestCallbackAdapter<Order<ShoppingAble>>() {

			@Override
			public void notifySingleObject(Order<ShoppingAble> t) {

				// Looked up when the reply arrives, not when the request is sent. A null
				// mCallbackRef, meaning setOrderInfoLoadCallback was never called, throws a
				// NullPointerException here; a listener that has been collected gets nothing.
				OrderInfoLoadCallback<ShoppingAble> callback = mCallbackRef
						.get();
				if (callback != null) {
					callback.orderLoaded(t);
				}
			}

			public void notifyError(int errorCode, String errorDesc) {

				OrderInfoLoadCallback<ShoppingAble> callback = mCallbackRef
						.get();
				if (callback != null) {
					callback.error(errorCode, errorDesc);
				}
			};

			public void notifyTimeout() {

				OrderInfoLoadCallback<ShoppingAble> callback = mCallbackRef
						.get();
				if (callback != null) {
					callback.timeout();
				}
			};
		});
		// The handle is attached to the request and its parse type set before sendRequest, so both
		// are in place when the request is sent.
		request.setRequestHandle(requestHandle);
		requestHandle.setParseType(AbstractAsyncRequest.ParseType.SINGLE_OBJECT);

		request.sendRequest();
	}

	public static interface OrderInfoLoadCallback<T extends ShoppingAble> {

		public void orderLoaded(Order<T> order);

		public void error(int errorCode, String errorDesc);

		public void timeout();
	}

	/**
	 * Empty defaults, so a listener overrides only the results it needs.
	 */
	public static class OrderInfoLoadCallbackAdapter<T extends ShoppingAble>
			implements OrderInfoLoadCallback<T> {

		@Override
		public void orderLoaded(Order<T> order) {

		}

		@Override
		public void error(int errorCode, String errorDesc) {

		}

		@Override
		public void timeout() {

		}
	}
}
