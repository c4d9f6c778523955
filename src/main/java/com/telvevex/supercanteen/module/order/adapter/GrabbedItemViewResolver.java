/*
 * Renders a row for a carry task the user has already taken: the grabbed layout is inflated, the
 * parent binding fills the shared fields, and the task status then decides whether the give-up and
 * collect-meal buttons are shown. Those buttons carry their task under tag key Integer.MIN_VALUE.
 * One shared listener reads the task back and sends a give-up or meal-collected event to
 * OrderHandlerManager, together with this resolver's page type.
 */
package com.telvevex.supercanteen.module.order.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.common.ViewHolder;
import com.telvevex.supercanteen.module.order.domain.CarryTask;
import com.telvevex.supercanteen.module.order.domain.CarryTaskStatus;
import com.telvevex.supercanteen.module.order.service.OrderHandlerManager;
import com.telvevex.supercanteen.module.order.ui.CarryTaskListUI;

/**
 * 推单列表项渲染处理器(已接取的推单)
 */
public class GrabbedItemViewResolver extends CarryTaskItemViewResolver {

    @Override
    protected View resolveView(Context context, int position, CarryTaskListAdapter adapter) {
        // Inflated with no parent; the layout is the same for every position.
        return View.inflate(context, R.layout.carrytask_list_item_grabbed, null);
    }

    @Override
    protected void bindView(Context context, View convertView, int position, CarryTask item) {
        super.bindView(context, convertView, position, item);
        
        CarryTaskStatus status = item.getStatus();
        if(CarryTaskStatus.DELIVERING == status || CarryTaskStatus.COMPLETE == status) { //订单配送开始以后，状态不再允许修改
            // A row can be recycled between statuses, so each branch sets the visibility of both
            // areas, not just one.
            ViewHolder.get(convertView, R.id.drop_or_grab_layout).setVisibility(View.GONE);
            ViewHolder.get(convertView, R.id.already_grabbed).setOnClickListener(null);
            ViewHolder.get(convertView, R.id.already_grabbed).setTag(Integer.MIN_VALUE, null);
            ViewHolder.get(convertView, R.id.already_grabbed).setVisibility(View.VISIBLE);
        } else {
            // Any other status shows the buttons. Each button gets the current task again because
            // a reused row may still hold a previous task.
            ViewHolder.get(convertView, R.id.already_grabbed).setVisibility(View.GONE);
            ViewHolder.get(convertView, R.id.drop_or_grab_layout).setVisibility(View.VISIBLE);
            
            TextView giveUpButton = (TextView)ViewHolder.get(convertView, R.id.give_up);
            TextView collarMealButton = (TextView)ViewHolder.get(convertView, R.id.collar_meal);
            giveUpButton.setTag(Integer.MIN_VALUE, item);
            giveUpButton.setOnClickListener(mGrabTaskListener);
            collarMealButton.setTag(Integer.MIN_VALUE, item);
            collarMealButton.setOnClickListener(mGrabTaskListener);
        }
    }
    
    @Override
    protected int forPageType() {
        // This page type is passed to every handler call.
        return CarryTaskListUI.PAGE_TYPE_GRABBED;
    }
    
    private final View.OnClickListener mGrabTaskListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            CarryTask task = (CarryTask)v.getTag(Integer.MIN_VALUE);
            // Only the two button ids act; any other view id falls through with no event.
            switch (v.getId()) {
                case R.id.give_up://放弃任务
                    OrderHandlerManager.fireGiveupGrabbedTask(forPageType(), task);
                    break;
                case R.id.collar_meal://接到取餐
                    OrderHandlerManager.fireCollarMealForTask(forPageType(), task);
                    break;
            }
        }
        
    };
}
