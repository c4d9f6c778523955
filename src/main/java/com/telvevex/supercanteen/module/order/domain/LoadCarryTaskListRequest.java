/*
 * Shared base for carry task list queries: it sends USER_ID, SCHOOL_ID and GENDER and declares the
 * result as a List of CarryTask. Each subclass supplies only the endpoint.
 */
package com.telvevex.supercanteen.module.order.domain;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.telvevex.supercanteen.common.http.AbstractJsonHttpRequest;
import com.telvevex.supercanteen.module.user.domain.Gender;

import java.lang.reflect.Type;
import java.util.List;

public abstract class LoadCarryTaskListRequest extends AbstractJsonHttpRequest<CarryTask> {

	@Expose
	@SerializedName("USER_ID")
	private String mUserId;

	/**
	 * A long, so SCHOOL_ID is sent as 0 if setSchoolId is not called.
	 */
	@Expose
	@SerializedName("SCHOOL_ID")
	private long mSchoolId;

	@Expose
	@SerializedName("GENDER")
	private Gender mGender;

	public void setSchoolId(long schoolId) {
		mSchoolId = schoolId;
	}

	public void setUserId(String userId) {
		mUserId = userId;
	}

	public void setGender(Gender gender) {
		mGender = gender;
	}

	/**
	 * TypeToken captures the generic List<CarryTask> type, which a plain Class object cannot
	 * express, and it is built once and shared by all instances.
	 */
	private static Type TYPE = new TypeToken<List<CarryTask>>() {
	}.getType();

	@Override
	protected Type complexResultType() {
		return TYPE;
	}

}
