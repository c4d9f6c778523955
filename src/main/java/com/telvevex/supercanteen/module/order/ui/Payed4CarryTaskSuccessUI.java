/*
 * Success screen after paying for a carry task. It fetches the CarryTask handed over through
 * CommonThreadPool, using the key from the intent extra. It then shows the reward layout with the
 * task's stones, hides the meal-collar entry and shows an entry to historical orders.
 */
package com.telvevex.supercanteen.module.order.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.common.utils.CommonThreadPool;
import com.telvevex.supercanteen.common.utils.UiUtil;
import com.telvevex.supercanteen.module.order.domain.CarryTask;

public class Payed4CarryTaskSuccessUI extends PayedSuccessUI {
    private CarryTask mCarryTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The key comes from the starting intent, and 10000L is passed through unchanged;
        // mCarryTask must be non-null for the stone text below.
        mCarryTask = (CarryTask) CommonThreadPool.getTransferedObject(
                getIntent().getStringExtra("order_with_carrytask_success_transfer_key"), 10000L);
        
        // 设置跑腿奖励布局可见
        findViewById(R.id.reward_layout).setVisibility(View.VISIBLE);
        
        // 领取饭贴信息tab不可见
        findViewById(R.id.enter_info_collar_meal).setVisibility(View.GONE);
        // 进入历史订单tab可见
        findViewById(R.id.enter_into_historical_orders).setVisibility(View.VISIBLE);
        
        TextView reward = (TextView) findViewById(R.id.reward);
        reward.setText(getString(R.string.stone_pattern, mCarryTask.getStones()));
        
        findViewById(R.id.enter_into_historical_orders).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                UiUtil.launchOrderListMainUI(Payed4CarryTaskSuccessUI.this);
                // Finishing means Back from the order list does not return to this success screen.
                Payed4CarryTaskSuccessUI.this.finish();
            }
        });
    }
}
