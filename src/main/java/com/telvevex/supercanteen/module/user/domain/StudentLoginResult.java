/*
 * Reply of the login request: the logged-in User under USER_INFO and the per-order dish threshold,
 * a value the register reply also returns.
 */
package com.telvevex.supercanteen.module.user.domain;

import com.google.gson.annotations.SerializedName;

public class StudentLoginResult {

	@SerializedName(value = "USER_INFO")
	private User mUser;
	@SerializedName(value = "DISH_THRESHOLD_PER_ORDER")
	private int mDishThresholdPerOrder;
	
	public int getDishThresholdPerOrder() {
		return mDishThresholdPerOrder;
	}
	
	public User getUser() {
		return mUser;
	}
}
