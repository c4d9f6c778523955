/*
 * Reports a merchant over an order: the user id, order id and content text go out as JSON to the
 * report endpoint, and the reply is read as a plain string.
 */
package com.telvevex.supercanteen.module.order.domain;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.telvevex.supercanteen.common.http.AbstractJsonHttpRequest;

import java.lang.reflect.Type;

public class ReportMerchantRequest extends AbstractJsonHttpRequest<String> {

	@Expose
	@SerializedName("USER_ID")
	private String mUserId;
	
	@Expose
	@SerializedName("ORDER_ID")
	private String mOrderId;
	
	@Expose
	@SerializedName("CONTENT")
	private String mContent;
	
	public void setUserId(String userId){
		mUserId = userId;
	}
	
	public void setOrderId(String orderId){
		mOrderId = orderId;
	}
	
	public void setContent(String content){
		mContent = content;
	}
	
	@Override
	protected String getRequestUri() {
		return "/order/reportMerchant.action";
	}

	/**
	 * Declares the reply as a primitive String rather than a JSON object or list.
	 */
	@Override
	protected Type primitiveResultType() {
		return String.class;
	}

}
