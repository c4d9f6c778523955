/*
 * Request that sends a user id to the default-avatar path and reads the reply as one Avatar
 * object.
 */
package com.telvevex.supercanteen.module.user.domain;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.telvevex.supercanteen.common.http.AbstractJsonHttpRequest;

import java.lang.reflect.Type;

public class LoadUserDefaultAvatarRequest extends AbstractJsonHttpRequest<Avatar> {

	/**
	 * Stays null until setUserId is called, since no constructor sets it.
	 */
	@Expose @SerializedName(value = "USER_ID")
	private String mUserId;
	
	public void setUserId(String userId) {
		mUserId = userId;
	}
	
	@Override
	protected Type singleResultType() {
		return Avatar.class;
	}

	@Override
	protected String getRequestUri() {
		return "/student/loadUserDefaultAvatar.action";
	}

	
}
