/*
 * Pays for a carry task from the user's balance. It adds TASK_ID to the USER_ID and PAY_PASSWORD
 * fields inherited from BalancePayRequest and targets the carry-task payment endpoint.
 */
package com.telvevex.supercanteen.module.order.domain;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BalancePay4CarrytaskRequest extends BalancePayRequest {

	@Expose
	@SerializedName("TASK_ID")
	private String mTaskId;

	public void setTaskId(String mTaskId) {
		this.mTaskId = mTaskId;
	}

	@Override
	protected String getRequestUri() {
		return "/balancepay/pay4Carrytask.action";
	}
}
