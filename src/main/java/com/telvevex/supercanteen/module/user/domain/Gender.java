/*
 * Enumerates genders with numeric codes and labels, plus a lookup by code that never yields null.
 */
package com.telvevex.supercanteen.module.user.domain;

import java.util.HashMap;

public enum Gender {
	
	MALE(1, "男"),
	FEMALE(2, "女"),
	UNKNOWN(-1, "保密");
	
	private static final HashMap<Integer, Gender> mappings;
	
	static {
		mappings = new HashMap<Integer, Gender>(4);
		for (Gender g : Gender.values())
			mappings.put(g.type, g);
	}
	
	private int type;
	private String name;
	
	Gender(int type, String name) {
		this.type = type;
		this.name = name;
	}
	
	public int getType() {
		return type;
	}
	
	public String getName() {
		return name;
	}
	
	public static Gender fromType(int type) {
		Gender gender = mappings.get(type);
		// An unmatched code such as 0 or 3 falls back to UNKNOWN, whose code is -1.
		return (gender == null) ? UNKNOWN : gender;
	}
}
