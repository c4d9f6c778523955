/*
 * Lists carry tasks that nobody has grabbed yet and lets the user grab one. Changes reach it in
 * three ways. Local broadcasts report a task grabbed by someone else or a newly published task.
 * The status listener reports a dropped task coming back. A handler registered under mPageType
 * turns grabCarryTask into a grab request. onCreate makes all three registrations and onDestroy
 * undoes them. A grab takes a lock and a progress dialog keyed on this fragment instance, and each
 * callback outcome releases both.
 */
package com.telvevex.supercanteen.module.order.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.telvevex.supercanteen.common.RefreshMode;
import com.telvevex.supercanteen.common.http.AbstractAsyncRequest;
import com.telvevex.supercanteen.common.http.HttpRequestCallbackAdapter;
import com.telvevex.supercanteen.common.utils.DialogUtil;
import com.telvevex.supercanteen.common.utils.SemaphoreUtil;
import com.telvevex.supercanteen.module.order.domain.CarryTask;
import com.telvevex.supercanteen.module.order.domain.CarryTaskStatus;
import com.telvevex.supercanteen.module.order.domain.GrabCarryTaskRequest;
import com.telvevex.supercanteen.module.order.domain.LoadCarryTaskListRequest;
import com.telvevex.supercanteen.module.order.domain.LoadNotGrabbedTaskListRequest;
import com.telvevex.supercanteen.module.order.service.OrderHandlerManager;
import com.telvevex.supercanteen.module.order.service.OrderStatusListenerManager;
import com.telvevex.supercanteen.module.user.domain.Gender;
import com.telvevex.supercanteen.module.user.domain.User;

public class NotGrabbedCarryTaskListUI extends CarryTaskListUI {
	
