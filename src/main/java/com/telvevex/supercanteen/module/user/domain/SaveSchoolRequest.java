/*
 * Request that sends a user id and a school id to the update-school path. It is typed Void and has
 * no result-type override.
 */
package com.telvevex.supercanteen.module.user.domain;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.telvevex.supercanteen.common.http.AbstractJsonHttpRequest;

public class SaveSchoolRequest extends AbstractJsonHttpRequest<Void> {

	@Expose @SerializedName(value = "USER_ID")
	private String mUserId;
	/**
	 * A primitive long, so it holds 0 when setSchoolId is never called.
	 */
	@Expose @SerializedName(value = "SCHOOL_ID")
	private long mSchoolId;
	
	public void setUserId(String userId) {
		mUserId = userId;
	}
	
	public void setSchoolId(long schoolId) {
		mSchoolId = schoolId;
	}
	
	@Override
	protected String getRequestUri() {
		return "/student/updateSchool.action";
	}

}
