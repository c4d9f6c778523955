/*
 * Confirms a carry task together with its order: the user id and order id set by the caller go out
 * as USER_ID and ORDER_ID, and the reply is read as a plain String. As with cancelling, the task
 * is found through its order id.
 */
package com.telvevex.supercanteen.module.order.domain;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.telvevex.supercanteen.common.http.AbstractJsonHttpRequest;

import java.lang.reflect.Type;

public class ConfirmCarryTaskAndOrderRequest extends AbstractJsonHttpRequest<String> {

	@Expose
	@SerializedName("USER_ID")
	private String mUserId;

	@Expose()
	@SerializedName("ORDER_ID")
	private String mOrderId;

	public void setUserId(String userId) {
		mUserId = userId;
	}

	public void setOrderId(String orderId) {
		mOrderId = orderId;
	}

	@Override
	protected String getRequestUri() {
		return "/order/user/confirmCarryTask.action";
	}

	@Override
	protected Type primitiveResultType() {
		return String.class;
	}

}
