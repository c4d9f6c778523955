/*
 * Maps the numeric carry task status codes 0 to 4 to enum constants, each with a display label.
 * fromStatus looks a code up in a SparseArray that the static block fills once.
 */
package com.telvevex.supercanteen.module.order.domain;

import android.util.SparseArray;

/**
 * 配送任务状态的枚举
 * 
 */
public enum CarryTaskStatus {
	UN_PAYED(0, "未支付"), WAIT_TO_DELIVER(1, "待发货"), DELIVERING(2, "发货中"), COMPLETE(3, "完成"), CANCELLED(4, "已取消");

	private static final SparseArray<CarryTaskStatus> mappings = new SparseArray<CarryTaskStatus>(4);

	private int status;

	private String name;

	private CarryTaskStatus(int status, String name) {
		this.status = status;
		this.name = name;
	}

	public int getStatus() {
		return status;
	}

	public String getName() {
		return name;
	}

	/**
	 * Returns null for any code outside 0 to 4.
	 */
	public static CarryTaskStatus fromStatus(int status) {
		return mappings.get(status);
	}

	static {
		// Runs after the constants and the mappings field exist, because both are declared
		// earlier. The capacity of 4 is only a starting size, and the array grows to hold all
		// five.
		for (CarryTaskStatus carrytaskStatus : CarryTaskStatus.values()) {
			mappings.put(carrytaskStatus.status, carrytaskStatus);
		}
	}

}
