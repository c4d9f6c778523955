/*
 * Base for the order-list requests: the user id, merchant id and order type set here go out as
 * exposed JSON fields, and each subclass only supplies the endpoint path.
 */
package com.telvevex.supercanteen.module.order.domain;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.telvevex.supercanteen.common.http.AbstractJsonHttpRequest;
import com.telvevex.supercanteen.module.dish.domain.Dish;

import java.lang.reflect.Type;
import java.util.List;

public abstract class LoadOrderListRequest extends
		AbstractJsonHttpRequest<Order<ShoppingAble>> {
	
	/**
	 * Built once at class load; the anonymous TypeToken subclass keeps the generic arguments at
	 * runtime, so the reply is described as a List of Order<Dish>.
	 */
	private static Type TYPE = new TypeToken<List<Order<Dish>>>() {}.getType();
	
	@Expose
	@SerializedName("USER_ID")
	private String mUserId;
	
	@Expose
	@SerializedName("MERCHANT_ID")
	private int mMerchantId;
	
	@Expose
	@SerializedName("ORDER_TYPE")
	private int mOrderType;
	
	public void setUserId(String userId){
		mUserId = userId;
	}
	
	public void setMerchantId(int merchantId){
		mMerchantId = merchantId;
	}
	
	public void setOrderType(int orderType){
		mOrderType = orderType;
	}

	@Override
	protected Type complexResultType() {
		return TYPE;
	}

}
