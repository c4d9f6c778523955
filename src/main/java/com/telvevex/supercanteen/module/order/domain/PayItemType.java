package com.telvevex.supercanteen.module.order.domain;

/**
 * 支付项目类型：订单支付或捎带任务支付
 */
public enum PayItemType {
	ORDER,

	CARRY_TASK;
}
