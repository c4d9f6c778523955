/*
 * Confirms a user's meal pickup for an order by sending USER_ID, ORDER_ID and CONFIRM_TYPE to the
 * confirm-order endpoint. The reply is read as a String, and the user id and order id come from
 * the two setters.
 */
package com.telvevex.supercanteen.module.order.domain;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.telvevex.supercanteen.common.http.AbstractJsonHttpRequest;

import java.lang.reflect.Type;

/**
 * 确认用户取餐的请求类
 * 
 */
public class CollarMealRequest extends AbstractJsonHttpRequest<String> {

	@Expose
	@SerializedName("USER_ID")
	private String mUserId;

	@Expose()
	@SerializedName("ORDER_ID")
	private String mOrderId;

	@Expose
	@SerializedName("CONFIRM_TYPE")
	private int mConfirmType;

	public void setUserId(String userId) {
		mUserId = userId;
	}

	public void setOrderId(String orderId) {
		mOrderId = orderId;
	}

	@Override
	protected String getRequestUri() {
		return "/order/dish/confirmOrder.action";
	}

	@Override
	protected Type primitiveResultType() {
		return String.class;
	}

}
