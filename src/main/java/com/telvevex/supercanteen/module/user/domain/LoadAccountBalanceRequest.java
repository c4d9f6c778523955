/*
 * Request that sends a user id to the account-balance path and reads the reply as a Float.
 */
package com.telvevex.supercanteen.module.user.domain;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.telvevex.supercanteen.common.http.AbstractJsonHttpRequest;

import java.lang.reflect.Type;

public class LoadAccountBalanceRequest extends AbstractJsonHttpRequest<Float> {

	/**
	 * Stays null until setUserId is called, since no constructor sets it.
	 */
	@Expose @SerializedName(value = "USER_ID")
	private String mUserId;
	
	public void setUserId(String userId) {
		mUserId = userId;
	}

	@Override
	protected Type primitiveResultType() {
		return Float.class;
	}

	@Override
	protected String getRequestUri() {
		return "/student/loadAccountBalance.action";
	}

	
}
