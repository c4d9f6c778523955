/*
 * Request that loads one User by user id and also sends an active user id under a separate key.
 * Both fields are set through setters.
 */
package com.telvevex.supercanteen.module.user.domain;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.telvevex.supercanteen.common.http.AbstractJsonHttpRequest;

import java.lang.reflect.Type;

public class LoadUserInfoRequest extends AbstractJsonHttpRequest<User> {

	/**
	 * Distinct from USER_ID below, and left null if setActiveUserId is never called.
	 */
	@Expose @SerializedName(value = "ACTIVE_USER_ID")
	private String mActiveUserId;
	
	@Expose @SerializedName(value = "USER_ID")
	private String mUserId;
	
	public void setActiveUserId(String userId) {
		mActiveUserId = userId;
	}
	
	public void setUserId(String userId) {
		mUserId = userId;
	}
	
	@Override
	protected Type singleResultType() {
		return User.class;
	}

	@Override
	protected String getRequestUri() {
		return "/student/loadUserInfo.action";
	}

	
}
