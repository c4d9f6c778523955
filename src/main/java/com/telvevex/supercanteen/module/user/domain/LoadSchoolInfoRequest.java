/*
 * Request that asks the school-info path for one SchoolInfo object. The user id is fixed at
 * construction.
 */
package com.telvevex.supercanteen.module.user.domain;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.telvevex.supercanteen.common.http.AbstractJsonHttpRequest;
import com.telvevex.supercanteen.module.school.domain.SchoolInfo;

import java.lang.reflect.Type;

public class LoadSchoolInfoRequest extends AbstractJsonHttpRequest<SchoolInfo> {

	public LoadSchoolInfoRequest(String userId) {
		mUserId = userId;
	}
	
	@Expose @SerializedName(value = "USER_ID")
	private String mUserId;
	
	@Override
	protected String getRequestUri() {
		return "/student/getUserSchoolInfo.action";
	}

	@Override
	protected Type singleResultType() {
		return SchoolInfo.class;
	}

	@Override
	protected Type complexResultType() {
		// Null here declares no list result type; only the single SchoolInfo form is given.
		return null;
	}

}
