/*
 * Maps each account kind to a numeric code and a label; a static code-to-constant map, built once
 * when the class loads, backs both the lookup by code and the label lookup.
 */
package com.telvevex.supercanteen.module.user.domain;

import java.util.HashMap;

public enum AccountType {

	SCHOOL(1, "学校账号"),
	CANTEEN(2, "食堂账号"),
	MERCHANT(3, "商户账号"),
	STUDENT(4, "学生账号"),
	MAINTENANCE(5, "运维账号"),
	SYSTEM(6, "系统");
	
	private static final HashMap<Integer, AccountType> mappings;
	
	static {
		mappings = new HashMap<Integer, AccountType>();
		// Runs after every constant is built, so values() is complete; codes must stay distinct or
		// a later constant replaces an earlier one in the map.
		for (AccountType type : values())
			mappings.put(type.type, type);
	}
	
	AccountType(int type, String desc) {
		this.type = type;
		this.desc = desc;
	}
	
	public int getType() {
		return type;
	}
	
	private int type;
	private String desc;
	
	public static AccountType fromType(int type) {
		return mappings.get(type);
	}
	
	public static String getTypeName(int type) {
		AccountType typeEnum = fromType(type);
		// An unknown code such as 9 gets the fixed fallback label rather than null.
		return typeEnum != null ? typeEnum.desc : "类型无效";
	}
	
}
