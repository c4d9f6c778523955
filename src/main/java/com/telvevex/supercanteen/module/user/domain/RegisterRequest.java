/*
 * Request that collects registration data through eight setters and posts it to the register path:
 * username, password, MSISDN, verification code, RANDOM value, school id, nickname and gender. The
 * reply is read as one RegisterResult carrying the new user id and a per-order dish threshold. No
 * constructor sets any field, so a setter left uncalled leaves its field null, or 0 for the school
 * id.
 */
package com.telvevex.supercanteen.module.user.domain;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.telvevex.supercanteen.common.http.AbstractJsonHttpRequest;

import java.lang.reflect.Type;

public class RegisterRequest extends AbstractJsonHttpRequest<RegisterResult> {

	@Expose @SerializedName(value = "USER_NAME")
	private String mUsername;
	@Expose @SerializedName(value = "PASSWORD")
	private String mPassword;
	@Expose @SerializedName(value = "MSISDN")
	private String mMsisdn;
	@Expose @SerializedName(value = "VERIFY_CODE")
	private String mVerifyCode;
	@Expose @SerializedName(value = "RANDOM")
	private String mRandom;
	@Expose @SerializedName(value = "SCHOOL_ID")
	private long mSchoolId;
	@Expose @SerializedName(value = "NICK_NAME")
	private String mNickname;
	/**
	 * By default Gson writes an enum by constant name, such as MALE, not by its numeric code.
	 */
	@Expose @SerializedName(value = "GENDER")
	private Gender mGender;
	
	public void setUsername(String username) {
		mUsername = username;
	}
	
	public void setPassword(String password) {
		mPassword = password;
	}
	
	public void setMsisdn(String msisdn) {
		mMsisdn = msisdn;
	}
	
	public void setVerifyCode(String verifyCode) {
		mVerifyCode = verifyCode;
	}
	
	public void setRandom(String random) {
		mRandom = random;
	}
	
	public void setSchoolId(long schoolId) {
		mSchoolId = schoolId;
	}
	
	public void setNickname(String nickname) {
		mNickname = nickname;
	}
	
	public void setGender(Gender gender) {
		mGender = gender;
	}
	
	@Override
	protected String getRequestUri() {
		return "/student/register.action";
	}

	@Override
	protected Type singleResultType() {
		return RegisterResult.class;
	}
	
}
