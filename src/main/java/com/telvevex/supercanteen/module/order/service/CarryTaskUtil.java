/*
 * Loads one carry task for a given user and order over HTTP and hands the task, an error or a
 * timeout to a listener. The Android context and the listener are both held through weak
 * references, so this helper never keeps them alive. The caller must set the listener and keep its
 * own strong reference to it until the reply arrives.
 */
package com.telvevex.supercanteen.module.order.service;

import android.content.Context;

import com.telvevex.supercanteen.common.http.AbstractAsyncRequest;
import com.telvevex.supercanteen.common.http.HttpRequestCallbackAdapter;
import com.telvevex.supercanteen.module.order.domain.CarryTask;
import com.telvevex.supercanteen.module.order.domain.LoadCarryTaskRequest;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.List;

public class CarryTaskUtil {

	private Reference<Context> mContextRef;

	private Reference<CarryTaskLoadCallback> mCallbackRef;

	public CarryTaskUtil(Context context) {
		mContextRef = new WeakReference<Context>(context);
	}

	public void setCarryTaskLoadCallback(CarryTaskLoadCallback callback) {
		mCallbackRef = new WeakReference<CarryTaskLoadCallback>(callback);
	}

	public void loadCarryTaskByOrderId(String userId, String orderId) {
		LoadCarryTaskRequest request = new LoadCarryTaskRequest();
		request.setUserId(userId);
		request.setOrderId(orderId);

		// The context is read once here and may already be null if it has been collected.
		AbstractAsyncRequest<?, ?, CarryTask> requestHandle = new AbstractAsyncRequest<>(
				mContextRef.get(), request);
		requestHandle
				.setHttpRequestCallback(new HttpRequestCallbackAdapter<CarryTask>() {

					@Override
					public void notifySingleObject(CarryTask t) {

						// The weak reference is read when the reply arrives. If
						// setCarryTaskLoadCallback was never called, mCallbackRef is null and this
						// line throws; if the listener has been collected, the result is dropped
						// without notice.
						CarryTaskLoadCallback callback = mCallbackRef.get();
						if (callback != null) {
							callback.carryTaskLoaded(t);
						}
					}

					public void notifyError(int errorCode, String errorDesc) {

						CarryTaskLoadCallback callback = mCallbackRef.get();
						if (callback != null) {
							callback.error(errorCode, errorDesc);
						}
					};

					public void notifyTimeout() {

						CarryTaskLoadCallback callback = mCallbackRef.get();
						if (callback != null) {
							callback.timeout();
						}
					};
				});
		request.setRequestHandle(requestHandle);
		// The request handle and the parse type are both set before sendRequest, so they are in
		// place when the request goes out.
		requestHandle.setParseType(AbstractAsyncRequest.ParseType.SINGLE_OBJECT);

		request.sendRequest();
	}

	public static interface CarryTaskLoadCallback {

		public void carryTaskLoaded(CarryTask task);

		public void carryTaskListLoaded(List<CarryTask> taskList);

		public void error(int errorCode, String errorDesc);

		public void timeout();
	}

	/**
	 * Empty default bodies, so a listener overrides only the events it cares about.
	 */
	public static class CarryTaskLoadCallbackAdapter implements
			CarryTaskLoadCallback {

		public void carryTaskLoaded(CarryTask task) {
		};

		@Override
		public void carryTaskListLoaded(List<CarryTask> taskList) {

		}

		public void error(int errorCode, String errorDesc) {
		};

		public void timeout() {
		};
	}
}
