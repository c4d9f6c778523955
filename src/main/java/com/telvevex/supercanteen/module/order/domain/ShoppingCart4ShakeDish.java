/*
 * Cart subclass with no behavior of its own; it only gives the type its own serialization id and
 * passes the context up.
 */
package com.telvevex.supercanteen.module.order.domain;

import android.content.Context;

public class ShoppingCart4ShakeDish<T extends ShoppingAble> extends
		ShoppingCart<T> {
	
	private static final long serialVersionUID = 1L;

	public ShoppingCart4ShakeDish(Context context) {
		super(context);
	}

	
}
