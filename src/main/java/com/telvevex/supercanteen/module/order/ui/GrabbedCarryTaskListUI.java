package com.telvevex.supercanteen.module.order.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Toast;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.common.RefreshMode;
import com.telvevex.supercanteen.common.http.AbstractAsyncRequest;
import com.telvevex.supercanteen.common.http.HttpRequestCallbackAdapter;
import com.telvevex.supercanteen.common.utils.DialogUtil;
import com.telvevex.supercanteen.common.utils.SemaphoreUtil;
import com.telvevex.supercanteen.common.utils.UiUtil;
import com.telvevex.supercanteen.module.order.domain.CarryTask;
import com.telvevex.supercanteen.module.order.domain.GiveupGrabbedTaskRequest;
import com.telvevex.supercanteen.module.order.domain.LoadCarryTaskListRequest;
import com.telvevex.supercanteen.module.order.domain.LoadGrabbedTaskListRequest;
import com.telvevex.supercanteen.module.order.service.OrderHandlerManager;
import com.telvevex.supercanteen.module.order.service.OrderStatusListenerManager;
import com.telvevex.supercanteen.module.user.domain.User;

/**
 * Carry-task list page for tasks the user has grabbed, loaded through LoadGrabbedTaskListRequest.
 * Three sources keep the list current: a local broadcast for dropped tasks, an order status
 * listener for newly grabbed tasks, and an order handler, registered under mPageType, for the
 * give-up and collar-meal actions. All three are registered in onCreate and removed in onDestroy.
 * Giving up a task sends a request guarded by a per-fragment semaphore and progress dialog; the
 * success, error and timeout callbacks each release both.
 */
public class GrabbedCarryTaskListUI extends CarryTaskListUI
{

    /**
     * Obtained in onCreate and used both to register and to unregister mTaskDroppedReceiver.
     */
    private LocalBroadcastManager lbm;

