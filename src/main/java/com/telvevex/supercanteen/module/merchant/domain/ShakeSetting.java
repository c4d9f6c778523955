/*
 * Holds a merchant's shake (摇一摇) setting as Gson reads it: the merchant id, the shake id and its
 * list of items. Unlike the item and merchant classes, this class does not implement Serializable.
 */
package com.telvevex.supercanteen.module.merchant.domain;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Summary: 摇一摇设置
 */

public class ShakeSetting {
	
	// 商户号
	@SerializedName("MERCHANT_ID")
	private int merchantId;

	// 摇一摇编号
	@SerializedName("SHAKE_ID")
	private String shakeId;
	
	// 摇一摇设置项
	@SerializedName("SHAKESETTINGITEM")
	private List<ShakeSettingItem> shakeSettingItemList = new ArrayList<ShakeSettingItem>();

	public String getShakeId() {
		return shakeId;
	}

	public void setShakeId(String shakeId) {
		this.shakeId = shakeId;
	}

	public int getMerchantId() {
		return merchantId;
	}

	public void setMerchantId(int merchantId) {
		this.merchantId = merchantId;
	}

	public List<ShakeSettingItem> getShakeSettingItemList() {
		// Returns the live list, so changes made by callers change this setting.
		return shakeSettingItemList;
	}

	public void setShakeSettingItemList(
			List<ShakeSettingItem> shakeSettingItemList) {
		this.shakeSettingItemList = shakeSettingItemList;
	}

}
