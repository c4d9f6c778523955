/*
 * Lists the three meal periods with numeric types 1 to 3, display labels, and default start and
 * end times in HH:mm form. Each constant has its own body overriding the two abstract time
 * getters. fromType maps a type back to its constant through a SparseArray filled by the static
 * block after the constants exist.
 */
package com.telvevex.supercanteen.module.order.domain;

import android.util.SparseArray;

/**
 * 用餐时段，带默认的起止时间
 *  
 */
public enum DishPeriod {
	BREAKFIRST(1, "早餐") {
		@Override
		public String getDefaultStartTime() {
			return "07:00";
		}

		@Override
		public String getDefaultEndTime() {
			return "09:00";
		}
	},
	LUNCH(2, "午餐") {
		@Override
		public String getDefaultStartTime() {
			return "10:00";
		}

		@Override
		public String getDefaultEndTime() {
			return "13:00";
		}
	},
	SUPPER(3, "晚餐") {
		@Override
		public String getDefaultStartTime() {
			return "17:00";
		}

		@Override
		public String getDefaultEndTime() {
			return "19:00";
		}
	};

	private static final SparseArray<DishPeriod> mappings = new SparseArray<DishPeriod>(4);

	private int type;
	private String name;

	private DishPeriod(int type, String name) {
		this.type = type;
		this.name = name;
	}

	public abstract String getDefaultStartTime();

	public abstract String getDefaultEndTime();

	public int getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	static {
		for (DishPeriod stime : DishPeriod.values()) {
			mappings.put(stime.type, stime);
		}
	}

	/**
	 * Returns null for a type other than 1, 2 or 3, including 0.
	 */
	public static DishPeriod fromType(final int type) {
		return mappings.get(type);
	}
}