    /**
     * A dropped-task broadcast removes the matching task from this list, attaches a user holding
     * only the broadcast's grab user id, updates the paging info and notifies status listeners.
     */
    private final BroadcastReceiver mTaskDroppedReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent == null)
            {
                return;
            }

            if (!"com.telvevex.android.intent.action.dropped.task".equals(intent.getAction()))
            {
                return;
            }

            String taskId = intent.getStringExtra("taskId");
            String grabUserId = intent
                    .getStringExtra("grab_user_id");
            intent.getStringExtra("orderId");
            intent.getStringExtra("grab_user_nickname");

            // A task id not in this list gives null, so the broadcast is ignored.
            CarryTask task = mTaskListAdapter.findCarryTaskById(taskId);
            if (task != null)
            {
                User grabUser = new User();
                grabUser.setUserId(grabUserId);
                task.setGrabUser(grabUser);
                mTaskListAdapter.removeTask(task);
                adjustPageInfo();
                OrderStatusListenerManager.fireCarryTaskDropped(task);
            }
        }
    };

    private final OrderStatusListenerManager.OrderStatusListener mOrderStatusListener = new OrderStatusListenerManager.OrderStatusListenerAdapter()
    {

        @Override
        public void carryTaskGrabbed(CarryTask task)
        {
            // Tasks published by the active user are skipped; any other grabbed task is added and
            // loading is ended for both the MORE and REFRESH modes.
            if (!getActiveUser().getUserId().equals(
                    task.getPubUser().getUserId()))
            {
                mTaskListAdapter.addTask(task);
                hideLoadingTip();
                loadCarryTaskListComplete(RefreshMode.MORE);
                loadCarryTaskListComplete(RefreshMode.REFRESH);
            }
        }
    };

    private final OrderHandlerManager.OrderHandler mOrderHandlerAdapter = new OrderHandlerManager.OrderHandlerAdapter()
    {
        // Actions from list items reach this page through the handler registered under mPageType.
        @Override
        public void giveupGrabbedTask(CarryTask task)
        {
            giveupGrabbedTaskInner(task);
        };

        public void collarMealForTask(CarryTask task)
        {
            UiUtil.lanchCollarMealForCarryTaskUI(getActivity(), task);
        };
    };

    private void giveupGrabbedTaskInner(final CarryTask task)
    {
        // If a give-up is already running for this fragment the lock fails and the call returns
        // without sending anything.
        if (!SemaphoreUtil.tryLockForTag(this))
        {
            return;
        }
        DialogUtil.showProgressDialogForTag(this, getActivity(), "放弃", "正在放弃任务...");
        GiveupGrabbedTaskRequest request = new GiveupGrabbedTaskRequest();
        request.setTaskId(task.getTaskId());
        request.setUserId(getActiveUser().getUserId());
        AbstractAsyncRequest<?, ?, String> requestHandle = new AbstractAsyncRequest<>(
                getActivity(), request);
        requestHandle
                .setHttpRequestCallback(new HttpRequestCallbackAdapter<String>()
                {
                    @Override
                    public void notifyPrimitiveResult(String message,
                            String result)
                    {
                        // The grab user is cleared before removal and notification, so listeners
                        // receive the task as no longer grabbed.
                        task.setGrabUser(null);
                        mTaskListAdapter.removeTask(task);
                        OrderStatusListenerManager.fireCarryTaskDropped(task);
                        DialogUtil.dismissProgressDialogForTag(GrabbedCarryTaskListUI.this);
                        SemaphoreUtil
                                .releaseIfNecessaryForTag(GrabbedCarryTaskListUI.this);
                        hideLoadingTip();
                        // The server message is shown only while this fragment is resumed and is
                        // the current page.
                        if (isResumed() && isCurrentPage())
                        {
                            Toast.makeText(getActivity(), message,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void notifyError(int stateCode, String message)
                    {
                        DialogUtil.dismissProgressDialogForTag(GrabbedCarryTaskListUI.this);
                        SemaphoreUtil
                                .releaseIfNecessaryForTag(GrabbedCarryTaskListUI.this);
                        hideLoadingTip();
                        if (isResumed() && isCurrentPage())
                        {
                            Toast.makeText(getActivity(), message,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void notifyTimeout()
                    {
                        if (isResumed() && isCurrentPage())
                        {
                            // Timeouts show a fixed message instead of one from the server, yet
                            // still hide the tip, dismiss the dialog and release the lock.
                            Toast.makeText(getActivity(), "抢带任务超时",
                                    Toast.LENGTH_SHORT).show();
                        }
                        hideLoadingTip();
                        DialogUtil
                                .dismissProgressDialogForTag(GrabbedCarryTaskListUI.this);
                        SemaphoreUtil
                                .releaseIfNecessaryForTag(GrabbedCarryTaskListUI.this);
                    }
                });
        request.setRequestHandle(requestHandle);
        // PRIMITIVE parsing delivers the server reply as a raw string to notifyPrimitiveResult.
        requestHandle.setParseType(AbstractAsyncRequest.ParseType.PRIMITIVE);
        request.sendRequest();
    }

    @Override
    protected LoadCarryTaskListRequest prepareRequest()
    {
        // Supplies the grabbed-task variant of the request to the inherited loading flow.
        return new LoadGrabbedTaskListRequest();
    }

    @Override
    protected String nodataTip()
    {
        return "没有抢带更多任务哦";
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        lbm = LocalBroadcastManager.getInstance(getActivity());
        OrderStatusListenerManager.addOrderStatusListener(mOrderStatusListener);
        // mPageType keys the handler, so removal in onDestroy must use the same value.
        OrderHandlerManager.addOrderHandlerForCarryTask(mPageType,
                mOrderHandlerAdapter);

        // register task dropped receiver
        IntentFilter taskDroppedFilter = new IntentFilter();
        taskDroppedFilter.addAction("com.telvevex.android.intent.action.dropped.task");
        lbm.registerReceiver(mTaskDroppedReceiver, taskDroppedFilter);
    }

    @Override
    public void onDestroy()
    {
        // Handler, listener and receiver are all removed before super.onDestroy, so no callback
        // reaches this page after it is destroyed.
        OrderHandlerManager.removeOrderHandlerForCarryTask(mPageType,
                mOrderHandlerAdapter);
        OrderStatusListenerManager.removeOrderStatusListener(mOrderStatusListener);

        // unregister task dropped receiver
        lbm.unregisterReceiver(mTaskDroppedReceiver);
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // The inherited layout's radio group is hidden on this page.
        view.findViewById(R.id.radioGroup).setVisibility(View.GONE);
    }
}
