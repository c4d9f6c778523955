/*
 * Gives callers the current canteen through one method, with null meaning none is available.
 */
package com.telvevex.supercanteen.module.user.service;

import com.telvevex.supercanteen.module.canteen.domain.Canteen;

public interface CanteenProvider {
	/**
	 * get current canteen information
	 * @return current canteen information or null
	 */
	public Canteen currentCanteen();
}
