/*
 * Maps refund status codes 0 to 2 to constants with display names, using an Android SparseArray
 * filled when the class loads.
 */
package com.telvevex.supercanteen.module.order.domain;

import android.util.SparseArray;

public enum RefundStatus {
	PROCESSING(0, "正在处理"), 
	APPROVED(1, "退款成功"),
	REJECTED(2, "商家拒绝");
	
	private final static SparseArray<RefundStatus> statusMapping = new SparseArray<RefundStatus>(4);
	
	static {
		for (RefundStatus statusEnum : RefundStatus.values()){
			statusMapping.put(statusEnum.status, statusEnum);
		}
	}

	private int status;
	private String name;
	
	private RefundStatus(int status, String name){
		this.status = status;
		this.name = name;
	}
	
	public int getStatus(){
		return status;
	}
	
	public String getName(){
		return name;
	}
	
	/**
	 * Returns null for any code without a constant, since SparseArray.get yields null for missing
	 * keys.
	 */
	public static RefundStatus fromStatus(int status){
		return statusMapping.get(status);
	}
	
}
