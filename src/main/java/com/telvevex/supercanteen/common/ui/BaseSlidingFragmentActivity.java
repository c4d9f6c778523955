package com.telvevex.supercanteen.common.ui;

import android.os.Bundle;

import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.telvevex.supercanteen.application.SuperCanteenApplication;
import com.telvevex.supercanteen.common.utils.SystemTintManagerHelper;

/**
 * Sliding-menu base activity that adds each instance to the application's activity stack and
 * creates its tint helper in onCreate.
 */
public class BaseSlidingFragmentActivity extends SlidingFragmentActivity {

    private SystemTintManagerHelper mTintManagerHelper;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((SuperCanteenApplication) getApplication()).getActivityManagerStack()
                .addToStack(this);
        mTintManagerHelper = new SystemTintManagerHelper(this);
    }
    
    public void setTintColor(int color) {
        mTintManagerHelper.setTintColor(color);
    }
    
}
