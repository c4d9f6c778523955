/*
 * Adapts the generic cart screen to shaken dishes. The constructor hides the add/minus controls.
 * processOrder lets the base class build the order and then clears the dish from each
 * ShakeSettingItem commodity so that it is not submitted. prepareRequest supplies a
 * SubmitShakeDishRequest for submitting the order.
 */
package com.telvevex.supercanteen.module.order.ui;

import com.telvevex.supercanteen.module.merchant.domain.ShakeSettingItem;
import com.telvevex.supercanteen.module.order.domain.Order;
import com.telvevex.supercanteen.module.order.domain.OrderDetail;
import com.telvevex.supercanteen.module.order.domain.ShoppingAble;
import com.telvevex.supercanteen.module.order.domain.SubmitDishOrderRequest;
import com.telvevex.supercanteen.module.order.domain.SubmitShakeDishRequest;

import java.util.List;

/**
 *  摇菜购物车
 */
public class ShoppingCart4ShakeDishUI extends ShoppingCartUI {

    public ShoppingCart4ShakeDishUI() {
        super();
        setShowAddOrMinusFrame(false);
    }

    @Override
    protected void processOrder(Order<ShoppingAble> order) {
        super.processOrder(order);
        List<OrderDetail<ShoppingAble>> detailList = order.getDetailList();
        if(detailList!=null){
            for(OrderDetail<ShoppingAble> od : detailList){
                // Every commodity is cast to ShakeSettingItem, so each detail in an order reaching
                // this screen must hold one; null commodities are skipped.
                ShakeSettingItem commodity = (ShakeSettingItem) od.getCommodity();
                if(commodity!=null){
                    commodity.setDish(null); // 清除菜品信息，不随订单提交
                }
            }
        }
    }

    @Override
    protected SubmitDishOrderRequest prepareRequest() {
        return new SubmitShakeDishRequest();
    }
}
