/*
 * Runs the shake-for-a-dish screen. A shake stops listening, hides any open dialog, starts the
 * ripple animation and sends one request for a shake setting item for the canteen and period
 * chosen in the selection dialog. The request callbacks only record a result or an error code
 * while mTransactionValid holds. The decision is made when the ripple animation stops: it shows
 * the dish dialog on success or a mapped error message otherwise, and clears that flag so late
 * replies are ignored. Listening resumes when a result dialog is shown or closed, and items
 * accepted from the dish dialog go into a shopping cart that is handed to
 * ShoppingCart4ShakeDishUI.
 */
package com.telvevex.supercanteen.module.order.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.common.http.AbstractAsyncRequest;
import com.telvevex.supercanteen.common.http.HttpRequestCallbackAdapter;
import com.telvevex.supercanteen.common.ui.BaseActivity;
import com.telvevex.supercanteen.common.utils.CommonThreadPool;
import com.telvevex.supercanteen.common.utils.PreferencesWrapper;
import com.telvevex.supercanteen.common.utils.ShakeManager;
import com.telvevex.supercanteen.module.canteen.domain.Canteen;
import com.telvevex.supercanteen.module.merchant.domain.LoadDishShakeSettingItemRequest;
import com.telvevex.supercanteen.module.merchant.domain.Merchant;
import com.telvevex.supercanteen.module.merchant.domain.ShakeSettingItem;
import com.telvevex.supercanteen.module.merchant.ui.DishTimeAndCanteenSelectDialog;
import com.telvevex.supercanteen.module.merchant.ui.ShakeItemDialog;
import com.telvevex.supercanteen.module.order.domain.DishPeriod;
import com.telvevex.supercanteen.module.order.domain.ShoppingCart;
import com.telvevex.supercanteen.module.user.domain.UserDetail;
import com.telvevex.supercanteen.module.user.service.impl.SchoolProviderManager;
import com.telvevex.supercanteen.widget.CommonTitle;
import com.telvevex.supercanteen.widget.DynamicRippleView;
import com.telvevex.supercanteen.widget.dialog.CommonDialog;

/**
 * 摇菜页面
 * <p/>
 * |----- 摇一摇页面<br>
 */
public class ShakeUI extends BaseActivity {

