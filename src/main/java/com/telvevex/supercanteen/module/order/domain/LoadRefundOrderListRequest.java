/*
 * Posts the inherited user, merchant and order-type fields to the refund-order list endpoint.
 */
package com.telvevex.supercanteen.module.order.domain;

public class LoadRefundOrderListRequest extends LoadOrderListRequest {

	@Override
	protected String getRequestUri() {
		return "/order/user/refundOrderlist.action";
	}

}
