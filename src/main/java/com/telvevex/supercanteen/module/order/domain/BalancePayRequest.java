/*
 * Shared base for balance payments: it holds the USER_ID and PAY_PASSWORD fields that each
 * subclass inherits and fixes the result as a plain String. Subclasses add the id of what is being
 * paid for and the endpoint path.
 */
package com.telvevex.supercanteen.module.order.domain;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.telvevex.supercanteen.common.http.AbstractJsonHttpRequest;

import java.lang.reflect.Type;

public abstract class BalancePayRequest extends AbstractJsonHttpRequest<String> {
	@Expose
	@SerializedName("USER_ID")
	private String mUserId;

	@Expose
	@SerializedName("PAY_PASSWORD")
	private String payPassword;

	public void setUserId(String userId) {
		mUserId = userId;
	}

	public void setPayPassword(String password) {
		this.payPassword = password;
	}

	@Override
	protected Type primitiveResultType() {
		return String.class;
	}
}
