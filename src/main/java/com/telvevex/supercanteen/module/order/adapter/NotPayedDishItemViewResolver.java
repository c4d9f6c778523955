/*
 * Renders a pending-payment order row with pay and cancel buttons and acts as their click listener
 * itself. Binding stores the order on both buttons under tag key Integer.MAX_VALUE. A click reads
 * the order back and fires a pay or cancel event on OrderHandlerManager, always with the fixed
 * PENDING_PAY pager type rather than one read from the row.
 */
package com.telvevex.supercanteen.module.order.adapter;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.module.order.domain.Order;
import com.telvevex.supercanteen.module.order.domain.OrderListPagerType;
import com.telvevex.supercanteen.module.order.domain.ShoppingAble;
import com.telvevex.supercanteen.module.order.service.OrderHandlerManager;

/**
 * 待支付的菜品列表项渲染处理器
 */
public class NotPayedDishItemViewResolver extends
        AbstractDishItemViewResolver implements View.OnClickListener {

    @Override
    protected View resolveView(Context context, int position, OrderListAdapter adapter) {
        return View.inflate(context, R.layout.order_list_item_pending_to_pay_layout, null);
    }
    
    @Override
    protected void bindView(Context context, View convertView, int position, Order<ShoppingAble> order) {
        super.bindView(context, convertView, position, order);
        
        Button payBtn = (Button)convertView.findViewById(R.id.forward_to_pay);
        Button cancelOrderBtn = (Button)convertView.findViewById(R.id.cancel_order);
        payBtn.setTag(Integer.MAX_VALUE, order);
        cancelOrderBtn.setTag(Integer.MAX_VALUE, order);
        // The resolver instance itself is the listener, so every row it binds shares it and
        // buttons are told apart only by id.
        payBtn.setOnClickListener(this);
        cancelOrderBtn.setOnClickListener(this);
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.forward_to_pay://点击立刻支付
                OrderHandlerManager.firePayOrder(OrderListPagerType.PENDING_PAY, (Order<ShoppingAble>)v.getTag(Integer.MAX_VALUE));
                break;

            case R.id.cancel_order://取消订单
                OrderHandlerManager.fireCancelOrder(OrderListPagerType.PENDING_PAY, (Order<ShoppingAble>)v.getTag(Integer.MAX_VALUE));
                break;
        }
    }
    
    @Override
    protected int forViewType() {
        // The same pager type that is passed with each fired event.
        return OrderListPagerType.PENDING_PAY.getPagerType();
    }


}
