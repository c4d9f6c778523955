/*
 * Gives callers the current dish period through one method, with null meaning none is set.
 */
package com.telvevex.supercanteen.module.user.service;

import com.telvevex.supercanteen.module.order.domain.DishPeriod;

public interface DishPeriodProvider {
	/**
	 * get current dish period
	 * @return current dish period or null
	 */
	public DishPeriod currentDishPeriod();
}
