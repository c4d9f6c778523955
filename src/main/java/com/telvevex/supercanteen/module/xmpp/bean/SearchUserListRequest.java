/*
 * A JSON HTTP request that carries USER_ID and USER_NAME to /roster/search.action and declares a
 * List of SearchUser as its result type.
 */
package com.telvevex.supercanteen.module.xmpp.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.telvevex.supercanteen.common.http.AbstractJsonHttpRequest;

import java.lang.reflect.Type;
import java.util.List;

public class SearchUserListRequest extends AbstractJsonHttpRequest<SearchUser> {
	
	/**
	 * A generic list type can't be written as a class literal, so Gson's TypeToken captures it
	 * once for the class.
	 */
	private static Type TYPE = new TypeToken<List<SearchUser>>(){}.getType();
	
	@Expose
	@SerializedName("USER_ID")
	private String mUserId;
	
	@Expose
	@SerializedName("USER_NAME")
	private String mUsername;
	
	public void setUserId(String userId) {
		this.mUserId = userId;
	}
	
	public void setUsername(String username) {
		this.mUsername = username;
	}
	
	@Override
	protected String getRequestUri() {
		return "/roster/search.action";
	}

	/**
	 * Gives the base request this list type for its result.
	 */
	@Override
	protected Type complexResultType() {
		return TYPE;
	}

}
