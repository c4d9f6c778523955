/*
 * Sends an order id with a list of dish comments under the keys ORDER_ID and DISH_COMMENT_LIST,
 * and takes the reply as a plain string.
 */
package com.telvevex.supercanteen.module.order.domain;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.telvevex.supercanteen.common.http.AbstractJsonHttpRequest;
import com.telvevex.supercanteen.module.dish.domain.DishComment;

import java.lang.reflect.Type;
import java.util.List;

public class UploadMarkAndEvaluteRequest extends
		AbstractJsonHttpRequest<String> {

	@Expose
	@SerializedName("ORDER_ID")
	private String mOrderId;
	@Expose
	@SerializedName("DISH_COMMENT_LIST")
	private List<DishComment> mDishCommentList;

	public void setOrderId(String mOrderId) {
		this.mOrderId = mOrderId;
	}

	public void setDishCommentList(List<DishComment> mDishCommentList) {
		this.mDishCommentList = mDishCommentList;
	}

	@Override
	protected String getRequestUri() {
		return "/dish/uploadCommentList.action";
	}

	/**
	 * Overrides primitiveResultType rather than singleResultType, so the result type is declared
	 * as String, matching the class's String type argument.
	 */
	@Override
	protected Type primitiveResultType() {
		return String.class;
	}
}
