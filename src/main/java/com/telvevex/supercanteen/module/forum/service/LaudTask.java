/*
 * Sends a like or an unlike for one theme on behalf of one user, depending on the boolean given to
 * the constructor. run first waits two seconds on its own thread, then posts either laud or
 * cancelLaud to the UiUtil handler. Both methods follow the same steps. They build their request
 * type, attach an AbstractAsyncRequest handle set to primitive parsing, and send the request. The
 * Integer count in the reply is only printed to standard output, and the error and timeout
 * callbacks are empty.
 */
package com.telvevex.supercanteen.module.forum.service;

import com.telvevex.supercanteen.application.SuperCanteenApplication;
import com.telvevex.supercanteen.common.http.AbstractAsyncRequest;
import com.telvevex.supercanteen.common.http.AbstractAsyncRequest.ParseType;
import com.telvevex.supercanteen.common.http.HttpRequestCallbackAdapter;
import com.telvevex.supercanteen.common.utils.UiUtil;
import com.telvevex.supercanteen.module.forum.domain.CancelLaudRequest;
import com.telvevex.supercanteen.module.forum.domain.LaudRequest;

import java.util.concurrent.TimeUnit;

/**
 * 点赞任务类
 */
public class LaudTask implements Runnable {
	
	/**
	 * 主题id
	 */
	private String mThemeId;
	/**
	 * 用户id
	 */
	private String mUserId;
	/**
	 * 点赞or取消true：点赞 false：取消
	 */
	private boolean mLaudOrCancel;
	
	public LaudTask(String themeId, String userId, boolean laudOrCancel) {
		
		mThemeId = themeId;
		mUserId = userId;
		mLaudOrCancel = laudOrCancel;
	}

	/**
	 * Parameters are user id first and theme id second, the reverse of the constructor's order.
	 */
	private void laud(String userId, String themeId) {
		
		LaudRequest request = new LaudRequest();
		request.setUserId(userId);
		request.setThemeId(themeId);
		AbstractAsyncRequest<?, ?, Integer> requestHandle = new AbstractAsyncRequest<>(
				SuperCanteenApplication.getApplication(), request);
		requestHandle.setHttpRequestCallback(new HttpRequestCallbackAdapter<Integer>() {

			@Override
			public void notifyPrimitiveResult(String orig, Integer count) {
				
				// The count is only printed; nothing else in this task reads it.
				System.out.println(count);
			}

			@Override
			public void notifyError(int errorCode, String errorDesc) {
				// 失败
			}

			@Override
			public void notifyTimeout() {
				// 超时
			}
		});
		request.setRequestHandle(requestHandle);
		// The parse type is set to PRIMITIVE, pairing with the notifyPrimitiveResult override
		// above, which receives an Integer count.
		requestHandle.setParseType(ParseType.PRIMITIVE);
		request.sendRequest();
	}
	
	/**
	 * Mirrors laud step for step; only the request class, CancelLaudRequest, differs.
	 */
	private void cancelLaud(String userId, String themeId) {
		
		CancelLaudRequest request = new CancelLaudRequest();
		request.setUserId(userId);
		request.setThemeId(themeId);
		AbstractAsyncRequest<?, ?, Integer> requestHandle = new AbstractAsyncRequest<>(
				SuperCanteenApplication.getApplication(), request);
		requestHandle.setHttpRequestCallback(new HttpRequestCallbackAdapter<Integer>() {

			@Override
			public void notifyPrimitiveResult(String orig, Integer count) {
				
				System.out.println(count);
			}

			@Override
			public void notifyError(int errorCode, String errorDesc) {
				// 失败
				
			}

			@Override
			public void notifyTimeout() {
				// 超时
			}
		});
		request.setRequestHandle(requestHandle);
		requestHandle.setParseType(ParseType.PRIMITIVE);
		request.sendRequest();
	}

	@Override
	public void run() {
		try {
			// The two-second pause blocks whichever thread runs this task. If that thread is
			// interrupted, the task returns without sending anything.
			TimeUnit.SECONDS.sleep(2);
		} catch (InterruptedException e) {
			return;
		}
		// true sends a like and false cancels one. The posted Runnable reads the ids from the
		// fields set in the constructor.
		if (mLaudOrCancel) {
			
			UiUtil.COMMON_HANDLER.post(new Runnable() {
				
				@Override
				public void run() {
					laud(mUserId, mThemeId);
				}
			});
		} else {
			
			UiUtil.COMMON_HANDLER.post(new Runnable() {
				
				@Override
				public void run() {
					cancelLaud(mUserId, mThemeId);
				}
			});
		}
	}
}
