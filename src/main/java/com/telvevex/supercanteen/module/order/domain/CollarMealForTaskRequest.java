/*
 * Confirms the meal pickup for a carry task. The merchant id, user id and task id set through the
 * setters are sent as MERCHANT_ID, USER_ID and TASK_ID, and the reply is read as a String.
 */
package com.telvevex.supercanteen.module.order.domain;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.telvevex.supercanteen.common.http.AbstractJsonHttpRequest;

import java.lang.reflect.Type;

/**
 * 确认配送任务用户取餐的请求类
 * 
 */
public class CollarMealForTaskRequest extends AbstractJsonHttpRequest<String> {

	/**
	 * An int, so MERCHANT_ID is sent as 0 if setMerchantId is never called.
	 */
	@Expose
	@SerializedName("MERCHANT_ID")
	private int mMerchantId;

	@Expose
	@SerializedName("USER_ID")
	private String mUserId;

	@Expose()
	@SerializedName("TASK_ID")
	private String mTaskId;

	public void setMerchantId(int merchantId) {
		mMerchantId = merchantId;
	}

	public void setUserId(String userId) {
		mUserId = userId;
	}

	public void setTaskId(String taskId) {
		mTaskId = taskId;
	}

	@Override
	protected String getRequestUri() {
		return "/order/dish/collarMealForCarryTask.action";
	}

	@Override
	protected Type primitiveResultType() {
		return String.class;
	}

}
