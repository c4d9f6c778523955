/*
 * Sends the inherited carry task list query to the endpoint for tasks already grabbed.
 */
package com.telvevex.supercanteen.module.order.domain;

/**
 * 获取已抢配送任务列表的请求类
 * 
 */
public class LoadGrabbedTaskListRequest extends LoadCarryTaskListRequest {

	@Override
	protected String getRequestUri() {
		return "/carrytask/loadGrabbedTasks.action";
	}
}
