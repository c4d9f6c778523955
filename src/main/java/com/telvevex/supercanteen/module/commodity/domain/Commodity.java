/*
 * Holds commodity details read from JSON through Gson's uppercase field names and exposes them
 * through getters. As a ShoppingAble it can go into a cart directly: its shopping id is the
 * commodity id, and it returns itself as its commodity.
 */
package com.telvevex.supercanteen.module.commodity.domain;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.telvevex.supercanteen.module.order.domain.ShoppingAble;

import java.io.Serializable;

/**
 * 商品基本信息。可直接放入购物车，购物ID即商品ID。
 */
public class Commodity implements Serializable, ShoppingAble {

	private static final long serialVersionUID = 1L;

	@Expose
	@SerializedName("COMMODITY_ID")
	private String mCommodityId;

	@SerializedName("NAME")
	private String mName;

	/**
	 * Prices are floats, and neither mPrice nor mOriginalPrice is derived from the other here.
	 */
	@SerializedName("PRICE")
	private float mPrice;

	@SerializedName("ORIGINAL_PRICE")
	private float mOriginalPrice;

	@SerializedName("SALES_VOLUME")
	private int mSalesVolume;

	@SerializedName("LEVEL")
	private float mLevel;

	@SerializedName("COMMENT_COUNT")
	private int mCommentCount;

	@SerializedName("MERCHANT_ID")
	private int mMerchantId;

	@SerializedName("MERCHANT_NAME")
	private String mMerchantName;

	@SerializedName("COMMODITY_TYPE")
	private CommodityType mCommodityType;

	@SerializedName("IMAGE")
	private String mImage;

	@SerializedName("THUMBNAIL")
	private String mThumbnail;

	public String getCommodityId() {
		return mCommodityId;
	}

	@Override
	public String getName() {
		return mName;
	}

	@Override
	public float getPrice() {
		return mPrice;
	}

	public float getOriginalPrice() {
		return mOriginalPrice;
	}

	public int getSalesVolume() {
		return mSalesVolume;
	}

	@Override
	public float getLevel() {
		return mLevel;
	}

	public int getCommentCount() {
		return mCommentCount;
	}

	public int getMerchantId() {
		return mMerchantId;
	}

	@Override
	public String getMerchantName() {
		return mMerchantName;
	}

	public String getImage() {
		return mImage;
	}

	@Override
	public String getThumbnail() {
		return mThumbnail;
	}

	/**
	 * 购物ID即商品ID
	 */
	@Override
	public String getShoppingId() {
		// Going through getCommodityId keeps the two ids identical, so any code keyed on the
		// shopping id sees the commodity id.
		return getCommodityId();
	}

	/**
	 * The commodity is its own commodity; Dish overrides this with its nested one.
	 */
	@Override
	public Commodity getCommodity() {
		return this;
	}
}
