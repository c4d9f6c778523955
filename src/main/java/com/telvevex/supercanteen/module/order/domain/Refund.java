/*
 * Holds the refund record that an order carries under its REFUND_INFO key, mapped field by field
 * from upper-case JSON keys, with plain getters and setters and no other logic.
 */
package com.telvevex.supercanteen.module.order.domain;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Refund implements Serializable {

	@Expose
	@SerializedName("REFUND_ID")
	private String mRefundId;
	
	@Expose
	@SerializedName("SPECIFICATION")
	private String mSpecification;
	
	/**
	 * Holds a RefundStatus constant, whose getName gives the display text for each of the three
	 * known states.
	 */
	@Expose
	@SerializedName("STATUS")
	private RefundStatus mStatus;
	
	@Expose
	@SerializedName("UPDATE_TIME")
	private String mUpdateTime;
	
	@Expose
	@SerializedName("REASON")
	private String mReason;
	
	@Expose
	@SerializedName("ORDER_ID")
	private String mOrderId;
	
	@Expose
	@SerializedName("AMOUNT")
	private float mAmount;
	
	@Expose
	@SerializedName("USER_ID")
	private String mUserId;
	
	public String getRefundId() {
		return mRefundId;
	}

	public void setRefundId(String refundId) {
		mRefundId = refundId;
	}

	public String getUserId() {
		return mUserId;
	}
	
	public void setUserId(String userId){
		mUserId = userId;
	}
	
	public String getOrderId() {
		return mOrderId;
	}
	
	public void setOrderId(String orderId) {
		mOrderId = orderId;
	}
	
	public String getReason() {
		return mReason;
	}
	
	public void setReason(String reason){
		mReason = reason;
	}
	
	public float getAmount() {
		return mAmount;
	}
	
	public void setAmount(float amount){
		mAmount = amount;
	}
	
	public String getSpecification() {
		return mSpecification;
	}
	
	public void setSpecification(String specification){
		mSpecification = specification;
	}
	
	public RefundStatus getStatus() {
		return mStatus;
	}
	
	public void setStatus(RefundStatus status){
		mStatus = status;
	}
	
	public String getUpdateTime() {
		return mUpdateTime;
	}
	
	public void setUpdateTime(String updateTime){
		mUpdateTime = updateTime;
	}

}
