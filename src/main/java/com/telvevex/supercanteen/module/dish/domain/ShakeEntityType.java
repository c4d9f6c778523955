/*
 * Lists the entity kinds a shake can yield, each pairing a numeric code from 1 to 3 with a display
 * remark.
 */
package com.telvevex.supercanteen.module.dish.domain;

public enum ShakeEntityType {
	
	DISH(1, "菜品"),
	PERSON(2, "人"),
	ACTIVITY(3, "活动");
	
	private int entityType;
	private String remark;
	
	ShakeEntityType(int entityType, String remark) {
		this.entityType = entityType;
		this.remark = remark;
	}

	public int getEntityType() {
		return entityType;
	}

	public String getRemark() {
		return remark;
	}
	
}
