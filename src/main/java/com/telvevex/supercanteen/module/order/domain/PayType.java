/*
 * Maps numeric payment codes to payment methods with display names, and unlike the other lookups
 * in this package, fromType never returns null.
 */
package com.telvevex.supercanteen.module.order.domain;

import java.util.HashMap;

public enum PayType {
	/**
	 * 0:银联支付
	 * 1:支付宝支付
	 * 
	 *
	 */
	UPOP(0, "银联支付"),
	
	ALIPAY(1, "支付宝支付"),
	
	WXPAY(2, "微信支付"),
	
	BALANCE_PAY(3, "余额支付"),
	
	UNDEFINED(-1, "未知");
	
	private final static HashMap<Integer, PayType> typeMapping;
	
	static{
		typeMapping = new HashMap<Integer, PayType>(4);
		
		for (PayType tradeType : values()){
			typeMapping.put(tradeType.type, tradeType);
		}
	}
	
	private int type;
	private String name;
	
	private PayType(int type, String name){
		this.type = type;
		this.name = name;
	}

	public int getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	/**
	 * Falls back to UNDEFINED for any unmapped code, so fromType(7) gives UNDEFINED, while
	 * fromType(-1) finds UNDEFINED directly in the map.
	 */
	public static PayType fromType(int type){
		PayType tradeType = typeMapping.get(type);
		
		if (tradeType == null) tradeType = UNDEFINED;
		
		return tradeType;
	}

}
