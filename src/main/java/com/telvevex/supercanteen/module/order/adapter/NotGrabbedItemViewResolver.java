/*
 * Renders a row for a carry task not yet taken: the parent fills the common fields, then the grab
 * button receives the task under tag key Integer.MIN_VALUE. The button's listener reads the task
 * back and fires a grab event through OrderHandlerManager with this page's type.
 */
package com.telvevex.supercanteen.module.order.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.common.ViewHolder;
import com.telvevex.supercanteen.module.order.domain.CarryTask;
import com.telvevex.supercanteen.module.order.service.OrderHandlerManager;
import com.telvevex.supercanteen.module.order.ui.CarryTaskListUI;

public class NotGrabbedItemViewResolver extends CarryTaskItemViewResolver {
    
    @Override
    protected View resolveView(Context context, int position, CarryTaskListAdapter adapter) {
        return View.inflate(context, R.layout.carrytask_list_item_notgrabbed, null);
    }

    @Override
    protected void bindView(Context context, View convertView, int position, CarryTask item) {
        super.bindView(context, convertView, position, item);
        
        // The tag is reset on every bind, so a recycled row never grabs the task it showed before.
        TextView grabTaskButton = (TextView)ViewHolder.get(convertView, R.id.grabtask);
        grabTaskButton.setTag(Integer.MIN_VALUE, item);
        grabTaskButton.setOnClickListener(mGrabTaskListener);
    }
    
    @Override
    protected int forPageType() {
        // This page type is passed to the handler.
        return CarryTaskListUI.PAGE_TYPE_NOT_GRABBED;
    }
    
    private final View.OnClickListener mGrabTaskListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            CarryTask task = (CarryTask)v.getTag(Integer.MIN_VALUE);
            // No view-id check is made, because this listener is attached only to the grab button.
            OrderHandlerManager.fireGrabCarryTask(forPageType(), task);
        }
    };

}
