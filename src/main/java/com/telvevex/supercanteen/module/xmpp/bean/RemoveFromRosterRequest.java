/*
 * A JSON HTTP request to /roster/removeFromRoster.action that carries the user id and name under
 * USER_ID and USER_NAME, with Void as its result type.
 */
package com.telvevex.supercanteen.module.xmpp.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.telvevex.supercanteen.common.http.AbstractJsonHttpRequest;

public class RemoveFromRosterRequest extends AbstractJsonHttpRequest<Void> {
	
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
		return "/roster/removeFromRoster.action";
	}

}
