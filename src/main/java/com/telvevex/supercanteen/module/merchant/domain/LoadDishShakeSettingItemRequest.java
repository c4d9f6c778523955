/*
 * Describes the request for one shake (摇一摇) item of a merchant, carrying school, merchant, canteen
 * and dish period under Gson keys and expecting a single ShakeSettingItem back. The URI is not
 * fixed: it is built from the merchant id inside setMerchantId, so that setter must run before the
 * URI is read. Until it does, getRequestUri returns null.
 */
package com.telvevex.supercanteen.module.merchant.domain;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.telvevex.supercanteen.common.http.AbstractJsonHttpRequest;
import com.telvevex.supercanteen.module.dish.domain.ShakeEntityType;
import com.telvevex.supercanteen.module.order.domain.DishPeriod;

import java.lang.reflect.Type;

public class LoadDishShakeSettingItemRequest extends
		AbstractJsonHttpRequest<ShakeSettingItem> {

	private static final String REQUEST_URI_PATTERN;
	static {
		REQUEST_URI_PATTERN = "/shake/dish/%d/getitem.action";
	}

	@Expose
	@SerializedName("SCHOOL_ID")
	private long mSchoolId;

	@Expose
	@SerializedName("MERCHANT_ID")
	private int mMerchantId;

	@Expose
	@SerializedName("CANTEEN_ID")
	private int mCanteenId;

	@Expose
	@SerializedName("DISH_PERIOD")
	private DishPeriod mPeriod;

	@SerializedName("ENTITY_TYPE")
	private ShakeEntityType entityType = ShakeEntityType.DISH;

	/**
	 * No Gson annotations; this is derived state, rebuilt each time the merchant id changes.
	 */
	private String mRequestUri;

	public LoadDishShakeSettingItemRequest() {
	}

	public void setSchoolId(long schoolId) {
		mSchoolId = schoolId;
	}

	public void setMerchantId(int merchantId) {
		mMerchantId = merchantId;
		// Keeps the URI in step with the id; for merchant 12 it becomes
		// "/shake/dish/12/getitem.action".
		mRequestUri = String.format(REQUEST_URI_PATTERN, mMerchantId);
	}

	public void setCanteenId(int canteenId) {
		mCanteenId = canteenId;
	}

	public void setPeriod(DishPeriod period) {
		mPeriod = period;
	}

	@Override
	protected Type singleResultType() {
		// A single object is expected rather than a list, so this overrides the single-result hook
		// instead of complexResultType.
		return ShakeSettingItem.class;
	}

	@Override
	protected String getRequestUri() {
		return mRequestUri;
	}

}
