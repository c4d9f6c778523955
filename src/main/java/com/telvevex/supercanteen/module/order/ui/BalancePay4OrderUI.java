/*
 * Pays for an order from the account balance by giving the shared balance payment flow a request
 * that carries the order id.
 */
package com.telvevex.supercanteen.module.order.ui;

import com.telvevex.supercanteen.module.order.domain.BalancePay4OrderRequest;
import com.telvevex.supercanteen.module.order.domain.BalancePayRequest;

/**
 * <p>
 * 余额支付订单
 * 
 */
public class BalancePay4OrderUI extends BalancePayUI {

    private String mOrderId;

    public void setOrderId(String orderId) {
        mOrderId = orderId;
    }

    @Override
    protected BalancePayRequest getBalancePayRequest() {
        BalancePay4OrderRequest request = new BalancePay4OrderRequest();
        // If setOrderId was never called, a null id is passed on unchecked.
        request.setOrderId(mOrderId);
        return request;
    }

}
