/*
 * Request that filters merchants by name pattern, school, canteen, dish period and a day flag,
 * each set through its own setter before sending. It declares Merchant as the type of a single
 * result and List<Merchant> as the type of a list result, so a reply can be read in either shape.
 * Setters not called leave their fields at Java defaults: null for the pattern and period, 0 for
 * the ids and the day flag.
 */
package com.telvevex.supercanteen.module.user.domain;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.telvevex.supercanteen.common.http.AbstractJsonHttpRequest;
import com.telvevex.supercanteen.module.merchant.domain.Merchant;
import com.telvevex.supercanteen.module.order.domain.DishPeriod;

import java.lang.reflect.Type;
import java.util.List;

public class LoadMerchantListRequest extends AbstractJsonHttpRequest<Merchant> {

	@Expose @SerializedName(value = "NAME_PATTERN")
	private String mNamePattern;
	@Expose @SerializedName(value = "SCHOOL_ID")
	private long mSchoolId;
	@Expose @SerializedName(value = "CANTEEN_ID")
	private long mCanteenId;
	@Expose @SerializedName(value = "DISH_PERIOD")
	private DishPeriod mDishPeriod;
	@Expose @SerializedName(value = "TODAY_OR_TOMORROW")
	private int mTodayOrTomorrow;
	
	/**
	 * Built through an anonymous TypeToken subclass because erasure would strip the Merchant
	 * element type from List.class; created once and shared by every instance.
	 */
	private static Type TYPE = new TypeToken<List<Merchant>>() {}.getType();
	
	public void setNamePattern(String pattern) {
		mNamePattern = pattern;
	}
	
	public void setSchoolId(long schoolId) {
		mSchoolId = schoolId;
	}
	
	public void setCanteenId(long canteenId) {
		mCanteenId = canteenId;
	}
	
	public void setDishPeriod(DishPeriod period) {
		mDishPeriod = period;
	}
	
	public void setTodayOrTomorrow(int todayOrTomorrow) {
		mTodayOrTomorrow = todayOrTomorrow;
	}

	@Override
	protected String getRequestUri() {
		return "/merchant/appLoadMerchants.action";
	}

	@Override
	protected Type singleResultType() {
		return Merchant.class;
	}

	@Override
	protected Type complexResultType() {
		return TYPE;
	}

	
}