    /**
     * Passed to startRippleAnimation on each shake. The outcome is decided only when the animation
     * stops, so any reply that has not arrived by then is treated as a timeout.
     */
    private static final int RIPPLE_ANIMATION_DELAY = 3000;
    /**
     * Maps codes from ShakeRequestError to the text shown in the error dialog; a code absent from
     * it falls back to the ERROR_SYSTEM_BUSY text.
     */
    private static final SparseArray<String> ERROR_MAPPING = new SparseArray<String>(8);
    private ShakeManager mShakeManager;
    /**
     * Restored from saved state or taken from the canteen passed in, then recomputed from the
     * selection dialog before each request; it is 0 when no canteen is chosen.
     */
    private int mCurrentCanteenId;
    private Canteen mCurrentCanteen;
    private DishPeriod mCurrentDishPeriod;
    private ShakeSettingItem mCurrentShakeSettingItem;
    private Merchant mMerchant;
    /**
     * Sent with each request. It stays 0 until a successful reply sets it from the returned item,
     * or until it is restored from saved state, so later shakes carry the merchant of the previous
     * hit.
     */
    private int mCurrentMerchantId;
    /**
     * Read from the intent with default 0 and handed to the selection dialog; the cart screen gets
     * the dialog's current value rather than this field.
     */
    private int todayOrTomorrow;
    private DishTimeAndCanteenSelectDialog mTimeAndCanteenSelectDialog;
    private ShakeItemDialog mDishShakeItemDialog;
    private CommonTitle mTitleBar;
    private DynamicRippleView mRippleView;
    /**
     * Set true when a request is sent and false when the ripple animation stops. Callbacks
     * arriving while it is false change nothing, so a reply that comes after the result was shown
     * cannot overwrite it.
     */
    private boolean mTransactionValid;
    private boolean mShouldStartShakeListen;
    private ShoppingCart<ShakeSettingItem> mShoppingCart;
    private Dialog mShakeErrorDialog;
    /**
     * True once a successful reply is recorded; the ripple stop callback reads it and resets it to
     * false.
     */
    private boolean mLoadComplete;
    private PreferencesWrapper mPreferences;
    private int mCurrentErrorCode;  //当前的错误代码，默认是0
    private ImageView mShoppingCartImage;
    private UserDetail mCurrentUserDetail;
    static {
        // ERROR_NO_SETTING and ERROR_NO_MERCHANT share the same message.
        ERROR_MAPPING.put(ShakeRequestError.ERROR_NO_SETTING, "商家未设置摇一摇");
        ERROR_MAPPING.put(ShakeRequestError.ERROR_NOT_ENOUGH, "菜品被抢光了");
        ERROR_MAPPING.put(ShakeRequestError.ERROR_NO_MERCHANT, "商家未设置摇一摇");
        ERROR_MAPPING.put(ShakeRequestError.ERROR_BAD_LUCK , "运气不好，没有摇到");
        ERROR_MAPPING.put(ShakeRequestError.ERROR_PARAM_ERROR , "请求参数错误");
        ERROR_MAPPING.put(ShakeRequestError.ERROR_SYSTEM_BUSY, "系统正忙，请稍后再试");
        ERROR_MAPPING.put(ShakeRequestError.ERROR_TIMEOUT, "超时了");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPreferences = new PreferencesWrapper(this);
        mShoppingCart = new ShoppingCart<ShakeSettingItem>(this); // 初始化购物车
        // A non-null bundle means the activity is being recreated, so the selection comes from the
        // keys written in onSaveInstanceState instead of the intent. Objects that were saved only
        // when non-null come back as null when absent.
        if (savedInstanceState != null) {
            mCurrentMerchantId = savedInstanceState.getInt("mCurrentMerchantId");
            mCurrentCanteenId = savedInstanceState.getInt("mCurrentCanteenId");
            todayOrTomorrow = savedInstanceState.getInt("todayOrTomorrow");
            mCurrentErrorCode = savedInstanceState.getInt("mCurrentErrorCode");
            mCurrentDishPeriod = (DishPeriod) savedInstanceState
                    .getSerializable("mCurrentDishPeriod");
            mCurrentShakeSettingItem = (ShakeSettingItem) savedInstanceState
                    .getSerializable("mCurrentShakeSettingItem");
            mCurrentCanteen = (Canteen) savedInstanceState.getSerializable("mCurrentCanteen");
        } else {
            // 食堂设置
            todayOrTomorrow = getIntent().getIntExtra("todayOrTomorrow", 0);
            // The canteen and period arrive as keys into CommonThreadPool's transfer store rather
            // than as extras. The canteen is dereferenced directly, so this path needs the sender
            // to have stored one under that key.
            mCurrentCanteen = (Canteen) CommonThreadPool.getTransferedObject(getIntent().getStringExtra("canteen_transferkey"), 10000L);
            mCurrentCanteenId = mCurrentCanteen.getCanteenId();
            mCurrentDishPeriod = (DishPeriod) CommonThreadPool.getTransferedObject(getIntent()
                    .getStringExtra("dish_period_transferkey"), 10000L);
        }

        // Listening starts only at the end of onCreate, after initView, because onShake uses
        // mRippleView, which initView assigns.
        mShakeManager = new ShakeManager(this);
        mShakeManager.setShakeStrength(7);
        // 摇动事件
        mShakeManager.setOnShakeListener(new ShakeManager.OnShakeListener() {

            @Override
            public void onShake(double shakeValue) {
                // Open dialogs are cleared and listening stops before the request goes out, so a
                // second shake cannot start another request while this one is pending;
                // showDishDialog or showErrowDialog turns listening back on when the animation
                // ends.
                if (mTimeAndCanteenSelectDialog != null) {
                    mTimeAndCanteenSelectDialog.hide();
                }
                if (mDishShakeItemDialog != null) {
                    mDishShakeItemDialog.dismiss();
                }
                if (mShakeErrorDialog != null) {
                    mShakeErrorDialog.hide();
                }
                mShakeManager.stopListen();
                mRippleView.startRippleAnimation(RIPPLE_ANIMATION_DELAY);
                loadShakeSetting();
            }
        });

        // 设置布局
        View contentView = View.inflate(this, R.layout.shake_dish, null);
        // This must come before the selection dialog and initView below, which both look up views
        // in this layout.
        setContentView(contentView);

        // 时间和食堂选择对话框
        mTimeAndCanteenSelectDialog = new DishTimeAndCanteenSelectDialog(this,
                contentView, findViewById(R.id.dishperiodandcanteen),
                todayOrTomorrow, mCurrentDishPeriod, mCurrentCanteen);
        mTimeAndCanteenSelectDialog
                .setOnCloseListener(new DishTimeAndCanteenSelectDialog.OnCloseListener() {

                    @Override
                    public void onClose() {
                        // Closing the selection dialog turns listening back on.
                        mShouldStartShakeListen = true;
                        mShakeManager.startListen();
                    }
                });

        // 摇一摇成功后，用户出去选择的菜单对话框
        mDishShakeItemDialog = new ShakeItemDialog(this);
        mDishShakeItemDialog.setShakeActionListener(new ShakeItemDialog.ShakeActionListener() {

            @Override
            public void addToShoppingCart() {
               // The per-order limit comes from preferences with default 0. An item is added only
               // while the count after adding stays within it: with a limit of 3 and 3 items
               // already in the cart, 3+1>3 shows the toast and nothing is added. With the default
               // 0, every attempt is refused.
               int dishThresholdPerOrder =  mPreferences.getPreferencesIntValue(
                       "com.mootop.dish_threshold_per_order", 0);
                if(mShoppingCart.getTotalItemCount()+1>dishThresholdPerOrder){
                    Toast.makeText(ShakeUI.this, String.format("每个订单最多只能选择%d个菜", dishThresholdPerOrder),Toast.LENGTH_SHORT).show();
                }else{
                    // 添加购物车
                    mShoppingCart.incrementItem(0, mCurrentShakeSettingItem);
                }
                // Runs whether or not the item was added, so the cart icon is switched whenever
                // the cart holds at most one item, including right after the first item goes in.
                if(mShoppingCart.getTotalItemCount()<=1){
                    mShoppingCartImage.setImageResource(R.drawable.shoppingcart_layer);
                }
            }

            // Goes through the same limit check as adding. If the cart is still empty afterwards,
            // launchShoppingCartUI only shows a toast; otherwise it opens the cart screen and
            // finishes this one.
            @Override
            public void payImmediate() {
                // 添加到购物车
                addToShoppingCart();
                // 支付UI
                launchShoppingCartUI();
            }
        });

        // Any way of closing the dish dialog turns listening back on.
        mDishShakeItemDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                // 重新开启摇一摇
                mShakeManager.startListen();

            }
        });
        initView();
        mShakeManager.startListen();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the stop in onPause, so shake listening follows the screen's visible
        // lifetime.
        mShakeManager.startListen();
    }

    @Override
    protected void onPause() {
        mRippleView.stopRippleAnimation();
        mShakeManager.stopListen();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The listener is removed before the shake manager is destroyed.
        mRippleView.quit();
        mShakeManager.removeOnShakeListener();
        mShakeManager.destroy();
        super.onDestroy();
    }

    /**
     * Reads the same keys that onCreate already read from the same bundle, so the fields end up
     * with the same values; a missing key yields 0 or null.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mCurrentMerchantId = savedInstanceState.getInt("mCurrentMerchantId");
        mCurrentCanteenId = savedInstanceState.getInt("mCurrentCanteenId");
        todayOrTomorrow = savedInstanceState.getInt("todayOrTomorrow");
        mCurrentErrorCode = savedInstanceState.getInt("mCurrentErrorCode");
        mCurrentDishPeriod = (DishPeriod) savedInstanceState.getSerializable("mCurrentDishPeriod");
        mCurrentShakeSettingItem = (ShakeSettingItem) savedInstanceState
                .getSerializable("mCurrentShakeSettingItem");
        mCurrentCanteen = (Canteen) savedInstanceState.getSerializable("mCurrentCanteen");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The int fields are always written, with 0 meaning unset; the object fields are written
        // only when set.
        super.onSaveInstanceState(outState);
        outState.putInt("mCurrentMerchantId", mCurrentMerchantId);
        outState.putInt("mCurrentCanteenId", mCurrentCanteenId);
        outState.putInt("todayOrTomorrow", todayOrTomorrow);
        outState.putInt("mCurrentErrorCode", mCurrentErrorCode);
        if (mCurrentDishPeriod != null) {
            outState.putSerializable("mCurrentDishPeriod", mCurrentDishPeriod);
        }
        if (mCurrentShakeSettingItem != null) {
            outState.putSerializable("mCurrentShakeSettingItem", mCurrentShakeSettingItem);
        }
        if (mCurrentCanteen != null) {
            outState.putSerializable("mCurrentCanteen", mCurrentCanteen);
        }
    }

    private void initView() {
        // 顶部栏
        mTitleBar = (CommonTitle) findViewById(R.id.title);
        mShoppingCartImage = mTitleBar.getEndIcon();
        mRippleView = (DynamicRippleView) findViewById(R.id.ripple);
        // The outcome of a shake is settled here, after the animation has run; mTransactionValid
        // is cleared first so that replies arriving later are dropped.
        mRippleView.setOnRippleAnimationStop(new DynamicRippleView.OnRippleAnimationStop() {

            @Override
            public void onAnimationStop() {
                mTransactionValid = false;
                if(mLoadComplete){ //加载完成
                    //显示菜品
                    mCurrentErrorCode = 0;
                    showDishDialog();
                }else{
                    // If neither a reply nor an error code has arrived by the time the animation
                    // stops, it counts as a timeout. An unmapped code falls back to the busy text:
                    // 8003 shows the bad-luck message, while 500 shows the system-busy one.
                    if(mCurrentErrorCode==0){ // 没有设置错误代码设置为超时
                        mCurrentErrorCode = ShakeRequestError.ERROR_TIMEOUT;
                    }
                    String errorMessage = ERROR_MAPPING.get(mCurrentErrorCode,
                            ERROR_MAPPING.get(ShakeRequestError.ERROR_SYSTEM_BUSY));
                    // Cleared before the dialog is shown, so the next shake starts again from 0.
                    mCurrentErrorCode = 0;
                    showErrowDialog(errorMessage);
                }
                // Reset for both outcomes, so the next shake needs its own reply.
                mLoadComplete = false; // 重置
            }
        });
        mTitleBar.setEndIconOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                launchShoppingCartUI();
            }
        });
    }

    /**
     * An empty cart only shows a toast. Otherwise the cart is handed to ShoppingCart4ShakeDishUI
     * through a transfer key, together with the merchant of the last hit and the period and day
     * currently selected in the dialog, and this screen finishes.
     */
    private void launchShoppingCartUI() {
        if (mShoppingCart.getTotalItemCount() == 0) { // 购物车没有数据
            Toast.makeText(this, "请先摇菜", Toast.LENGTH_SHORT).show();
        } else {
            Intent i = new Intent();
            i.setClass(this, ShoppingCart4ShakeDishUI.class);
            i.putExtra("merchant", mMerchant);
            i.putExtra("period", mTimeAndCanteenSelectDialog.getCurrentDishPeriod());
            i.putExtra("today_or_tomorrow", mTimeAndCanteenSelectDialog.getTodayOrTomorrow());
            i.putExtra("shopping_cart_transfer_key",
                    CommonThreadPool.asyncTransferObject(mShoppingCart));
            startActivity(i);
            finish();
        }
    }

    /**
     * 显示摇一摇菜对话框
     */
    private void showDishDialog() {
        // Listening is turned back on before the dialog appears, so shaking while it is open
        // dismisses it and starts a new round.
        mShakeManager.startListen();
        // runOnUiThread runs the block at once when already on the main thread and posts it
        // otherwise, so the dialog is only touched on the main thread, whichever thread the
        // animation callback uses.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mDishShakeItemDialog.setShakeItem(mCurrentShakeSettingItem);
                mDishShakeItemDialog.show();
            }
        });
    }

    /**
     *  显示引起错误的对话框
     * @param msg  错误提示信息
     */
    private void showErrowDialog(final String msg) {
        mShakeManager.startListen();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The error dialog is built once and reused; later calls only replace its text.
                if (mShakeErrorDialog == null) { // 错误对话框尚未创建
                    mShakeErrorDialog = new CommonDialog(ShakeUI.this);
                    mShakeErrorDialog.setContentView(R.layout.shake_error);
                    mShakeErrorDialog.findViewById(R.id.close).setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    mShakeErrorDialog.dismiss();
                                    mShakeManager.startListen();
                                }
                            });
                    mShakeErrorDialog.setCanceledOnTouchOutside(false); // 点击外部不能取消错误对话框
                }
                TextView mShakeErrorTextView = (TextView) mShakeErrorDialog
                        .findViewById(R.id.text);
                // Every message gets the same try-again line appended.
                mShakeErrorTextView.setText(msg.concat("\n继续摇动手机再试一次吧！"));
                mShakeErrorDialog.show();
            }
        });

    }

    /**
     * 加载摇一摇数据
     *
     */
    private void loadShakeSetting() {
        // Opens a new round; replies are accepted from here until the ripple animation stops.
        mTransactionValid = true;
        final LoadDishShakeSettingItemRequest request = new LoadDishShakeSettingItemRequest();
        final AbstractAsyncRequest<?, ?, ShakeSettingItem> requestHandle = new AbstractAsyncRequest<Object, Object, ShakeSettingItem>(
                this, request);
        requestHandle.setHttpRequestCallback(new HttpRequestCallbackAdapter<ShakeSettingItem>() {

            @Override
            public void notifySingleObject(ShakeSettingItem singleObject) {
                // The one-argument form is routed to the two-argument one with status 0, so both
                // paths record the result the same way.
                notifySingleObject(0, singleObject);
            }

            @Override
            public void notifySingleObject(int status, ShakeSettingItem singleObject) {
                // Success stores the item, its merchant id for the next request and its merchant
                // for the cart screen; nothing is shown until the animation stops.
                if (mTransactionValid) {
                    mLoadComplete = true;
                    mCurrentShakeSettingItem = singleObject;
                    mCurrentMerchantId = singleObject.getMerchantId();
                    mMerchant = singleObject.getMerchant();
                }
            }

            @Override
            public void notifyError(int status, String errorText) {
                if (mTransactionValid) {
                    // The status is kept for the stop callback to look up in ERROR_MAPPING.
                    mCurrentErrorCode = status;
                }
            }

            @Override
            public void notifyTimeout() {
                if (mTransactionValid) {
                    mCurrentErrorCode = ShakeRequestError.ERROR_TIMEOUT;
                }
            }
        });
        request.setRequestHandle(requestHandle);
        // The canteen and period are those chosen in the selection dialog, which starts from the
        // ones this screen was opened with.
        mCurrentCanteen = mTimeAndCanteenSelectDialog.getCurrentCanteen();
        mCurrentCanteenId = mCurrentCanteen != null ? mCurrentCanteen.getCanteenId() : 0;
        mCurrentDishPeriod = mTimeAndCanteenSelectDialog.getCurrentDishPeriod();
        request.setCanteenId(mCurrentCanteenId);
        request.setMerchantId(mCurrentMerchantId);
        request.setPeriod(mCurrentDishPeriod);
        // SINGLE_OBJECT parsing is what makes the callbacks above receive one ShakeSettingItem.
        requestHandle.setParseType(AbstractAsyncRequest.ParseType.SINGLE_OBJECT);
        request.setSchoolId(SchoolProviderManager.getCurrentSchool().getSchoolId());
        request.sendRequest();
    }

    /**
     * These are the codes the request reports through notifyError, plus ERROR_TIMEOUT, which is
     * also set locally when no reply arrived; each has its own entry in ERROR_MAPPING.
     */
    interface ShakeRequestError {
        int ERROR_NO_SETTING = 8000;
        int ERROR_NOT_ENOUGH = 8001;
        int ERROR_NO_MERCHANT = 8002;
        int ERROR_BAD_LUCK = 8003;
        int ERROR_PARAM_ERROR = 8100;
        int ERROR_SYSTEM_BUSY = 8200;
        int ERROR_TIMEOUT = 8300;
    }
}
