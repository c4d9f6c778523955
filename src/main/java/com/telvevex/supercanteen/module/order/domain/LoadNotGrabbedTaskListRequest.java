/*
 * Sends the inherited carry task list query to the endpoint for tasks nobody has grabbed yet.
 */
package com.telvevex.supercanteen.module.order.domain;

/*获取未抢配送任务列表的请求类
 * 
 */
public class LoadNotGrabbedTaskListRequest extends LoadCarryTaskListRequest {

	@Override
	protected String getRequestUri() {
		return "/carrytask/loadNotGrabbedTasks.action";
	}
}
