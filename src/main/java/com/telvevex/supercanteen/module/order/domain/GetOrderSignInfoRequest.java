/*
 * Requests the payment order information for an order from the endpoint under /alipay. Only
 * ORDER_ID is sent, and the whole reply is read as a single String rather than parsed into an
 * object.
 */
package com.telvevex.supercanteen.module.order.domain;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.telvevex.supercanteen.common.http.AbstractJsonHttpRequest;

import java.lang.reflect.Type;

public class GetOrderSignInfoRequest extends AbstractJsonHttpRequest<String> {

	@Expose
	@SerializedName("ORDER_ID")
	private String mOrderId;

	public void setOrderId(final String orderId) {
		this.mOrderId = orderId;
	}

	@Override
	protected String getRequestUri() {
		return "/alipay/payOrderInfo.action";
	}

	@Override
	protected Type primitiveResultType() {
		return String.class;
	}

}
