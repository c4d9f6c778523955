/*
 * Contract that the cart and order code rely on: items are keyed by getShoppingId, priced by
 * getPrice, and turned into a Commodity when an order is built.
 */
package com.telvevex.supercanteen.module.order.domain;

import com.telvevex.supercanteen.module.commodity.domain.Commodity;

public interface ShoppingAble {

	public abstract String getShoppingId();
	public abstract String getName();
	public abstract String getThumbnail();
	public abstract float getPrice();
	public abstract float getLevel();
	public abstract String getMerchantName();
	public abstract Commodity getCommodity();
}
