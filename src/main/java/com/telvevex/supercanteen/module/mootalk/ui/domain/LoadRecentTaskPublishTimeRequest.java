/*
 * Describes a JSON HTTP request to the carry-task endpoint that loads the newest task publish time
 * for one school. It sends the school id and reads the reply as a String.
 */
package com.telvevex.supercanteen.module.mootalk.ui.domain;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.telvevex.supercanteen.common.http.AbstractJsonHttpRequest;

import java.lang.reflect.Type;

public class LoadRecentTaskPublishTimeRequest extends AbstractJsonHttpRequest<String> {
	 
	@Expose @SerializedName("SCHOOL_ID")
	private long mSchoolId;

	public void setSchoolId(long schoolId) {
		this.mSchoolId = schoolId;
	}

	@Override
	protected String getRequestUri() {
		return "/carrytask/loadNewlyTaskPublishTime.action";
	}

	@Override
	protected Type primitiveResultType() {
		return String.class;
	}

}
