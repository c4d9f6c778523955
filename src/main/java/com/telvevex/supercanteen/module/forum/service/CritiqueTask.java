/*
 * Sends one new comment on a forum theme to the server. The constructor copies every comment field
 * into the task. run does no network work itself; it posts addCritique to the shared UiUtil
 * handler. There the fields are copied into an AddCritiqueRequest, which is paired with an
 * AbstractAsyncRequest handle and sent. The reply body is not parsed, and the success, error and
 * timeout callbacks are empty, so whoever submits the task gets no result either way.
 */
package com.telvevex.supercanteen.module.forum.service;

import com.telvevex.supercanteen.application.SuperCanteenApplication;
import com.telvevex.supercanteen.common.http.AbstractAsyncRequest;
import com.telvevex.supercanteen.common.http.AbstractAsyncRequest.ParseType;
import com.telvevex.supercanteen.common.http.HttpRequestCallbackAdapter;
import com.telvevex.supercanteen.common.utils.UiUtil;
import com.telvevex.supercanteen.module.forum.domain.AddCritiqueRequest;

/**
 * 评论任务类
 */
public class CritiqueTask implements Runnable {

	/**
	 * 主题id
	 */
	private String mThemeId;
	/**
	 * 评论人id
	 */
	private String mFromUserId;
	/**
	 * 被评论人id
	 */
	private String mToUserId;
	/**
	 * 谁的评论id
	 */
	private String mSessionId;
	/**
	 * 评论内容
	 */
	private String mContent;
	/**
	 * 评论用户呢称
	 */
	private String mNickname;
	/**
	 * 评论用户颜色设置
	 */
	private String mColor;
	/**
	 * 是否匿名
	 */
	private boolean mAnonymous;

	/**
	 * The argument order is theme id, session id, from-user id, then to-user id, which differs
	 * from the field order, so callers must pass the session id second.
	 */
	public CritiqueTask(String themeId, String sessionId, String fromUserId,
			String toUserId, String content, String nickname, String color,
			boolean anonymous) {
		mThemeId = themeId;
		mFromUserId = fromUserId;
		mToUserId = toUserId;
		mSessionId = sessionId;
		mContent = content;
		mNickname = nickname;
		mColor = color;
		mAnonymous = anonymous;
	}

	@Override
	public void run() {
		// Posting to the handler moves the request onto that handler's thread, whichever thread
		// runs this task.
		UiUtil.COMMON_HANDLER.post(new Runnable() {

			@Override
			public void run() {
				addCritique();
			}
		});
	}

	/**
	 * 新增评论
	 */
	private void addCritique() {

		AddCritiqueRequest request = new AddCritiqueRequest();
		request.setFromUserId(mFromUserId);
		request.setToUserId(mToUserId);
		request.setSessionId(mSessionId);
		request.setThemeId(mThemeId);
		request.setNickname(mNickname);
		request.setColor(mColor);
		request.setContent(mContent);
		request.setAnonymous(mAnonymous);
		AbstractAsyncRequest<?, ?, Void> requestHandle = new AbstractAsyncRequest<>(
				SuperCanteenApplication.getApplication(), request);
		requestHandle.setHttpRequestCallback(new HttpRequestCallbackAdapter<Void>() {

			@Override
			public void notifySuccess() {
				// 提交成功
			}

			@Override
			public void notifyError(int errorCode, String errorDesc) {
				//提交失败

			}

			@Override
			public void notifyTimeout() {
				// 超时

			}
		});
		// The request and its handle point at each other, and the parse type is set as well, all
		// before sendRequest is called.
		request.setRequestHandle(requestHandle);
		// NONE tells the handle not to parse the response, in line with the Void result type
		// declared on the handle.
		requestHandle.setParseType(ParseType.NONE);
		request.sendRequest();
	}

}
