/*
 * Request that looks up one User by username and also sends an active user id under its own key.
 * Both fields are set through setters.
 */
package com.telvevex.supercanteen.module.user.domain;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.telvevex.supercanteen.common.http.AbstractJsonHttpRequest;

import java.lang.reflect.Type;

public class LoadUserInfoByUsernameRequest extends AbstractJsonHttpRequest<User> {

	/**
	 * Sent alongside the username under ACTIVE_USER_ID, and left null if setActiveUserId is never
	 * called.
	 */
	@Expose @SerializedName(value = "ACTIVE_USER_ID")
	private String mActiveUserId;
	
	@Expose @SerializedName(value = "USER_NAME")
	private String mUsername;
	
	public void setActiveUserId(String userId) {
		mActiveUserId = userId;
	}
	
	public void setUsername(String username) {
		mUsername = username;
	}
	
	@Override
	protected String getRequestUri() {
		return "/student/loadUserInfoByUsername.action";
	}

	@Override
	protected Type singleResultType() {
		return User.class;
	}

}
