/*
 * Request that sets a new password using an MSISDN, a RANDOM value and a verification code instead
 * of an old password. It posts to the update-password path and reads a String reply.
 */
package com.telvevex.supercanteen.module.user.domain;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.telvevex.supercanteen.common.http.AbstractJsonHttpRequest;

import java.lang.reflect.Type;

public class UpdatePasswordRequest extends AbstractJsonHttpRequest<String> {

	@Expose @SerializedName(value = "MSISDN")
	private String mMsisdn;
	/**
	 * Paired with VERIFY_CODE; ObtainVerifyCodeRequest sends the same MSISDN and RANDOM keys when
	 * asking for a code.
	 */
	@Expose @SerializedName(value = "RANDOM")
	private String mRandom;
	@Expose @SerializedName(value = "VERIFY_CODE")
	private String mVerifyCode;
	@Expose @SerializedName(value = "PASSWORD")
	private String mPassword;
	
	public void setMsisdn(String msisdn) {
		mMsisdn = msisdn;
	}
	
	public void setRandom(String random) {
		mRandom = random;
	}
	
	public void setVerifyCode(String verifyCode) {
		mVerifyCode = verifyCode;
	}
	
	public void setPassword(String password) {
		mPassword = password;
	}
	
	@Override
	protected String getRequestUri() {
		return "/student/updatePassword.action";
	}

	@Override
	protected Type primitiveResultType() {
		return String.class;
	}

	
}
