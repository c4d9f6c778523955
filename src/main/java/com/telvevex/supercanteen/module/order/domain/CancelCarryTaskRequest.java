/*
 * Cancels a carry task: the caller sets the user id and order id, which are written as USER_ID and
 * ORDER_ID, and the cancel endpoint's reply is taken as a plain String. The task is addressed
 * through its order id, not a task id.
 */
package com.telvevex.supercanteen.module.order.domain;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.telvevex.supercanteen.common.http.AbstractJsonHttpRequest;

import java.lang.reflect.Type;

public class CancelCarryTaskRequest extends AbstractJsonHttpRequest<String> {

	@Expose
	@SerializedName("USER_ID")
	private String mUserId;

	@Expose
	@SerializedName("ORDER_ID")
	private String mOrderId;

	public void setUserId(String userId) {
		mUserId = userId;
	}

	public void setOrderId(String orderId) {
		mOrderId = orderId;
	}

	@Override
	protected Type primitiveResultType() {
		return String.class;
	}

	@Override
	protected String getRequestUri() {
		return "/order/user/cancelCarryTask.action";
	}

}
