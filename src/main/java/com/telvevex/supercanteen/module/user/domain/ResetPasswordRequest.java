/*
 * Request that sends a user id, the old password and the new password to the reset-password path
 * and reads a String reply. Each field is set by its own setter.
 */
package com.telvevex.supercanteen.module.user.domain;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.telvevex.supercanteen.common.http.AbstractJsonHttpRequest;

import java.lang.reflect.Type;

public class ResetPasswordRequest extends AbstractJsonHttpRequest<String> {

	@Expose @SerializedName(value = "USER_ID")
	private String mUserId;
	@Expose @SerializedName(value = "OLD_PASSWORD")
	private String mOldPassword;
	/**
	 * Holds the new password, under the same PASSWORD key that LoginRequest and RegisterRequest
	 * use.
	 */
	@Expose @SerializedName(value = "PASSWORD")
	private String mPassword;
	
	public void setUserId(String userId) {
		mUserId = userId;
	}
	
	public void setOldPassword(String oldPassword) {
		mOldPassword = oldPassword;
	}
	
	public void setPassword(String password) {
		mPassword = password;
	}
	
	@Override
	protected String getRequestUri() {
		return "/student/resetPassword.action";
	}

	@Override
	protected Type primitiveResultType() {
		return String.class;
	}

	
}
