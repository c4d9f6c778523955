/*
 * Shows the active user's account page: nickname, phone number and a balance line that loads
 * asynchronously. The user comes from UserServiceImpl in onCreate, and the balance request goes
 * through UserUtil, whose callback rewrites the balance text. After an error or timeout the
 * balance text becomes a tap-to-retry target. The account row opens CarryTaskAccountUserUI with
 * the order id, nickname and phone, and the withdraw label only shows a toast.
 */
package com.telvevex.supercanteen.module.order.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.common.ui.BaseActivity;
import com.telvevex.supercanteen.common.utils.ToastUtil;
import com.telvevex.supercanteen.module.user.domain.User;
import com.telvevex.supercanteen.module.user.service.UserUtil;
import com.telvevex.supercanteen.module.user.service.impl.UserServiceImpl;

/**
 * 帐号信息
 */
public class CarryTaskAccountUI extends BaseActivity {
    /**
     * 帐号余额
     */
    private TextView mBalanceText;
    /**
     * Loaded once in onCreate; the user id for balance requests and the name and phone shown and
     * forwarded all come from this instance.
     */
    private User mActiveUser;
    private UserUtil mUserUtil;
    /**
     * True only after an error or timeout; it starts false, so taps during the first load or after
     * a success do nothing.
     */
    private boolean mBalanceLoadPending;
    /**
     * Taken from the "order_id" extra, null if the extra is absent, and only passed on to
     * CarryTaskAccountUserUI.
     */
    private String orderId = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUserUtil = new UserUtil(this);
        // The callback field is initialised with the instance, before onCreate, so it is non-null
        // here and is registered before the first loadAccountBalance.
        mUserUtil.setUserBalanceLoadCallback(mBalanceLoadCallback);
        setContentView(R.layout.carry_task_account);

        orderId = getIntent().getStringExtra("order_id");
        UserServiceImpl userService = new UserServiceImpl(this);
        mActiveUser = userService.loadActiveUser();
        Log.i("----loadActiveUser", mActiveUser.toString());
        // Must run before the text is set below, because it assigns mBalanceText.
        initView();

        mBalanceText.setText(String.format("%s(%s)", getString(R.string.account_balance), "正在加载..."));
        mUserUtil.loadAccountBalance(mActiveUser.getUserId());
    }

    private void initView() {
        mBalanceText = (TextView) findViewById(R.id.balance);
        mBalanceText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mBalanceLoadPending) {
                    mBalanceText.setText(String.format("%s(%s)", getString(R.string.account_balance), "正在加载..."));
                    mUserUtil.loadAccountBalance(mActiveUser.getUserId());
                }
            }
        });
        // Opening the detail page passes the order id through unchanged, which may be null.
        LinearLayout mLinearLayout_account_user = (LinearLayout) findViewById(R.id.account_user); // 可以进入至 CarryTaskAccountUserUI
        TextView mTextView_account_name = (TextView) findViewById(R.id.account_name);
        TextView mTextView_account_phone = (TextView) findViewById(R.id.account_phone);
        TextView mTextView_withdraw_cash = (TextView) findViewById(R.id.withdraw_cash);
        TextView mTextView_unwrap = (TextView) findViewById(R.id.unwrap);

        mLinearLayout_account_user.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent_account_user = new Intent(getApplicationContext(), CarryTaskAccountUserUI.class);
                intent_account_user.putExtra("order_id", orderId);
                intent_account_user.putExtra("Nickname", mActiveUser.getNickname());
                intent_account_user.putExtra("Msisdn", mActiveUser.getMsisdn());
                startActivity(intent_account_user);
            }
        });
        // 提现功能待打造中
        mTextView_withdraw_cash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToastUtil.toast(getApplicationContext(), "提现功能正在努力打造中，即将上线！");
            }
        });

        mTextView_account_name.setText(mActiveUser.getNickname());
        mTextView_account_phone.setText(mActiveUser.getMsisdn());
    }

    private final UserUtil.UserBalanceLoadCallback mBalanceLoadCallback = new UserUtil.UserBalanceLoadCallback() {
        @Override
        public void balanceLoaded(String userId, float balance) {
            mBalanceLoadPending = false;
            // The balance shows with two decimals; e.g. 12.5 becomes 12.50 followed by the
            // currency unit.
            mBalanceText.setText(String.format("%s(%.2f元)", getString(R.string.account_balance), balance));
        }

        @Override
        public void error(int errCode, String errMsg) {
            // Setting the flag turns the balance text into a retry button for the click handler in
            // initView.
            mBalanceLoadPending = true;
            mBalanceText.setText(String.format("%s(%s)", getString(R.string.account_balance), "点击重新加载"));
        }

        @Override
        public void timeout() {
            // A timeout is handled exactly like an error, with the same retry prompt.
            mBalanceLoadPending = true;
            mBalanceText.setText(String.format("%s(%s)", getString(R.string.account_balance), "点击重新加载"));
        }
    };
}
