/*
 * Lists the tabs of the order list, each pairing a pager index from 0 to 3 with its display label.
 */
package com.telvevex.supercanteen.module.order.domain;

public enum OrderListPagerType {
	
	NOT_COLLARED(0,"未领餐"),
	PENDING_PAY(1,"代付款"),
	ALREADY_COLLARED(2,"已领餐"),
	REFUND(3, "退款");
	
	private int mPagerType;
	private String mPagerName;
	
	private OrderListPagerType(int type,String name) {
		mPagerType = type;
		mPagerName = name;
	}
	
	public int getPagerType(){
		return mPagerType;
	}
	
	public String getPagerName(){
		return mPagerName;
	}

}
