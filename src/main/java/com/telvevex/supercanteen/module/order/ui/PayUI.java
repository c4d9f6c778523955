/*
 * Lets the user choose balance, Alipay or WeChat payment for an order or a carry task, shows the
 * account balance and starts the payment. The host supplies the order, pay item type, carry task
 * and callback through the setters, then calls payImpl, which leads to launchPayInner. The balance
 * is loaded through UserUtil under a SemaphoreUtil tag lock and arrives in mBalanceLoadCallback,
 * which can resume a payment held back by mPending2Pay. A local broadcast triggers reloads, and a
 * semaphore records whether instance state has been saved so that no payment starts in that
 * window.
 */
package com.telvevex.supercanteen.module.order.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.common.ui.BaseFragment;
import com.telvevex.supercanteen.common.utils.DialogUtil;
import com.telvevex.supercanteen.common.utils.SemaphoreUtil;
import com.telvevex.supercanteen.module.order.domain.CarryTask;
import com.telvevex.supercanteen.module.order.domain.Order;
import com.telvevex.supercanteen.module.order.domain.PayItemType;
import com.telvevex.supercanteen.module.order.domain.PayType;
import com.telvevex.supercanteen.module.order.domain.ShoppingAble;
import com.telvevex.supercanteen.module.order.service.AbstractPayService;
import com.telvevex.supercanteen.module.order.service.impl.AlipayPayService;
import com.telvevex.supercanteen.module.user.domain.User;
import com.telvevex.supercanteen.module.user.service.IUserService;
import com.telvevex.supercanteen.module.user.service.UserUtil;
import com.telvevex.supercanteen.module.user.service.impl.UserServiceImpl;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.concurrent.Semaphore;

public class PayUI extends BaseFragment implements View.OnClickListener {
    /**
     * Keys for View.setTag(int, Object); each pay image stores its checked Boolean under its own
     * key, and onClick reads it back with a Boolean cast.
     */
    private static final int TAG_SWIPE_STATE = 536870911;
    private static final int TAG_WXPAY = 536870912;
    private static final int TAG_ALIPAY = 536870913;
    private static final int TAG_BALANCE_PAY = 536870914;
    
    private Order<ShoppingAble> mOrder;
    private PayItemType mPayItemType;
    private CarryTask mTask;
    
    private ImageView mBalancePayImage;
    private ImageView mAlipayImage;
    private ImageView mWXPayImage;
    private View mOtherPayType;
    private View mOtherPayTypeLayout;
    private TextView mBalanceText;
    
    private IUserService mUserService;
    // 用户余额
    private float mBalance;  
    // 标识：是否有挂起的支付请求
    private boolean mPending2Pay;
    // 标识：下次取用户余额时是否需要重新加载
    private boolean mBalanceLoadingRequired = true;
    
    private BalancePay4OrderUI mBalancePayFragment;
    private AlipayFragment mAlipayFragment; 
    /**
     * Held weakly, so this fragment does not keep the callback alive; launchPayInner passes null
     * if it was never set or has been collected.
     */
    private Reference<AlipayPayService.PayCallback> mPayCallbackRef;
    
    private PayType mPayType;
    
