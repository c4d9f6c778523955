/*
 * Serializable, Gson-mapped opening-hours entry that ties a merchant id and a DishPeriod to start
 * and end times kept as strings. Only the period can be read back here. The other fields are set
 * through setters, and the times are never parsed or compared in this class.
 */
package com.telvevex.supercanteen.module.merchant.domain;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.telvevex.supercanteen.module.order.domain.DishPeriod;

import java.io.Serializable;

/**
 * Summary:商家某一用餐时段的营业时间
 */
public class BussinessTimeSetting implements Serializable {

	private static final long serialVersionUID = 1L;

	// 商家ID
	@Expose
	@SerializedName("MERCHANT_ID")
	private int merchantId;

	// 用餐时段
	@Expose
	@SerializedName("PERIOD")
	private DishPeriod period;

	// 开始营业时间 HH:mm
	@Expose
	@SerializedName("START_TIME")
	private String startTime;

	// 结束营业时间 HH:mm
	@Expose
	@SerializedName("END_TIME")
	private String endTime;

	public DishPeriod getPeriod() {
		return period;
	}

	public void setPeriod(DishPeriod period) {
		this.period = period;
	}

	public void setMerchantId(int merchantId) {
		this.merchantId = merchantId;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}
}
