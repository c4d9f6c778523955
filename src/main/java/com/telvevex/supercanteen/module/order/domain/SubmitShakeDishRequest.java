/*
 * Sends the same dish-order body and reads the same response type, but at the shake-order
 * endpoint.
 */
package com.telvevex.supercanteen.module.order.domain;

public class SubmitShakeDishRequest extends SubmitDishOrderRequest {

	@Override
	protected String getRequestUri() {
		return "/order/user/addDishShakeOrder.action";
	}
}
