/*
 * Points LoadOrderListRequest at the endpoint listing orders whose meal has already been
 * collected.
 */
package com.telvevex.supercanteen.module.order.domain;

/**
 * 加载已取餐订单的请求类
 * 
 */
public class LoadAlreadyCollarOrderListRequest extends LoadOrderListRequest {

	@Override
	protected String getRequestUri() {
		return "/order/user/alreadyCollarOrderlist.action";
	}

}
