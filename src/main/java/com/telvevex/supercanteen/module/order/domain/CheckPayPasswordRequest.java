/*
 * Asks the student endpoint about the pay password of the user whose id is set, sending only
 * USER_ID and reading the answer as an Integer whose meaning the server defines.
 */
package com.telvevex.supercanteen.module.order.domain;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.telvevex.supercanteen.common.http.AbstractJsonHttpRequest;

import java.lang.reflect.Type;

public class CheckPayPasswordRequest extends AbstractJsonHttpRequest<Integer> {

	@Expose
	@SerializedName("USER_ID")
	private String mUserId;

	public void setUserId(String userId) {
		mUserId = userId;
	}

	@Override
	protected String getRequestUri() {
		return "/student/checkPayPassword.action";
	}

	@Override
	protected Type primitiveResultType() {
		return Integer.class;
	}
}
