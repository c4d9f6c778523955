/*
 * Pays for a carry task from the account balance by giving the shared balance payment flow a
 * request that carries the task's id.
 */
package com.telvevex.supercanteen.module.order.ui;

import com.telvevex.supercanteen.module.order.domain.BalancePay4CarrytaskRequest;
import com.telvevex.supercanteen.module.order.domain.BalancePayRequest;
import com.telvevex.supercanteen.module.order.domain.CarryTask;

/**
 * <p>
 * 余额支付抢单任务
 */
public class BalancePay4CarryTaskUI extends BalancePayUI {

    private CarryTask mTask;

    public void setCarryTask(CarryTask task) {
        mTask = task;
    }

    @Override
    protected BalancePayRequest getBalancePayRequest() {
        BalancePay4CarrytaskRequest request = new BalancePay4CarrytaskRequest();
        // Read only once the password is accepted, so setCarryTask must be called before
        // launchPay.
        request.setTaskId(mTask.getTaskId());
        return request;
    }
}
