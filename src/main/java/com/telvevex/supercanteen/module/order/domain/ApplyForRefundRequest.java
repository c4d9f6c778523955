/*
 * Builds a refund application request: the caller sets a Refund, which Gson writes under the
 * REFUND key. The endpoint's reply is read back as a single Refund, which the base class takes
 * from singleResultType.
 */
package com.telvevex.supercanteen.module.order.domain;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.telvevex.supercanteen.common.http.AbstractJsonHttpRequest;

import java.lang.reflect.Type;

public class ApplyForRefundRequest extends AbstractJsonHttpRequest<Refund> {

	@Expose
	@SerializedName("REFUND")
	private Refund mRefund;

	public void setRefund(Refund refund) {
		mRefund = refund;
	}

	@Override
	protected String getRequestUri() {
		return "/order/user/applyRefund.action";
	}

	@Override
	protected Type singleResultType() {
		return Refund.class;
	}

}
