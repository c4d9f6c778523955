/*
 * Enumerates education levels with numeric codes and labels, with a static map from code to
 * constant filled once when the class loads.
 */
package com.telvevex.supercanteen.module.user.domain;

import java.util.HashMap;

public enum Education {

	PRIMARY_SCHOOL(1, "小学"),
	JUNIOR_SCHOOL(2, "初中"),
	HIGH_SCHOOL(3, "高中"),
	COLLEGE(4, "大专"),
	BACHELOR(5, "本科"),
	MASTER(6, "硕士"),
	DOCTOR(7, "博士"),
	UNKNOWN(-1, "未知");
	
	private static final HashMap<Integer, Education> mappings;
	
	static {
		mappings = new HashMap<Integer, Education>(4);
		for (Education edu : Education.values())
			mappings.put(edu.type, edu);
	}
	
	private int type;
	private String name;
	
	Education(int type, String name) {
		this.type = type;
		this.name = name;
	}
	
	public int getType() {
		return type;
	}
	
	public String getName() {
		return name;
	}
	
	public static Education fromType(int type) {
		// Returns null for a code with no constant; -1 finds UNKNOWN rather than missing.
		return mappings.get(type);
	}
	
}
