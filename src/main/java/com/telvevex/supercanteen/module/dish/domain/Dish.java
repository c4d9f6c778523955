/*
 * Wraps an optional nested Commodity read from the COMMODITY key. Price, name, id, image, rating
 * and merchant data come from that nested commodity when it is present, and from the inherited
 * Commodity fields otherwise. Meal-slot flags, remaining stock and monthly volume come from the
 * dish's own fields. Equality uses the resolved id plus the resolved name, so a wrapped dish and a
 * flat dish with the same values compare equal.
 */
package com.telvevex.supercanteen.module.dish.domain;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.telvevex.supercanteen.module.commodity.domain.Commodity;

public class Dish extends Commodity {
	/**
	 * When set, this nested commodity takes precedence over the inherited fields in every
	 * delegating getter below.
	 */
	@Expose
	@SerializedName("COMMODITY")
	private Commodity mCommodity;
	@SerializedName("BREAKFIRST")
	private boolean mBreakfirst;
	@SerializedName("LUNCH")
	private boolean mLunch;
	@SerializedName("SUPPER")
	private boolean mSupper;
	@SerializedName("REMAINING")
	private int mRemaining;
	@SerializedName("SALE_VOLUMN")
	private int mSaleVolumn;
	@SerializedName("MONTHLY_SALES_VOLUMN")
	private int mMonthlySalesVolumn;

	public boolean isBreakfirst() {
		return mBreakfirst;
	}
	
	public boolean isLunch() {
		return mLunch;
	}
	
	public boolean isSupper() {
		return mSupper;
	}
	
	public int getRemaining() {
		return mRemaining;
	}
	
	public int getSaleVolumn() {
		// Resolved from the commodity's sales volume, using the nested one if present and the
		// inherited one otherwise.
		return mCommodity != null ? mCommodity.getSalesVolume() : super.getSalesVolume();
	}
	
	@Override
	public float getPrice() {
		return mCommodity != null ? mCommodity.getPrice() : super.getPrice();
	}
	
	@Override
	public float getOriginalPrice() {
		return mCommodity != null ? mCommodity.getOriginalPrice() : super.getOriginalPrice();
	}
	
	public int getMonthlySalesVolumn() {
		return mMonthlySalesVolumn;
	}
	
	public String getDishId() {
		return mCommodity != null ? mCommodity.getCommodityId() : getCommodityId();
	}
	
	public String getDishName() {
		return mCommodity != null ? mCommodity.getName() : super.getName();
	}
	
	@Override
	public String getMerchantName() {
		return mCommodity != null ? mCommodity.getMerchantName() : super.getMerchantName();
	}
	
	@Override
	public String getImage() {
		return mCommodity != null ? mCommodity.getImage() : super.getImage();
	}
	
	@Override
	public String getThumbnail() {
		return mCommodity != null ? mCommodity.getThumbnail() : super.getThumbnail();
	}
	
	@Override
	public Commodity getCommodity() {
		// Returns the nested commodity, or this dish itself when none was parsed, so callers
		// always receive a non-null Commodity.
		return mCommodity != null ? mCommodity : this;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof Dish) {
			Dish dish = (Dish) o;
			// Both resolved ids and names must be non-null, because equals is called on them here
			// and hashCode is called on them below.
			return getDishId().equals(dish.getDishId())
					&& getDishName().equals(dish.getDishName());
		}
		return false;
	}

	@Override
	public int hashCode() {
		int result = getDishId().hashCode();
		// Example: id "1" (hash 49) and name "A" (hash 65) give 37*49+65 = 1878.
		result = 37 * result + getDishName().hashCode();
		return result;
	}

	@Override
	public String toString() {
		return "Dish [mCommodity=" + mCommodity + ", mBreakfirst="
				+ mBreakfirst + ", mLunch=" + mLunch + ", mSupper=" + mSupper
				+ ", mRemaining=" + mRemaining + ", mSaleVolumn=" + mSaleVolumn
				+ ", mMonthlySalesVolumn=" + mMonthlySalesVolumn + "]";
	}

	@Override
	public String getName() {
		// Maps a null resolved name to an empty string for display.
		return getDishName() != null ? getDishName() : "";
	}

	@Override
	public float getLevel() {
		return mCommodity != null ? mCommodity.getLevel() : super.getLevel();
	}

	@Override
	public String getCommodityId() {
		return mCommodity != null ? mCommodity.getCommodityId() : super.getCommodityId();
	}
}
