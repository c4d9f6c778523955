/*
 * Request that sends a user id to the stone-threshold path and reads the reply as an Integer.
 */
package com.telvevex.supercanteen.module.user.domain;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.telvevex.supercanteen.common.http.AbstractJsonHttpRequest;

import java.lang.reflect.Type;

public class LoadStoneThresholdRequest extends AbstractJsonHttpRequest<Integer> {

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
		return Integer.class;
	}

	@Override
	protected String getRequestUri() {
		return "/student/loadStoneThreshold.action";
	}

	
}
