/*
 * Gson-mapped order line, generic over any ShoppingAble, holding the item, its count and its unit
 * price with plain accessors. getSummary turns the line into display text.
 */
package com.telvevex.supercanteen.module.order.domain;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One line of an order: the item, how many of it and its unit price.
 */
public class OrderDetail<T extends ShoppingAble> implements Serializable {

	private static final long serialVersionUID = 1L;

	@Expose
	@SerializedName("COMMODITY")
	private T mCommodity;

	@Expose
	@SerializedName("COUNT")
	private int mCount;

	@Expose
	@SerializedName("PRICE")
	private float mPrice;

	public T getCommodity() {
		return mCommodity;
	}

	public void setCommodity(T commodity) {
		this.mCommodity = commodity;
	}

	public int getCount() {
		return mCount;
	}

	public void setCount(int count) {
		this.mCount = count;
	}

	public float getPrice() {
		return mPrice;
	}

	public void setPrice(float price) {
		this.mPrice = price;
	}

	/**
	 * The item's name, or "" when the line has no item; Order.getSummary joins these.
	 */
	public String getSummary() {
		// A missing item and an item without a name both give "", so the result is never null.
		return mCommodity != null && mCommodity.getName() != null ? mCommodity.getName() : "";
	}
}
