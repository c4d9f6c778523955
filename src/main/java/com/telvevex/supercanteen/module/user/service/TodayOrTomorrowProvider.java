/*
 * Supplies, as an int, whether booking is for today or tomorrow.
 */
package com.telvevex.supercanteen.module.user.service;

public interface TodayOrTomorrowProvider {
	/**
	 * 预定日期，今天或明天
	 */
	int todayOrTomorrow();
}
