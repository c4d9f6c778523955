/*
 * Identifies a commodity's type by TYPE_ID alone. DISH_TYPE is one shared instance for dishes, and
 * the empty constructor lets an instance exist with a null id.
 */
package com.telvevex.supercanteen.module.commodity.domain;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 商品类型，以类型ID区分（如菜品、充值套餐）
 */
public class CommodityType implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * 菜品类型
	 */
	public static final CommodityType DISH_TYPE = new CommodityType("dish_type_id");

	@Expose
	@SerializedName("TYPE_ID")
	private String mTypeId;

	public CommodityType() {
	}

	public CommodityType(String typeId) {
		mTypeId = typeId;
	}
}
