/*
 * Request that sends an MSISDN and a RANDOM value to the verify-code path and reads a String
 * reply. Both fields come from setters.
 */
package com.telvevex.supercanteen.module.user.domain;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.telvevex.supercanteen.common.http.AbstractJsonHttpRequest;

import java.lang.reflect.Type;

public class ObtainVerifyCodeRequest extends AbstractJsonHttpRequest<String> {

	@Expose @SerializedName(value = "MSISDN")
	private String mMsisdn;
	/**
	 * RegisterRequest and UpdatePasswordRequest send this same RANDOM key alongside a VERIFY_CODE.
	 */
	@Expose @SerializedName(value = "RANDOM")
	private String mRandom;
	
	public void setMsisdn(String msisdn) {
		mMsisdn = msisdn;
	}
	
	public void setRandom(String random) {
		mRandom = random;
	}

	@Override
	protected Type primitiveResultType() {
		return String.class;
	}

	@Override
	protected String getRequestUri() {
		return "/student/getVerifyCode.action";
	}

	
}
