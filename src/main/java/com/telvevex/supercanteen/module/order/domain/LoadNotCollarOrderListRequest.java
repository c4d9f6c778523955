/*
 * Points LoadOrderListRequest at the endpoint listing orders whose meal is not yet collected.
 */
package com.telvevex.supercanteen.module.order.domain;

/**
 * 加载未取餐订单的请求类
 * 
 */
public class LoadNotCollarOrderListRequest extends
		LoadOrderListRequest {

	@Override
	protected String getRequestUri() {
		return "/order/user/notCollarOrderlist.action";
	}

}
