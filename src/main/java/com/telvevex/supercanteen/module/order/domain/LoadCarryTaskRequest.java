/*
 * Loads one carry task through the order it belongs to. USER_ID and ORDER_ID go to the
 * load-by-order endpoint, and the reply is parsed as a single CarryTask rather than a list.
 */
package com.telvevex.supercanteen.module.order.domain;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.telvevex.supercanteen.common.http.AbstractJsonHttpRequest;

import java.lang.reflect.Type;

/**
 * 获取配送任务详情的请求
 * 
 */
public class LoadCarryTaskRequest extends AbstractJsonHttpRequest<CarryTask> {

	@Expose
	@SerializedName("USER_ID")
	private String mUserId;

	@Expose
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
		return "/carrytask/loadByOrderId.action";
	}

	@Override
	protected Type singleResultType() {
		return CarryTask.class;
	}

}
