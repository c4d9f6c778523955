/*
 * Renders rows on the not-collected orders page. For each order it chooses between a normal-dish
 * layout and a carry-task layout, then hands binding to the matching static delegate resolver.
 * Both resolveView and bindView make the choice from the same isCarrytaskAttached flag, so the
 * layout and the binder agree.
 */
package com.telvevex.supercanteen.module.order.adapter;

import android.content.Context;
import android.view.View;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.module.order.domain.Order;
import com.telvevex.supercanteen.module.order.domain.OrderListPagerType;
import com.telvevex.supercanteen.module.order.domain.ShoppingAble;

/**
 * 未收货的菜品列表项渲染处理器
 */
public class NotCollorDishItemViewResolver extends
        AbstractDishItemViewResolver {
    
    /**
     * Static, so every instance shares the same two delegates.
     */
    private static final AbstractDishItemViewResolver normalDishItemViewResolver = new NormalDishItemViewResolver();
    private static final AbstractDishItemViewResolver carrytaskDishItemViewResolver = new CarryTaskDishItemViewResolver();
    
    @Override
    protected View resolveView(Context context, int position, OrderListAdapter adapter) {
        Order<ShoppingAble> order = adapter.getItem(position);
        return (!order.isCarrytaskAttached()) ? View.inflate(context, R.layout.order_list_item_not_collar_normal, null)
                                              : View.inflate(context, R.layout.order_list_item_not_collar_carrytask, null);
    }

    @Override
    protected void bindView(Context context, View convertView, int position, Order<ShoppingAble> item) {
        // Runs before delegation, so the row already carries NOT_COLLARED when the delegate binds
        // it and wires its buttons.
        attachOrderListPagerType(convertView, OrderListPagerType.NOT_COLLARED);
        if(!item.isCarrytaskAttached()) { //非推单订单
            normalDishItemViewResolver.bindView(context, convertView, position, item);
        } else {
            carrytaskDishItemViewResolver.bindView(context, convertView, position, item);
        }
    }
    
    @Override
    protected int forViewType() {
        return OrderListPagerType.NOT_COLLARED.getPagerType();
    }

}
