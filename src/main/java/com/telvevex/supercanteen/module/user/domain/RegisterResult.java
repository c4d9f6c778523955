/*
 * Reply of the register request, filled from the JSON keys USER_ID and DISH_THRESHOLD_PER_ORDER:
 * the new user id and the per-order dish threshold.
 */
package com.telvevex.supercanteen.module.user.domain;

import com.google.gson.annotations.SerializedName;

public class RegisterResult {

	@SerializedName(value = "USER_ID")
	private String mUserId;
	
	@SerializedName(value = "DISH_THRESHOLD_PER_ORDER")
	private int mDishThresholdPerOrder; 
	
	public String getUserId() {
		return mUserId;
	}
	
	public int getDishThresholdPerOrder() {
		return mDishThresholdPerOrder;
	}
}
