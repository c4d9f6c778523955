/*
 * Sends a carry task under the CARRY_TASK key to the publish endpoint and describes the reply as a
 * single CarryTask object; the task is set with setCarryTask before sending.
 */
package com.telvevex.supercanteen.module.order.domain;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.telvevex.supercanteen.common.http.AbstractJsonHttpRequest;

import java.lang.reflect.Type;

public class PublishCarryTaskRequest extends
		AbstractJsonHttpRequest<CarryTask> {
	
	@Expose
	@SerializedName("CARRY_TASK")
	private CarryTask mTask;

	public void setCarryTask(CarryTask task){
		mTask = task;
	}
	
	@Override
	protected String getRequestUri() {
		return "/order/user/publishCarryTask.action";
	}

	@Override
	protected Type singleResultType() {
		return CarryTask.class;
	}

}
