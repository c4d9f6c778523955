/*
 * Request for the canteen list of one school, sent to /canteen/app/list.action with SCHOOL_ID set
 * via setSchoolId. complexResultType supplies the generic List<Canteen> type.
 */
package com.telvevex.supercanteen.module.canteen.domain;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.telvevex.supercanteen.common.http.AbstractJsonHttpRequest;

import java.lang.reflect.Type;
import java.util.List;

public class LoadCanteenListRequest extends AbstractJsonHttpRequest<Canteen> {

	@Expose
	@SerializedName("SCHOOL_ID")
	private long mSchoolId;
	
	public void setSchoolId(long schoolId) {
		mSchoolId = schoolId;
	}
	
	@Override
	protected String getRequestUri() {
		return "/canteen/app/list.action";
	}

	@Override
	protected Type complexResultType() {
		return TYPE;
	}
	
	/**
	 * The anonymous TypeToken subclass keeps the List<Canteen> type argument, which erasure would
	 * otherwise drop.
	 */
	private static Type TYPE = new TypeToken<List<Canteen>>(){}.getType();

}
