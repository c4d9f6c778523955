/*
 * Builds the JSON request that submits a dish order. The two exposed fields go out under the keys
 * TODAY_OR_TOMORROW and ORDER_INFO, and the reply is read as one SubmitDishOrderResponse;
 * subclasses change only the endpoint.
 */
package com.telvevex.supercanteen.module.order.domain;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.telvevex.supercanteen.common.http.AbstractJsonHttpRequest;

import java.lang.reflect.Type;

public class SubmitDishOrderRequest extends
		AbstractJsonHttpRequest<SubmitDishOrderResponse> {

	@Expose
	@SerializedName("TODAY_OR_TOMORROW")
	private int mTodayOrTomorrow;
	@Expose
	@SerializedName("ORDER_INFO")
	private Order<ShoppingAble> mOrder;

	public void setTodayOrTomorrow(int todayOrTomorrow) {
		this.mTodayOrTomorrow = todayOrTomorrow;
	}

	/**
	 * Accepts an order of any element type and stores it as Order<ShoppingAble>; generic types are
	 * erased, so this cast is not checked at runtime.
	 */
	public void setOrder(final Order<?> order) {
		this.mOrder = (Order<ShoppingAble>) order;
	}

	@Override
	protected String getRequestUri() {
		return "/order/user/addDishOrder.action";
	}

	@Override
	protected Type singleResultType() {
		return SubmitDishOrderResponse.class;
	}
}
