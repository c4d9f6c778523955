/*
 * Requests one dish's comment list, sending the DISH_ID given to setDishId.
 */
package com.telvevex.supercanteen.module.dish.domain;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.telvevex.supercanteen.common.http.AbstractJsonHttpRequest;

import java.lang.reflect.Type;
import java.util.List;

public class LoadDishCommentListRequest extends AbstractJsonHttpRequest<DishComment> {
	@Expose
	@SerializedName("DISH_ID")
	private String mDishId;
	
	public void setDishId(String dishId) {
		mDishId = dishId;
	}
	
	@Override
	protected String getRequestUri() {
		return "/dish/commentList.action";
	}
	
	/**
	 * The TypeToken keeps the List<DishComment> type that erasure would otherwise lose, so the
	 * response is parsed as a list.
	 */
	private static Type TYPE = new TypeToken<List<DishComment>>(){}.getType();
	
	@Override
	protected Type complexResultType() {
		return TYPE;
	}
	
}