    private UserUtil mUserUtil;
    // Fragment状态标识：无许可时表示状态已保存
    private Semaphore mFragmentStateSignal = new Semaphore(0);

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Takes the single permit without blocking, so isFragmentStateSaved reports true until the
        // next onResume.
        mFragmentStateSignal.tryAcquire();
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        // Restores the permit only when none is left, so the count stays at most 1: a save drops 1
        // to 0 and the resume raises it back to 1, while a resume with no save leaves it at 1.
        if (mFragmentStateSignal.availablePermits() <= 0) {
            mFragmentStateSignal.release();
        }
        super.onResume();
    }

    private Handler mHandler;
    private LocalBroadcastManager lbm;
    
    /**
     * Kept as a field so that onDestroy can remove this exact instance from mHandler.
     */
    private final Runnable mRefreshBalanceTask = new Runnable() {
        @Override
        public void run() {
            loadAccountBalance();
        }
    };
    
    private final BroadcastReceiver mBalanceChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && "com.telvevex.android.intent.action.balance.change".equals(intent.getAction())) {
                // Posting defers the reload to the thread that built mHandler in onCreate instead
                // of running it inside onReceive.
                mHandler.post(mRefreshBalanceTask);
            }
        }
        
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Handler() binds to the looper of the thread calling onCreate, and it must exist before
        // the receiver registered below can post to it.
        mHandler = new Handler();
        
        // Raises the permits from 0 to 1, marking the state as not saved.
        if (mFragmentStateSignal.availablePermits() <= 0) {
            mFragmentStateSignal.release();
        }
        
        mUserService = new UserServiceImpl(getActivity());
        mUserUtil = new UserUtil(getActivity());
        // The callback has to be set before initView, which already starts a balance load.
        mUserUtil.setUserBalanceLoadCallback(mBalanceLoadCallback);
        
        // 初始化LBM
        lbm = LocalBroadcastManager.getInstance(getActivity());
        
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.telvevex.android.intent.action.balance.change");
        
        // 注册余额变动消息监听器
        lbm.registerReceiver(mBalanceChangeReceiver, filter);
    }

    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflated with a null parent, so container does not supply the root's layout params.
        View root = inflater.inflate(R.layout.pay_layout, null);
        
        initView(root);
        
        return root;
    }
    
    

    @Override
    public void onDestroy() {
    	// Releases the locks and dialogs held for this fragment and thread. The receiver and the
    	// pending refresh runnable are removed afterwards, so no balance reload reaches a
    	// destroyed fragment.
    	SemaphoreUtil.clearLockForTag(this);
    	SemaphoreUtil.clearThreadLock();
    	DialogUtil.clearThreadDialog();
    	// 反注册余额变动消息监听器
        lbm.unregisterReceiver(mBalanceChangeReceiver);
        // 注销余额变动runnable
        mHandler.removeCallbacks(mRefreshBalanceTask);
        
    	super.onDestroy();
    }

    /**
     * 判断当前fragment UI现在是处于Activity回收（saveXXXState状态）中
     * @return true 已回收
     */
    public  boolean isFragmentStateSaved(){
        // True from onSaveInstanceState until the next onResume, because only that window leaves
        // the semaphore with zero permits.
        return (mFragmentStateSignal.availablePermits() <= 0);
    }
    
    public void setPayCallback(AlipayPayService.PayCallback payCallback) {
        mPayCallbackRef = new WeakReference<AlipayPayService.PayCallback>(payCallback);
    }
    
    public void setOrder(Order<ShoppingAble> order) {
        mOrder = order;
    }
    
    private void initView(View root) {
        
        mOtherPayTypeLayout = root.findViewById(R.id.otherpay_types);
        mOtherPayType = root.findViewById(R.id.otherpay_type);
        
        mBalanceText = (TextView) root.findViewById(R.id.balance);
        mBalancePayImage = (ImageView) root.findViewById(R.id.balancepay);
        mWXPayImage = (ImageView) root.findViewById(R.id.wxpay);
        mAlipayImage = (ImageView) root.findViewById(R.id.alipay);
        
        mBalancePayImage.setOnClickListener(this);
        mWXPayImage.setOnClickListener(this);
        mAlipayImage.setOnClickListener(this);
        
        mBalancePayImage.setTag(TAG_BALANCE_PAY, Boolean.FALSE);
        mWXPayImage.setTag(TAG_WXPAY, Boolean.FALSE);
        mAlipayImage.setTag(TAG_ALIPAY, Boolean.FALSE);
        
        mOtherPayType.setOnClickListener(this);
        
        root.findViewById(R.id.recharge).setOnClickListener(this);
        root.findViewById(R.id.balance_pay_layout).setOnClickListener(this);
        root.findViewById(R.id.alipay_layout).setOnClickListener(this);
        root.findViewById(R.id.wxpay_layout).setOnClickListener(this);
        
        // fire余额支付点击事件
        root.findViewById(R.id.balance_pay_layout).performClick();
        
        // 初次加载余额数据
        loadAccountBalance();
    }
    
    private void loadAccountBalance() {
    	// A request is sent only when the tag lock is taken. Every callback method releases it, so
    	// a call made while a load still holds the lock does nothing.
    	if (SemaphoreUtil.tryLockForTag(this)) {
    	    mBalanceText.setText("正在加载账户余额 ...");
            mUserUtil.loadAccountBalance(getActiveUser().getUserId());
    	}
    }
    
    private User getActiveUser() {
        // user service may be null
        if (mUserService == null) {
            // Rebuilt on demand, so a balance load still finds a user service if the field was
            // never set.
            mUserService = new UserServiceImpl(getActivity());
        }
        return mUserService.loadActiveUser();
    }
    
    public void setPayItemType(PayItemType payItemType) {
        mPayItemType = payItemType;
    }
    
    public void setCarryTask(CarryTask task) {
        mTask = task;
    }
    
    /**
     * 获得当前的支付类型
     * @return 支付类型
     */
    public PayType getPayType() {
        return mPayType;
    }
    
    /**
     * 验证支付方式
     * @return true 已经选择了
     */
    public boolean checkPayType(){
        // Only checks and warns; unlike payImpl it never starts a payment.
        boolean result = false;
        if (mPayType == null){
            Toast.makeText(PayUI.this.getActivity(), "请选择支付方式", Toast.LENGTH_SHORT).show();
        } else {
            result = true;
        }
        return result; 
    }
    
    public float getBalance() {
        return mBalance;
    }
    
    public void payImpl(){
        if (mPayType == null){
            Toast.makeText(PayUI.this.getActivity(), "请选择支付方式", Toast.LENGTH_SHORT).show();
        } else {
            launchPayInner();
        }
    }
    
    /**
     * 验证用户余额并且发起支付
     */
    private void launchPayInner() {
        // A payment asked for after state was saved is logged and dropped, not queued for later.
        if (isFragmentStateSaved()) {
            Log.d("PayUI", "Fragment state saved");
        } else {
            if (PayType.WXPAY == mPayType) {
                Toast.makeText(getActivity(), "暂不支持微信支付哦！", Toast.LENGTH_SHORT).show();
            } else {
                AbstractPayService.Context context = new AbstractPayService.Context();
            	
                if (PayType.BALANCE_PAY == mPayType) {
                	// With the balance not yet known, the request is parked in mPending2Pay and
                	// balanceLoaded calls this method again. A failed or timed-out load clears the
                	// flag, so the payment is not started later.
                	if (mBalanceLoadingRequired) {
                		mPending2Pay = true;
                		loadAccountBalance();
                		Toast.makeText(getActivity(), "正在加载余额", Toast.LENGTH_SHORT).show();
                		return;
                	} 
                	
                	float amount = 0;
                	// Example: an order of 20.5 with a task fee of 3 gives 23.5, and with no task
                	// it gives 20.5. Any other item type pays only the task fee, so mTask must be
                	// set then.
                	if (PayItemType.ORDER == mPayItemType) {
                        amount = mOrder.getAmount() + (mTask == null ? 0 : mTask.getExtraFees());
                	} else {
                		amount = mTask.getExtraFees();
                	}
                	
                    // Compares raw IEEE bit patterns, which order like the values for non-negative
                    // floats; for example, a balance of 20 against 23.5 shows the shortfall toast
                    // and stops.
                    if (Float.floatToIntBits(mBalance) < Float.floatToIntBits(amount)) {
                    	Toast.makeText(getActivity(), "余额不足，请选择其他支付方式", Toast.LENGTH_SHORT).show();
                    	return;
                    }
                    
                    // Only balance pay sets an amount on the context; the other services get the
                    // order, task and item type set below.
                    context.setAmount(amount);
                }
                
                // Reached only for balance pay with enough funds, or for Alipay, since WeChat
                // returned earlier.
                AbstractPayService payService = AbstractPayService.getPayService(mPayType);
                context.setOrder(mOrder);
                context.setCarryTask(mTask);
                context.setPayItemType(mPayItemType);
                context.setActivityContext(getActivity());
                payService.launchPay(context, mPayCallbackRef != null ? mPayCallbackRef.get() : null);
            }
        }
    }
    
    private final UserUtil.UserBalanceLoadCallback mBalanceLoadCallback =  new UserUtil.UserBalanceLoadCallback() {

		@Override
		public void balanceLoaded(String userId, float balance) {
			// Releases the lock taken in loadAccountBalance, so a later load can start.
			SemaphoreUtil.releaseIfNecessaryForTag(PayUI.this);
            mBalance = balance;
            mBalanceLoadingRequired = false;
            
            String tbString = getString(R.string.balance_pattern, balance);
            SpannableString ss = new SpannableString(tbString);
            // The "/萝卜" text in the formatted string is drawn as the moneyicon image. setBounds to
            // the intrinsic size is needed for ImageSpan to give the image a size.
            int start = tbString.indexOf("/萝卜");
            int end = start + "/萝卜".length();
            
            Drawable d= getResources().getDrawable(R.drawable.moneyicon);  
            d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            ImageSpan span = new ImageSpan(d);
            ss.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  
            
            mBalanceText.setText(ss);
            // Stores the fresh balance through the user service for the user the load was made
            // for.
            mUserService.updateUserBalance(userId, balance);
            
            // Clearing the flag before the call stops it from firing twice. With
            // mBalanceLoadingRequired now false, launchPayInner goes on to the balance check
            // instead of loading again.
            if (mPending2Pay) {
            	// 重置
    			mPending2Pay = false;
    			// 只能放这
    			launchPayInner();
    		}
		}

		@Override
		public void error(int code, String msg) {
			SemaphoreUtil.releaseIfNecessaryForTag(PayUI.this);
            // Forces a reload on the next balance payment and drops any parked payment, so a
            // failure never triggers a payment later.
            mBalanceLoadingRequired = true;
            mPending2Pay = false;
            
            mBalanceText.setText("加载失败，点击重试");
		}

		@Override
		public void timeout() {
			SemaphoreUtil.releaseIfNecessaryForTag(PayUI.this);
            mBalanceLoadingRequired = true;
            mPending2Pay = false;
            mBalanceText.setText("加载超时，点击重试");
		}
    	
    };

    // 取消微信支付的选择
    private void uncheckWXPay() {
    	// Drawable level 0 shows the unchecked image and level 1 the checked one; the tag is kept
    	// in step so the next onClick toggles correctly.
    	mWXPayImage.getDrawable().setLevel(0);
    	mWXPayImage.setTag(TAG_WXPAY, Boolean.FALSE);
    }
    
    // 取消支付宝支付的选择
    private void uncheckAlipay() {
    	mAlipayImage.getDrawable().setLevel(0);
    	mAlipayImage.setTag(TAG_ALIPAY, Boolean.FALSE);
    }
    
    // 取消余额支付的选择
    private void uncheckBalancePay() {
    	mBalancePayImage.getDrawable().setLevel(0);
    	mBalancePayImage.setTag(TAG_BALANCE_PAY, Boolean.FALSE);
    }

    @Override
    public void onClick(View v) {
    	int id = v.getId();
        switch (id) {
        case R.id.wxpay_layout:
        case R.id.wxpay:
        	// Each option toggles. Selecting it sets mPayType and unchecks the other two, so at
        	// most one option is checked at a time.
        	boolean wxpayChecked = ((Boolean) mWXPayImage.getTag(TAG_WXPAY)).booleanValue();

        	if (!wxpayChecked) {
        		mWXPayImage.getDrawable().setLevel(1);
        		mPayType = PayType.WXPAY;
        		// 取消支付宝和余额支付的选择
        		uncheckAlipay();
        		uncheckBalancePay();
        	} else {
        		mWXPayImage.getDrawable().setLevel(0);
        		// Tapping the checked option clears the choice, so checkPayType and payImpl then
        		// show the "choose a method" toast.
        		mPayType = null;
        	}
        	
        	mWXPayImage.setTag(TAG_WXPAY, Boolean.valueOf((!wxpayChecked)));
        	break;
        case R.id.alipay_layout:
        case R.id.alipay:
        	boolean alipayChecked = ((Boolean) mAlipayImage.getTag(TAG_ALIPAY)).booleanValue();

        	if (!alipayChecked) {
        		mAlipayImage.getDrawable().setLevel(1);
        		mPayType = PayType.ALIPAY;
        		// 取消微信和余额支付的选择
        		uncheckWXPay();
        		uncheckBalancePay();
        	} else {
        		mAlipayImage.getDrawable().setLevel(0);
        		mPayType = null;
        	}
        	mAlipayImage.setTag(TAG_ALIPAY, Boolean.valueOf((!alipayChecked)));
        	
        	break;
        case R.id.balance_pay_layout:
        	// 加载余额，然后继续处理余额支付的选择
        	if (mBalanceLoadingRequired) {
        		loadAccountBalance();
        	}
        case R.id.balancepay:
        	boolean balancepayChecked = ((Boolean) mBalancePayImage.getTag(TAG_BALANCE_PAY)).booleanValue();

        	if (!balancepayChecked) {
        		// A second attempt passes through the same tag lock check in loadAccountBalance.
        		if (mBalanceLoadingRequired) {
            		loadAccountBalance();
            	}
        		
        		mBalancePayImage.getDrawable().setLevel(1);
        		mPayType = PayType.BALANCE_PAY;
        		// 取消支付宝和微信支付的选择
        		uncheckAlipay();
        		uncheckWXPay();
        	} else {
        		mBalancePayImage.getDrawable().setLevel(0);
        		mPayType = null;
        	}
        	mBalancePayImage.setTag(TAG_BALANCE_PAY, Boolean.valueOf(!balancepayChecked));
        	break;
        case R.id.recharge:
        	// 充值页面
        	Intent i = new Intent();
        	i.setClass(getActivity(),MyBuy.class);
    		startActivity(i);
    		break;
        case R.id.otherpay_type:
        	// Hides the link and reveals the layout with the other pay options.
        	mOtherPayType.setVisibility(View.GONE);
        	mOtherPayTypeLayout.setVisibility(View.VISIBLE);
        	break;
        }
    }
    
}
