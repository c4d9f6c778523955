/*
 * Posts the inherited user, merchant and order-type fields to the unpaid-order list endpoint.
 */
package com.telvevex.supercanteen.module.order.domain;

/**
 * 
 *待支付订单
 */
public class LoadPendingPayOrderListRequest extends LoadOrderListRequest {

	@Override
	protected String getRequestUri() {
		return "/order/user/notPayedOrderlist.action";
	}

}
