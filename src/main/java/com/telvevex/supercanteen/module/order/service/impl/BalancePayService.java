/*
 * Starts a balance payment for an order or a carry task with the same create-once-then-reuse
 * fragment pattern as the Alipay service, and reports the outcome through that service's callback
 * interface. The order fragment gets only the order ID, while the carry-task fragment gets the
 * whole task object.
 */
package com.telvevex.supercanteen.module.order.service.impl;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.telvevex.supercanteen.module.order.domain.PayType;
import com.telvevex.supercanteen.module.order.service.AbstractPayService;
import com.telvevex.supercanteen.module.order.ui.BalancePay4CarryTaskUI;
import com.telvevex.supercanteen.module.order.ui.BalancePay4OrderUI;

public class BalancePayService extends AbstractPayService {

	@Override
	protected PayType payType() {
		return PayType.BALANCE_PAY;
	}

	@Override
	public void launchPay(Context context, AlipayPayService.PayCallback callback) {
		switch (context.getPayItemType()) {
		case ORDER:
			if (mBalancePayFragment == null) {
				mBalancePayFragment = (BalancePay4OrderUI) Fragment.instantiate(
						context.getActivityContext(),
						BalancePay4OrderUI.class.getName());
				FragmentTransaction tr = context.getActivityContext()
						.getSupportFragmentManager().beginTransaction();
				tr.add(0, mBalancePayFragment);
				// Plain commit is used here, so this throws IllegalStateException if the activity
				// has already saved its state.
				tr.commit();
			}

			mBalancePayFragment.setContext(context.getActivityContext());
			mBalancePayFragment.setBalancePayCallback(callback);
			mBalancePayFragment.setOrderId(context.getOrder().getOrderId());
			// The commit above only schedules the add, so on the first call the fragment may not
			// be attached yet when launchPay runs.
			mBalancePayFragment.launchPay();
			break;

		case CARRY_TASK:
			if (mBalancePay4TaskFragment == null) {
				mBalancePay4TaskFragment = (BalancePay4CarryTaskUI) Fragment
						.instantiate(context.getActivityContext(),
								BalancePay4CarryTaskUI.class.getName());
				FragmentTransaction tr = context.getActivityContext()
						.getSupportFragmentManager().beginTransaction();
				tr.add(0, mBalancePay4TaskFragment);
				tr.commit();
			}

			mBalancePay4TaskFragment.setContext(context.getActivityContext());
			mBalancePay4TaskFragment.setBalancePayCallback(callback);
			mBalancePay4TaskFragment.setCarryTask(context.getTask());
			mBalancePay4TaskFragment.launchPay();
			break;
		}

	}
}