	/**
	 * Assigned in onCreate and used in onDestroy to unregister the receiver, so onDestroy depends
	 * on onCreate having run.
	 */
	private LocalBroadcastManager lbm;
	private final BroadcastReceiver mTaskGrabbedReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if(null != intent) {
				if("com.telvevex.android.intent.action.grabbed.task".equals(intent.getAction())) {
					String taskId = intent.getStringExtra("taskId");
					String user_id = intent.getStringExtra("grab_user_id");
					String orderId = intent.getStringExtra("orderId");
					String user_nickname = intent.getStringExtra("grab_user_nickname");
					Gender user_gender = Gender.fromType(intent.getIntExtra("grab_user_gender", Gender.UNKNOWN.getType()));
					
					// A task grabbed elsewhere is handled only if it is still in this list; an
					// unknown task id is ignored. The grabber is recorded as a User holding only
					// the id. The task is removed and page info recalculated before the grabbed
					// event is fired.
					CarryTask carryTask = mTaskListAdapter.findCarryTaskById(taskId);
					if(null != carryTask) {
						User user = new User();
						user.setUserId(user_id);
						carryTask.setGrabUser(user);
						mTaskListAdapter.removeTask(carryTask);
						adjustPageInfo();
						OrderStatusListenerManager.fireCarryTaskGrabbed(carryTask);
					}
				} else if("com.telvevex.android.intent.action.carrytask.new.publish".equals(intent.getAction())) {
					// A newly published task triggers a full list refresh instead of inserting the
					// task directly.
					mListView.performRefresh();
				}
			}
		}
	};
	
	private final OrderStatusListenerManager.OrderStatusListener mOrderStatusListener = new OrderStatusListenerManager.OrderStatusListenerAdapter() {
		
		public void carryTaskDropped(CarryTask carryTask) {
			// The dropped task is added back, and the base class is then told that both the
			// load-more and refresh loads are complete.
			mTaskListAdapter.addTask(carryTask);
			hideLoadingTip();
			loadCarryTaskListComplete(RefreshMode.MORE);
			loadCarryTaskListComplete(RefreshMode.REFRESH);
		};
	};
	
	private final OrderHandlerManager.OrderHandlerAdapter mCarryTaskHandler = new OrderHandlerManager.OrderHandlerAdapter() {
		
		@Override
		public void grabCarryTask(CarryTask task) {
			grabCarryTaskInner(task);
		}
	};
	
	/**
	 * Sends a grab request for one task. When tryLockForTag returns false for this fragment, the
	 * method does nothing.
	 */
	private void grabCarryTaskInner(final CarryTask task) {
		if(SemaphoreUtil.tryLockForTag(this)) {
			DialogUtil.showProgressDialogForTag(NotGrabbedCarryTaskListUI.this, getActivity(), "抢带", "正在抢带任务...");
			
			GrabCarryTaskRequest request = new GrabCarryTaskRequest();
			request.setTaskId(task.getTaskId());
			request.setUserId(getActiveUser().getUserId());
			
			@SuppressWarnings({ "rawtypes", "unchecked" })
			AbstractAsyncRequest<?, ?, String> requestHandle = new AbstractAsyncRequest(getActivity(), request);
			requestHandle.setHttpRequestCallback(new HttpRequestCallbackAdapter<String>() {
				@Override
				public void notifyPrimitiveResult(String resultFlag, String resultContent) {
					// On success, the active user is set as the grabber and the task leaves this
					// list. The grabbed event is fired, and the dialog and lock are cleared before
					// the toast.
					task.setGrabUser(getActiveUser());
					mTaskListAdapter.removeTask(task);
					adjustPageInfo();
					OrderStatusListenerManager.fireCarryTaskGrabbed(task);
					
					DialogUtil.dismissProgressDialogForTag(NotGrabbedCarryTaskListUI.this);
					SemaphoreUtil.releaseIfNecessaryForTag(NotGrabbedCarryTaskListUI.this);
					hideLoadingTip();
					
					if(isResumed() && isCurrentPage()) {
						Toast.makeText(getActivity(), resultFlag, Toast.LENGTH_SHORT).show();
					}
				}
				
				@Override
				public void notifyError(int errorCode, String errorDesc) {
					// Two kinds of error code remove the task: the CANCELLED, DELIVERING or
					// COMPLETE status codes, and any other code that CarryTaskStatus.fromStatus
					// maps to a status. A code that maps to no status, where fromStatus returns
					// null, leaves the task in the list.
					if(CarryTaskStatus.CANCELLED.getStatus() == errorCode || CarryTaskStatus.DELIVERING.getStatus() == errorCode
							|| CarryTaskStatus.COMPLETE.getStatus() == errorCode) {
						mTaskListAdapter.removeTask(task);
						adjustPageInfo();
					} else if(null != CarryTaskStatus.fromStatus(errorCode)) {
						mTaskListAdapter.removeTask(task);
						adjustPageInfo();
					}
					
					DialogUtil.dismissProgressDialogForTag(NotGrabbedCarryTaskListUI.this);
					SemaphoreUtil.releaseIfNecessaryForTag(NotGrabbedCarryTaskListUI.this);
					hideLoadingTip();
					
					if(isResumed() && isCurrentPage()) {
						Toast.makeText(getActivity(), errorDesc, Toast.LENGTH_SHORT).show();
					}
				}
				
				@Override
				public void notifyTimeout() {
					// A timeout changes nothing in the list; it only shows the toast and runs the
					// cleanup.
					if(isResumed() && isCurrentPage()) {
						Toast.makeText(getActivity(), "抢带任务超时", Toast.LENGTH_SHORT).show();
					}
					DialogUtil.dismissProgressDialogForTag(NotGrabbedCarryTaskListUI.this);
					SemaphoreUtil.releaseIfNecessaryForTag(NotGrabbedCarryTaskListUI.this);
					hideLoadingTip();
				}
			});
			request.setRequestHandle(requestHandle);
			
			requestHandle.setParseType(AbstractAsyncRequest.ParseType.PRIMITIVE);
			request.sendRequest();
		}
	}
	
	protected LoadCarryTaskListRequest prepareRequest() {
		return new LoadNotGrabbedTaskListRequest();
	}

	/**
	 * Text the base class shows when the list is empty.
	 */
	protected String nodataTip(){
		return "捎带被抢光啦";
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		lbm = LocalBroadcastManager.getInstance(getActivity());
		OrderStatusListenerManager.addOrderStatusListener(mOrderStatusListener);
		// Keyed by mPageType from the base class. onDestroy must remove it with the same key.
		OrderHandlerManager.addOrderHandlerForCarryTask(mPageType, mCarryTaskHandler);
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.telvevex.android.intent.action.grabbed.task");
		filter.addAction("com.telvevex.android.intent.action.carrytask.new.publish");
		lbm.registerReceiver(mTaskGrabbedReceiver, filter);
	}
	
	@Override
	public void onDestroy() {
		// Mirrors the three registrations made in onCreate before handing off to the base class's
		// onDestroy.
		OrderHandlerManager.removeOrderHandlerForCarryTask(mPageType, mCarryTaskHandler);
		OrderStatusListenerManager.removeOrderStatusListener(mOrderStatusListener);
		lbm.unregisterReceiver(mTaskGrabbedReceiver);
		super.onDestroy();
	}

}
