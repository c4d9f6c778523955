/*
 * Deletes an order for a user: the two setters fill USER_ID and ORDER_ID, and the request targets
 * the user delete-order endpoint. The base class receives String as the type of the primitive
 * result.
 */
package com.telvevex.supercanteen.module.order.domain;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.telvevex.supercanteen.common.http.AbstractJsonHttpRequest;

import java.lang.reflect.Type;

/**
 * 删除订单的请求类
 * 
 */
public class DeleteOrderRequest extends AbstractJsonHttpRequest<String> {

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
		return "/order/user/deleteOrder.action";
	}

	@Override
	protected Type primitiveResultType() {
		return String.class;
	}

}
