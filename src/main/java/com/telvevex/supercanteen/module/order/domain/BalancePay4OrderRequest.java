/*
 * Pays for an order from the user's balance. It adds ORDER_ID to the inherited USER_ID and
 * PAY_PASSWORD fields and targets the order payment endpoint.
 */
package com.telvevex.supercanteen.module.order.domain;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BalancePay4OrderRequest extends BalancePayRequest {
	@Expose
	@SerializedName("ORDER_ID")
	private String mOrderId;

	public void setOrderId(String orderId) {
		mOrderId = orderId;
	}

	@Override
	protected String getRequestUri() {
		return "/balancepay/pay4Order.action";
	}

}
