/*
 * Holds the server's reply to an order submission: the ORDER_STATUS and ORDER_ID keys are read
 * into the two fields, which have getters and no setters.
 */
package com.telvevex.supercanteen.module.order.domain;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * 提交点菜订单的响应对象
 * 
 */
public class SubmitDishOrderResponse {

	@Expose
	@SerializedName("ORDER_STATUS")
	private OrderStatus mStatus;
	@Expose
	@SerializedName("ORDER_ID")
	private String mOrderId;

	public OrderStatus getStatus() {
		return mStatus;
	}

	public String getOrderId() {
		return mOrderId;
	}
}
