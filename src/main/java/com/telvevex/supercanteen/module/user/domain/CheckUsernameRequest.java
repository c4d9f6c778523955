/*
 * Request that carries one username, fixed at construction, to the username-check path and reads
 * the reply as a plain String.
 */
package com.telvevex.supercanteen.module.user.domain;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.telvevex.supercanteen.common.http.AbstractJsonHttpRequest;

import java.lang.reflect.Type;

public class CheckUsernameRequest extends AbstractJsonHttpRequest<String> {

	public CheckUsernameRequest(String username) {
		mUsername = username;
	}
	
	/**
	 * Serialized under the JSON key USERNAME; set only through the constructor.
	 */
	@Expose @SerializedName(value = "USERNAME")
	private String mUsername;
	
	@Override
	protected String getRequestUri() {
		return "/student/usernamecheck.action";
	}

	@Override
	protected Type primitiveResultType() {
		return String.class;
	}

}
