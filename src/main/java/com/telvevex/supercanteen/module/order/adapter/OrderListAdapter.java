/*
 * Holds one page's order list, kept newest first by update time, and renders each row through the
 * resolver chosen by the page's pager type. Adding orders sorts the list, records id-to-order
 * entries in a map shared by every adapter instance, and refreshes the view; findOrderById and
 * updateOrderType look orders up through that map. getView re-inflates a recycled row whenever the
 * order type saved on it differs from the current order's type, then lets the resolver bind it.
 */
package com.telvevex.supercanteen.module.order.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.telvevex.supercanteen.module.order.domain.Order;
import com.telvevex.supercanteen.module.order.domain.OrderListPagerType;
import com.telvevex.supercanteen.module.order.domain.OrderType;
import com.telvevex.supercanteen.module.order.domain.ShoppingAble;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * 我的菜品订单列表项适配器
 */
public class OrderListAdapter extends BaseAdapter {
    
    /**
     * Tag key on each row that holds the order type the row was inflated for.
     */
    private static final int TAG_ITEM_VIEW_TYPE = Integer.MAX_VALUE; //item view 的type类型
    private static final int ITEM_VIEW_TYPE_COUNT = OrderListPagerType.values().length;
    /**
     * Static, so ids from all adapters land in one map, and removing an order in one adapter drops
     * its entry for all of them.
     */
    private static final HashMap<String,Order<ShoppingAble>> mOrderMapping = new HashMap<String,Order<ShoppingAble>>(10);
    public static final Comparator<Order<ShoppingAble>> ORDER_COMPARATOR = new Comparator<Order<ShoppingAble>>() {

        @Override
        public int compare(Order<ShoppingAble> lhs, Order<ShoppingAble> rhs) {
            // The arguments are swapped to sort in descending order. Update times are compared as
            // strings, so for times "b" and "a" the "b" order comes first.
            return rhs.getUpdateTime().compareTo(lhs.getUpdateTime());
        }
        
    };
    
    private OrderListPagerType mPagerType;
    private Context mContext;
    private List<Order<ShoppingAble>> mOrderList;
    
    public OrderListAdapter(Context context, OrderListPagerType pagerType) {
        mContext = context;
        mPagerType = pagerType;
    }
    
    /**
     * 添加订单列表进来
     * @param orderlist
     */
    public void addOrderList(List<Order<ShoppingAble>> orderlist) {
       if(orderlist != null) {
           if(mOrderList == null) {
               // Created lazily on the first add, with capacity twice the size of the first batch.
               mOrderList = new ArrayList<Order<ShoppingAble>>(orderlist.size() * 2);
           }
           
           /*首先从orderlist中移除掉之前已经添加好的订单*/
           orderlist.removeAll(mOrderList);
           
           /*保存订单id与订单的映射关系*/
           for(Order<ShoppingAble> order : orderlist) {
               // Only orders not already in this list reach this point, because removeAll trimmed
               // the caller's own list in place, relying on Order equality.
               mOrderMapping.put(order.getOrderId(), order);
           }
           
           /*添加进来*/
           mOrderList.addAll(0, orderlist);
           
           //进行下重新按时间排序,按时间倒序排列,最新的在第一个
           Collections.sort(mOrderList, ORDER_COMPARATOR);
           
           // Runs even when every incoming order was already present.
           notifyDataSetChanged();
       }
    }
    
    /**
     * 添加进去一个订单,会自动按时间排序
     * @param order
     */
    public <T extends ShoppingAble> void addOrder(Order<T> order) {
        if(order != null) {
            if(mOrderList == null) {
                mOrderList = new ArrayList<Order<ShoppingAble>>(5);
            }
            
            // contains guards against duplicates. ArrayList.add returns true, so a new order is
            // always sorted in, mapped and shown.
            if(!mOrderList.contains(order) && mOrderList.add((Order<ShoppingAble>)order)) {
                Collections.sort(mOrderList, ORDER_COMPARATOR);
                mOrderMapping.put(order.getOrderId(), (Order<ShoppingAble>)order);
                notifyDataSetChanged();
            }
        }
    }
    
    /**
     * 移除一个订单
     * @param order
     */
    public <T extends ShoppingAble> void removeOrder(Order<T> order) {
        if(mOrderList != null) {
            mOrderList.remove(order);
            // The order must be non-null since its id is read. The map entry is dropped even if
            // the order was not in this list.
            mOrderMapping.remove(order.getOrderId());
            notifyDataSetChanged();
        }
    }
    
    /**
     * 获取列表中最近的一条订单的时间
     * @return
     */
    public String getMostRecentOrderTime() {
        // After sorting, index 0 holds the newest order; returns null when there are no orders.
        return (mOrderList == null || mOrderList.isEmpty()) ? null : mOrderList.get(0).getUpdateTime();
    }
    
    /**
     * 获取列表中最早的一条订单的时间
     * @return
     */
    public String getLeastRecentOrderTime() {
        return (mOrderList == null || mOrderList.isEmpty()) ? null : mOrderList.get(mOrderList.size()-1).getUpdateTime();
    }
    
    public static <T extends ShoppingAble> Order<T> findOrderById(String orderId) {
        // Static lookup across all adapters. The cast is unchecked, so the caller's element type
        // is not verified.
        return (Order<T>) mOrderMapping.get(orderId);
    }
    
    /**
     * 更新某个订单的类型
     * @param orderId
     * @param orderType 订单类别
     */
    public void updateOrderType(String orderId, OrderType orderType) {
        // The order is found through the shared map, so an order held by another adapter is
        // changed too, while only this adapter refreshes.
        Order<ShoppingAble> order = mOrderMapping.get(orderId);
        if(order != null) {
            /*只更新订单类型*/
            order.setOrderType(orderType);
            notifyDataSetChanged();
        }
    }
    
    @Override
    public int getCount() {
        return (mOrderList != null) ? mOrderList.size() : 0;
    }

    @Override
    public Order<ShoppingAble> getItem(int position) {
        return mOrderList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }
    
    /**
     * 获取某个item对应的view的类型
     * @param pos
     * @return
     */
    @Override
    public int getItemViewType(int pos) {
        // Every row of this adapter gets the same view type: the page's pager type.
        return mPagerType.getPagerType();
    }
    
    /**
     * 需要这个来进行视图的复用
     */
    @Override
    public int getViewTypeCount() {
        return ITEM_VIEW_TYPE_COUNT;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Order<ShoppingAble> order = getItem(position);
        int itemViewType = getItemViewType(position);
        
        AbstractDishItemViewResolver dishItemViewResolver = AbstractDishItemViewResolver.getResolver(itemViewType);
        if(convertView == null) {
            convertView = dishItemViewResolver.resolveView(mContext, position, this);
            convertView.setTag(TAG_ITEM_VIEW_TYPE, order.getOrderType().getType());
        }
        
        /*订单的type与复用的convertView所保存的type不一致时，需要重新创建视图*/
        int cachedItemViewType = (Integer) convertView.getTag(TAG_ITEM_VIEW_TYPE);
        // For example, a row first inflated for order type 1 and now given an order of type 2 is
        // replaced by a fresh inflation.
        if(cachedItemViewType != order.getOrderType().getType()) {
            convertView = dishItemViewResolver.resolveView(mContext, position, this);
            convertView.setTag(TAG_ITEM_VIEW_TYPE, order.getOrderType().getType());
        }
        
        dishItemViewResolver.bindView(mContext, convertView, position, order);
        return convertView;
    }
}
