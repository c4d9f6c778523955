/*
 * Starts an Alipay payment for an order or a carry task by handing it to a payment fragment chosen
 * by the context's item type. On the first call for a type, that fragment is created, added to the
 * activity's fragment manager and cached in a field; later calls reuse it. Every call rebinds the
 * fragment to the current activity, callback and ID, then asks it to check the Alipay account and
 * pay.
 */
package com.telvevex.supercanteen.module.order.service.impl;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.telvevex.supercanteen.module.order.domain.PayType;
import com.telvevex.supercanteen.module.order.service.AbstractPayService;
import com.telvevex.supercanteen.module.order.ui.Alipay4CarryTaskFragment;
import com.telvevex.supercanteen.module.order.ui.AlipayFragment;

public class AlipayPayService extends AbstractPayService {

	@Override
	protected PayType payType() {
		return PayType.ALIPAY;
	}

	@Override
	public void launchPay(Context context, PayCallback callback) {
		// Item types other than ORDER and CARRY_TASK match no case, so no payment starts and the
		// callback is never called.
		switch (context.getPayItemType()) {
		case ORDER:
			if (mAlipayFragment == null) {

				mAlipayFragment = (AlipayFragment) Fragment.instantiate(
						context.getActivityContext(),
						AlipayFragment.class.getName());
				FragmentTransaction tr = context.getActivityContext()
						.getSupportFragmentManager().beginTransaction();
				// Container id 0 adds the fragment without placing its view in any layout.
				tr.add(0, mAlipayFragment);
				tr.commitAllowingStateLoss();
			}

			mAlipayFragment.setContext(context.getActivityContext());
			mAlipayFragment.setOnPayResultCallback(callback);
			mAlipayFragment.setOrderId(context.getOrder().getOrderId());
			mAlipayFragment.checkAlipayAccountAndPay();
			break;

		case CARRY_TASK:
			if (mAlipay4TaskFragment == null) {
				mAlipay4TaskFragment = (Alipay4CarryTaskFragment) Fragment
						.instantiate(context.getActivityContext(),
								Alipay4CarryTaskFragment.class.getName());
				FragmentTransaction tr = context.getActivityContext()
						.getSupportFragmentManager().beginTransaction();
				tr.add(0, mAlipay4TaskFragment);
				tr.commitAllowingStateLoss();
			}

			mAlipay4TaskFragment.setContext(context.getActivityContext());
			mAlipay4TaskFragment.setOnPayResultCallback(callback);
			mAlipay4TaskFragment.setTaskId(context.getTask().getTaskId());
			mAlipay4TaskFragment.checkAlipayAccountAndPay();
			break;
		}
	}

	public interface PayCallback {
		public void success();

		public void error(int errorCode, String msg);

		public void timeout();
	}
}
