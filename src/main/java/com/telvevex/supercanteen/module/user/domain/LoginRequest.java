/*
 * Request that sends a username and password, both fixed at construction, to the login path. It
 * reads the reply as a StudentLoginResult holding the user and a per-order dish threshold.
 */
package com.telvevex.supercanteen.module.user.domain;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.telvevex.supercanteen.common.http.AbstractJsonHttpRequest;

import java.lang.reflect.Type;

public class LoginRequest extends AbstractJsonHttpRequest<StudentLoginResult> {

	public LoginRequest(String username, String password) {
		mUsername = username;
		mPassword = password;
	}
	
	@Expose @SerializedName(value = "USER_NAME")
	private String mUsername;
	/**
	 * Stored exactly as passed to the constructor and written under the key PASSWORD.
	 */
	@Expose @SerializedName(value = "PASSWORD")
	private String mPassword;
	
	@Override
	protected String getRequestUri() {
		return "/student/login.action";
	}

	@Override
	protected Type singleResultType() {
		return StudentLoginResult.class;
	}

}
