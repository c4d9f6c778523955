/*
 * Enumerates relationship statuses with numeric codes and labels, indexed by code in a static map
 * built when the class loads.
 */
package com.telvevex.supercanteen.module.user.domain;

import java.util.HashMap;

public enum EmotionStatus {

	UNKNOWN(-1, "保密"),
	SINGLE(0, "单身"),
	INLOVE(1, "恋爱");
	
	private static final HashMap<Integer, EmotionStatus> mappings;
	
	static {
		mappings = new HashMap<Integer, EmotionStatus>();
		for (EmotionStatus status : values())
			mappings.put(status.status, status);
	}
	
	EmotionStatus(int status, String name) {
		this.status = status;
		this.name = name;
	}
	
	private int status;
	private String name;
	
	public int getStatus() {
		return status;
	}
	
	public String getName() {
		return name;
	}
	
	public static EmotionStatus fromStatus(int status) {
		// Any code other than -1, 0 or 1 gives null, not UNKNOWN.
		return mappings.get(status);
	}
	
}
