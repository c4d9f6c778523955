/*
 * Request that wraps a whole User object under the key USER_INFO, sends it to the update-user-info
 * path and reads the reply as a String.
 */
package com.telvevex.supercanteen.module.user.domain;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.telvevex.supercanteen.common.http.AbstractJsonHttpRequest;

import java.lang.reflect.Type;

public class UpdateUserDataRequest extends AbstractJsonHttpRequest<String> {

	@Expose @SerializedName(value = "USER_INFO")
	private User mUser;
	
	public void setUser(User user) {
		mUser = user;
	}

	@Override
	protected Type primitiveResultType() {
		return String.class;
	}

	@Override
	protected String getRequestUri() {
		return "/student/updateUserInfo.action";
	}

	
}
