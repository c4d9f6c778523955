/*
 * Gives up a carry task the user has already grabbed by sending USER_ID and TASK_ID to the give-up
 * endpoint. These are the same two fields GrabCarryTaskRequest sends to the grab endpoint, and the
 * reply is read as a String.
 */
package com.telvevex.supercanteen.module.order.domain;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.telvevex.supercanteen.common.http.AbstractJsonHttpRequest;

import java.lang.reflect.Type;

/**
 * 放弃抢单
 * 
 */
public class GiveupGrabbedTaskRequest extends AbstractJsonHttpRequest<String> {

	@Expose
	@SerializedName("USER_ID")
	private String mUserId;

	@Expose
	@SerializedName("TASK_ID")
	private String mTaskId;

	public void setUserId(String userId) {
		mUserId = userId;
	}

	public void setTaskId(String taskId) {
		mTaskId = taskId;
	}

	@Override
	protected String getRequestUri() {
		return "/order/user/giveupGrabbedCarryTask.action";
	}

	@Override
	protected Type primitiveResultType() {
		return String.class;
	}

}
