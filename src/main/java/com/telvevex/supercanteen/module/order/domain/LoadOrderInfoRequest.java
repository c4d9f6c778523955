/*
 * Loads one order with its contents by sending only ORDER_ID to the load-by-id endpoint. The reply
 * is parsed through a TypeToken built once for Order<Dish>, so Gson fills an Order whose type
 * argument is Dish.
 */
package com.telvevex.supercanteen.module.order.domain;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.telvevex.supercanteen.common.http.AbstractJsonHttpRequest;
import com.telvevex.supercanteen.module.dish.domain.Dish;

import java.lang.reflect.Type;

/**
 * 获取订单内容的请求
 * 
 */
public class LoadOrderInfoRequest extends AbstractJsonHttpRequest<Order<ShoppingAble>> {
	@Expose
	@SerializedName("ORDER_ID")
	private String mOrderId;

	public void setOrderId(String orderId) {
		mOrderId = orderId;
	}

	@Override
	protected String getRequestUri() {
		return "/order/dish/loadOrderById.action";
	}

	private static Type TYPE = new TypeToken<Order<Dish>>() {
	}.getType();

	@Override
	protected Type singleResultType() {
		return TYPE;
	}

}
