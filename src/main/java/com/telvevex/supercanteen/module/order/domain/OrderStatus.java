/*
 * Maps the server's order status codes 1 to 6 to constants with display names, looked up through a
 * map filled when the enum class loads.
 */
package com.telvevex.supercanteen.module.order.domain;

import java.util.HashMap;

public enum OrderStatus {
	
	UNPAIED(1, "待支付"),
	PAIED(2, "已支付"),
	REFUND_PENDING(3, "退款中"),
	COMPLETE(4, "已完成"),
	CANCELLED(5, "已取消"),
	DELETED(6, "已删除");
	
	private final static HashMap<Integer, OrderStatus> mappings;
	
	static{
		 // Enum constants are built before this static block runs, so values() already holds all
		 // six here.
		 mappings = new HashMap<Integer, OrderStatus>(8);
		 
		 for (OrderStatus status : values()){
		 	mappings.put(status.status, status);
		 }
	}
	
	private int status;
	private String name;
	
	private OrderStatus(int status, String name){
		this.status = status;
		this.name = name;
	}
	
	public int getStatus() {
		return status;
	}

	/**
	 * Changes the shared constant for every caller; the lookup map still keys it by the code it
	 * had at class load.
	 */
	public void setStatus(int status) {
		this.status = status;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Returns null for a code outside 1 to 6; getStatusName turns that case into a fixed fallback
	 * label.
	 */
	public static OrderStatus fromStatus(int status){
		return mappings.get(status);
	}
	
	public static String getStatusName(int status){
		OrderStatus s = fromStatus(status);
		
		return s != null ? s.name : "状态无效";
	}

}
