/*
 * Maps the stone acquisition codes 1 to 4 to constants with display names through a map filled at
 * class load; fromType returns null for any other code.
 */
package com.telvevex.supercanteen.module.order.domain;

import java.util.HashMap;

public enum StoneAcquireType {
	
	REGISTER(1, "注册获取"),
	SYSTEM_DONATE(2, "系统发放"),
	RUN_ERRANDS(3, "跑腿获取"),
	CANCEL_CARRYTASK(4, "取消捎带退还");
	
	private final static HashMap<Integer, StoneAcquireType> mappings = new HashMap<Integer, StoneAcquireType>();
	
	static{
		for(StoneAcquireType typeEnum : StoneAcquireType.values()){
			mappings.put(typeEnum.type, typeEnum);
		}
	}
	
	private int type;
	private String name;
	
	private StoneAcquireType(int type,String name){
		this.type = type;
		this.name = name;
	}

	public int getType() {
		return type;
	}

	public String getName() {
		return name;
	}
	
	public static StoneAcquireType fromType(int type){
		return mappings.get(type);
	}
	
}
