/*
 * Maps the order type codes, 1 for PURCHASE and 2 for CARRY, to constants through a map filled at
 * class load; an unknown code gives null from fromType and a fallback label from getTypeName.
 */
package com.telvevex.supercanteen.module.order.domain;

import java.util.HashMap;

public enum OrderType {
PURCHASE(1, "自提"),
	
	CARRY(2, "捎带");
	
	private final static HashMap<Integer, OrderType> mappings;
	
	static{
		 mappings = new HashMap<Integer, OrderType>(4);
		 
		 for (OrderType type : values()){
		 	mappings.put(type.type, type);
		 }
	}
	
	private int type;
	private String name;
	
	private OrderType(int type, String name){
		this.type = type;
		this.name = name;
	}

	public int getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public static OrderType fromType(int type){
		return mappings.get(type);
	}
	
	public static String getTypeName(int type){
		OrderType s = fromType(type);
		
		return s != null ? s.name : "类型无效";
	}

}
