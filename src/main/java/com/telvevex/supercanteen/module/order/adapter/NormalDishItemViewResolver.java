/*
 * Binds a normal, not-yet-collected dish order row: the parent fills the dish header, then four
 * buttons get the order under tag key Integer.MAX_VALUE and one shared listener. Three of the
 * buttons also carry the whole row under key 50331648. From that row the listener recovers the
 * pager type through getAttachedOrderListPagerType, then fires a refund, publish-carry-task or
 * confirm event on OrderHandlerManager. The fourth button opens the pay-success screen directly.
 */
package com.telvevex.supercanteen.module.order.adapter;

import android.content.Context;
import android.view.View;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.common.utils.UiUtil;
import com.telvevex.supercanteen.module.order.domain.Order;
import com.telvevex.supercanteen.module.order.domain.ShoppingAble;
import com.telvevex.supercanteen.module.order.service.OrderHandlerManager;

/**
 * 普通菜品的列表项渲染处理器
 */
class NormalDishItemViewResolver extends
        AbstractDishItemViewResolver {
    
    @Override
    protected void bindView(Context context, View convertView, int position, Order<ShoppingAble> order) {
        super.bindView(context, convertView, position, order);
        
        //bindView为convertView提供了顶部的基本菜品信息栏，这里我们只需要绑定自己的视图UI数据
        View applyForRefundButton = convertView.findViewById(R.id.apply_for_refund);
        applyForRefundButton.setOnClickListener(mClickListener);
        applyForRefundButton.setTag(Integer.MAX_VALUE, order);
        // The row view is stored so that a click reads the pager type attached to that row when it
        // is clicked, not a fixed one.
        applyForRefundButton.setTag(50331648, convertView);
        
        View publishCarryTaskButton = convertView.findViewById(R.id.publish_carry_task);
        publishCarryTaskButton.setOnClickListener(mClickListener);
        publishCarryTaskButton.setTag(Integer.MAX_VALUE, order);
        publishCarryTaskButton.setTag(50331648, convertView);
        
        View collorMealButton = convertView.findViewById(R.id.collor_meal);
        collorMealButton.setOnClickListener(mClickListener);
        collorMealButton.setTag(Integer.MAX_VALUE, order);
        collorMealButton.setTag(50331648, convertView);
        
        View fateButton = convertView.findViewById(R.id.fate);
        fateButton.setOnClickListener(mClickListener);
        // No row tag is set here, since the fate case needs only the order.
        fateButton.setTag(Integer.MAX_VALUE, order);
    }

    @Override
    protected View resolveView(Context context, int position, OrderListAdapter adapter) {
        return View.inflate(context, R.layout.order_list_item_not_collar_normal, null);
    }
    
    @Override
    protected int forViewType() {
        // A fixed 0 rather than a value taken from OrderListPagerType.
        return 0;
    }
    
    /**
     * Shared by all buttons of every row this resolver binds. It tells them apart by view id, and
     * ids outside the four cases do nothing.
     */
    private final View.OnClickListener mClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.apply_for_refund://申请退餐
                    Order<ShoppingAble>  order = (Order<ShoppingAble>) v.getTag(Integer.MAX_VALUE);
                    // Both tag keys read here must match the ones set in bindView.
                    OrderHandlerManager.fireRefundOrder(getAttachedOrderListPagerType((View)v.getTag(50331648)), order);
                    break;

                case R.id.publish_carry_task://生成推单
                    OrderHandlerManager.firePublishCarryTask(getAttachedOrderListPagerType((View)v.getTag(50331648)), (Order<ShoppingAble>)v.getTag(Integer.MAX_VALUE));
                    break;
                    
                case R.id.collor_meal://接到取餐
                    OrderHandlerManager.fireConfirmOrder(getAttachedOrderListPagerType((View)v.getTag(50331648)), (Order<ShoppingAble>)v.getTag(Integer.MAX_VALUE));
                    break;
                    
                case R.id.fate://启动支付成功界面
                    Order<ShoppingAble> lastOrder = (Order<ShoppingAble>) v.getTag(Integer.MAX_VALUE);
                    UiUtil.launchPaySuccessUI(v.getContext(), lastOrder);
                    break;
            }
        }
    };

}
