/*
 * Cancels an order: the two setters fill USER_ID and ORDER_ID, the request goes to the user
 * cancel-order endpoint, and the result is read as a String. The bare @Expose() means the same as
 * @Expose, so both fields are serialized and deserialized.
 */
package com.telvevex.supercanteen.module.order.domain;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.telvevex.supercanteen.common.http.AbstractJsonHttpRequest;

import java.lang.reflect.Type;

/**
 * 取消订单的请求类
 * 
 */
public class CancelOrderRequest extends AbstractJsonHttpRequest<String> {

	@Expose()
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
		return "/order/user/cancelOrder.action";
	}

	@Override
	protected Type primitiveResultType() {
		return String.class;
	}

}
