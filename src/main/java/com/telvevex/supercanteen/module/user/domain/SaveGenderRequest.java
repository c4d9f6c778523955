/*
 * Request that sends a user id and a Gender to the update-gender path. It is typed Void and
 * overrides no result-type method, so it declares no reply type of its own.
 */
package com.telvevex.supercanteen.module.user.domain;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.telvevex.supercanteen.common.http.AbstractJsonHttpRequest;

public class SaveGenderRequest extends AbstractJsonHttpRequest<Void> {

	@Expose @SerializedName(value = "USER_ID")
	private String mUserId;
	@Expose @SerializedName(value = "GENDER")
	private Gender mGender;
	
	public void setUserId(String userId) {
		mUserId = userId;
	}
	
	public void setGender(Gender gender) {
		mGender = gender;
	}
	
	@Override
	protected String getRequestUri() {
		return "/student/updateGender.action";
	}

}
