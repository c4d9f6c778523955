/*
 * Keeps one payment service per PayType in a static registry, which each subclass fills just by
 * being constructed; getPayService looks services up in it. A service starts a payment from a
 * Context bundle (an order or carry task, the item type, the amount and the activity) and reports
 * back through a PayCallback. The four protected fragment fields are shared with subclasses, and
 * clearPayFragment releases them together.
 */
package com.telvevex.supercanteen.module.order.service;

import android.support.v4.app.FragmentActivity;

import com.telvevex.supercanteen.module.order.domain.CarryTask;
import com.telvevex.supercanteen.module.order.domain.Order;
import com.telvevex.supercanteen.module.order.domain.PayItemType;
import com.telvevex.supercanteen.module.order.domain.PayType;
import com.telvevex.supercanteen.module.order.domain.ShoppingAble;
import com.telvevex.supercanteen.module.order.service.impl.AlipayPayService;
import com.telvevex.supercanteen.module.order.ui.Alipay4CarryTaskFragment;
import com.telvevex.supercanteen.module.order.ui.AlipayFragment;
import com.telvevex.supercanteen.module.order.ui.BalancePay4CarryTaskUI;
import com.telvevex.supercanteen.module.order.ui.BalancePay4OrderUI;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.HashMap;

public abstract class AbstractPayService {

	/**
	 * Static and shared by all subclasses; constructing a second service for the same PayType
	 * replaces the first one in this map.
	 */
	private static final HashMap<PayType, AbstractPayService> PAY_SERVICE_MAPPING = new HashMap<PayType, AbstractPayService>(
			4);

	protected AlipayFragment mAlipayFragment;

	protected Alipay4CarryTaskFragment mAlipay4TaskFragment;

	protected BalancePay4OrderUI mBalancePayFragment;

	protected BalancePay4CarryTaskUI mBalancePay4TaskFragment;

	protected abstract PayType payType();

	/**
	 * Registration happens inside the constructor, so payType() runs before subclass fields are
	 * initialised and must return a value that does not depend on them.
	 */
	protected AbstractPayService() {
		PAY_SERVICE_MAPPING.put(payType(), this);
	}

	/**
	 * Returns null for a PayType whose service has not been constructed yet.
	 */
	public static AbstractPayService getPayService(PayType payType) {
		return PAY_SERVICE_MAPPING.get(payType);
	}

	public abstract void launchPay(Context context,
			AlipayPayService.PayCallback payCallback);

	public void clearPayFragment() {
		this.mAlipayFragment = null;
		this.mAlipay4TaskFragment = null;
		this.mBalancePayFragment = null;
		this.mBalancePay4TaskFragment = null;
	}

	/**
	 * 支付操作所需的上下文信息，不同的支付方式需要的上下文信息可能略有差别，所以将信息独立出来，整合到这个对象内，方便使用
	 */
	public static class Context {

		private Order<ShoppingAble> mOrder;
		private CarryTask mTask;
		private PayItemType mPayItemType;
		private float mAmount;
		/**
		 * Held through a WeakReference, so keeping a Context does not keep the activity alive.
		 */
		private Reference<FragmentActivity> mActivityContextRef;

		public float getAmount() {
			return mAmount;
		}

		public void setAmount(float mAmount) {
			this.mAmount = mAmount;
		}

		public void setOrder(Order<ShoppingAble> mOrder) {
			this.mOrder = mOrder;
		}

		public void setCarryTask(CarryTask mTask) {
			this.mTask = mTask;
		}

		public void setPayItemType(PayItemType mPayItemType) {
			this.mPayItemType = mPayItemType;
		}

		public void setActivityContext(FragmentActivity activityContext) {
			this.mActivityContextRef = new WeakReference<FragmentActivity>(
					activityContext);
		}

		public Order<ShoppingAble> getOrder() {
			return mOrder;
		}

		public CarryTask getTask() {
			return mTask;
		}

		public PayItemType getPayItemType() {
			return mPayItemType;
		}

		/**
		 * Null when no activity was set or it has already been garbage collected, so callers must
		 * check before using it.
		 */
		public FragmentActivity getActivityContext() {
			return mActivityContextRef == null ? null : mActivityContextRef
					.get();
		}
	}
}
