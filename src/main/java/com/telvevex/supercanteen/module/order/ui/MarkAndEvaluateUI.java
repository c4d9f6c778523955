/*
 * Lets the user rate each dish of an order with one to five stars and an optional text comment,
 * then uploads the ratings. The order is fetched from CommonThreadPool under a key passed in the
 * intent. The list adapter binds one row per order detail, and both star taps and text edits write
 * into mCommentMapping. On submit, the entries that carry content are sent in one
 * UploadMarkAndEvaluteRequest, guarded by a thread lock and a progress dialog. On success, or when
 * the server reports the order as already commented, the order is marked commented, listeners are
 * notified and the screen closes after a short delay.
 */
package com.telvevex.supercanteen.module.order.ui;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.common.ViewHolder;
import com.telvevex.supercanteen.common.http.AbstractAsyncRequest;
import com.telvevex.supercanteen.common.http.HttpRequestCallbackAdapter;
import com.telvevex.supercanteen.common.ui.BaseActivity;
import com.telvevex.supercanteen.common.ui.adapter.GenericArrayAdapter;
import com.telvevex.supercanteen.common.utils.CommonThreadPool;
import com.telvevex.supercanteen.common.utils.DialogUtil;
import com.telvevex.supercanteen.common.utils.SemaphoreUtil;
import com.telvevex.supercanteen.common.utils.UriUtil;
import com.telvevex.supercanteen.common.utils.reflection.Reflector;
import com.telvevex.supercanteen.module.dish.domain.Dish;
import com.telvevex.supercanteen.module.dish.domain.DishComment;
import com.telvevex.supercanteen.module.order.domain.Order;
import com.telvevex.supercanteen.module.order.domain.OrderDetail;
import com.telvevex.supercanteen.module.order.domain.ShoppingAble;
import com.telvevex.supercanteen.module.order.domain.UploadMarkAndEvaluteRequest;
import com.telvevex.supercanteen.module.order.service.OrderStatusListenerManager;
import com.telvevex.supercanteen.module.user.domain.User;
import com.telvevex.supercanteen.module.user.service.AvatarUtil;
import com.telvevex.supercanteen.module.user.service.IUserService;
import com.telvevex.supercanteen.module.user.service.impl.UserServiceImpl;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.telvevex.supercanteen.widget.listview.XListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MarkAndEvaluateUI extends BaseActivity implements View.OnClickListener {

    /**
     * Tag key for the row view stored on each star, so the shared click listener can redraw that
     * row's stars.
     */
    private static final int TAG_CONVERT_VIEW = 1 << 29;

    /**
     * Tag key for the dish stored on each star; it is one below TAG_CONVERT_VIEW so the two keys
     * differ.
     */
    private static final int TAG_DISH = TAG_CONVERT_VIEW - 1;

    private XListView mListView;

    private GenericArrayAdapter<OrderDetail<ShoppingAble>> mAdapter;

    private Order<ShoppingAble> mOrder;

    private IUserService mUserService;

    private Handler mHandler;

    /**
     * Ratings collected on this screen, keyed by the id passed to updateDishStarLevel or
     * updateDishComment; whichever of the two runs first creates the entry.
     */
    private HashMap<String, DishComment> mCommentMapping = new HashMap<String, DishComment>(4);
    
    private boolean mChanged; //此次评价与上次相比是否有改变

    /**
     * Posted after a successful or already-commented submission, so the toast stays visible for
     * 1500 ms before the activity closes.
     */
    private final Runnable mFinishTask = new Runnable() {
        public void run() {
            finish();
        }
    };

    /**
     * Releases the thread-bound progress dialog and submit lock that markAndEvaluteImpl may have
     * taken, before the activity is torn down.
     */
    protected void onDestroy() {
        DialogUtil.clearThreadDialog();
        SemaphoreUtil.clearThreadLock();
        super.onDestroy();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The caller must already have stored the order in CommonThreadPool under the key in this
        // intent extra; every adapter method and the submit path read mOrder.
        mOrder = (Order<ShoppingAble>) CommonThreadPool.getTransferedObject(getIntent()
                .getStringExtra("mark_and_evalute_order_key"), 10000L);
        mUserService = new UserServiceImpl(this);
        mHandler = new Handler();
        setContentView(R.layout.mark_and_evalute);
        // Keeps the keyboard hidden on entry even though each row has a comment field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        initView();
    }


    @SuppressWarnings("rawtypes")
	private void initView() {
        mListView = (XListView) findViewById(R.id.dishlist);
        mListView.setPullRefreshEnable(false);
        mListView.setPullLoadEnable(false);
        mAdapter = new GenericArrayAdapter<OrderDetail<ShoppingAble>>(this,
                R.layout.mark_and_evalute_item) {

            // Count and items come straight from the order's detail list rather than from the
            // adapter's own storage; a null list shows no rows.
            @Override
            public int getCount() {
                return mOrder.getDetailList() != null ? mOrder.getDetailList().size() : 0;
            }

            @Override
            public OrderDetail<ShoppingAble> getItem(int position) {
                return mOrder.getDetailList().get(position);
            }

            @Override
            protected void bindView(int position, View view, OrderDetail<ShoppingAble> detail) {
                final ShoppingAble dish = detail.getCommodity();
                ImageView dishIcon = ViewHolder.get(view, R.id.dish_icon);
                TextView dishname = ViewHolder.get(view, R.id.dishname);
                TextView merchantName = ViewHolder.get(view, R.id.merchantName);
                TextView commentView = ViewHolder.get(view, R.id.comment);
                // Prior rating for this dish, looked up by shopping id, so edits survive when the
                // row is scrolled away and bound again.
                DishComment dishComment = mCommentMapping.get(dish.getShoppingId());
                
                //清除掉edittext上老的listener,否则在adapter反复调用时，edittext上会叠加多个TextWatcher实例
                try {
                    //通过反射取得mListeners属性并清空老的listener
                    ((List) Reflector.getFieldInvoker("mListeners", TextView.class, ArrayList.class)
                            .invoke(commentView)).clear();
                } catch (NoSuchFieldException e1) {
                    e1.printStackTrace();
                } catch (RuntimeException e1) {
                }
                
                // The watcher captures this row's dish, so after the view is recycled each
                // keystroke updates the dish now shown, not the one bound earlier.
                commentView.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Only non-empty text marks the evaluation as changed, but the text is
                        // stored even when it is cleared.
                        if(!TextUtils.isEmpty(s.toString())) {
                            mChanged = true;
                        }
                        updateDishComment(dish.getShoppingId(), s.toString());
                    }
                });
                // Runs after the watcher is attached, so restoring the text also fires
                // afterTextChanged and creates an entry for this dish in mCommentMapping; entries
                // with no content are dropped at submit.
                commentView.setText(dishComment != null ? dishComment.getComment() : null);
                if (!TextUtils.isEmpty(dish.getThumbnail())) {
                    ImageLoader.getInstance().displayImage(UriUtil.formatUri(dish.getThumbnail()),
                            dishIcon, AvatarUtil.mDisplayImageOptions);
                } else {
                    dishIcon.setImageResource(R.drawable.default_dish_icon);
                }
                dishname.setText(dish.getName());
                merchantName.setText(dish.getMerchantName());

                // A star level the user already set takes priority; otherwise the dish's own level
                // is truncated to int, e.g. 3.7 shows three stars.
                int level = dishComment != null && dishComment.getLevel() > 0 ? dishComment
                        .getLevel() : (int) dish.getLevel();
                setStarLevel(view, level);
                // Each star keeps its dish and row in tags, so mStartClickListener can work from
                // the clicked view alone; stars are found by the tags star_1 to star_5 in the item
                // layout.
                for (int i = 1; i <= 5; i++) {
                    ImageView starView = (ImageView) view.findViewWithTag("star_"
                            + i);
                    starView.setTag(TAG_DISH, dish);
                    starView.setTag(TAG_CONVERT_VIEW, view);
                    starView.setOnClickListener(mStartClickListener);
                }
            }
        };
        mListView.setAdapter(mAdapter);
        // With a single row the divider would only add empty space, so it is removed.
        if (mAdapter.getCount() <= 1) {
            mListView.setDividerHeight(0);
        }
        findViewById(R.id.submit).setOnClickListener(this);
    }

    /**
     * The star number comes from the view tag: star_4 parses to 4, which redraws stars one to four
     * and stores level 4 for the dish.
     */
    private final View.OnClickListener mStartClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            View convertView = (View) v.getTag(TAG_CONVERT_VIEW);
            Dish dish = (Dish) v.getTag(TAG_DISH);
            int level = Integer.parseInt(((String) v.getTag()).replace("star_",
                    ""));
            setStarLevel(convertView, level);
            updateDishStarLevel(dish.getDishId(), level);
            mChanged = true;
        }
    };

    /**
     * Creates the entry on first use, so a star tap before any text still yields a DishComment;
     * calling it again only overwrites the level.
     */
    private void updateDishStarLevel(String dishId, int level) {
        DishComment dishComment = mCommentMapping.get(dishId);
        if (dishComment == null) {
            dishComment = new DishComment();
            dishComment.setDishId(dishId);
            mCommentMapping.put(dishId, dishComment);
        }
        dishComment.setLevel(level);
    }

    private void updateDishComment(String dishId, String comment) {
        DishComment dishComment = mCommentMapping.get(dishId);
        if (dishComment == null) {
            dishComment = new DishComment();
            dishComment.setDishId(dishId);
            mCommentMapping.put(dishId, dishComment);
        }
        dishComment.setComment(comment);
    }

    /**
     * Sets drawable level 1 on the first level stars and 0 on the rest, e.g. level 2 sets stars 1
     * and 2 and clears 3 to 5; a level of 0 or below clears all five.
     */
    private void setStarLevel(View view, int level) {
        for (int i = 0; i < 5; i++) {
            ImageView starView = (ImageView) view.findViewWithTag("star_"
                    + (i + 1));
            if (i < level) {
                starView.getDrawable().setLevel(1);
            } else {
                starView.getDrawable().setLevel(0);
            }
        }
    }

    private void markAndEvaluteImpl() {
        // Nothing is sent unless at least one entry exists and a star was tapped or non-empty text
        // was typed.
        if(mCommentMapping.isEmpty() || !mChanged) {
            Toast.makeText(this, "您没有作任何评价", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // When a submission is already running, tryThreadLock fails and this call does nothing;
        // each callback below releases the lock.
        if (SemaphoreUtil.tryThreadLock()) {
            DialogUtil.showProgressDialog(this, "提示", "正在提交评价");
            User currentUser = mUserService.loadActiveUser();
            ArrayList<DishComment> dishCommentList = new ArrayList<DishComment>(
                    mCommentMapping.size());
            for (DishComment comment : mCommentMapping.values()) {
                // Skips dishes with neither text nor a positive star level, such as the entries
                // created when rows are bound.
                if (TextUtils.isEmpty(comment.getComment()) && comment.getLevel() <= 0) {
                    continue;
                }
                // Each comment that is sent is stamped with the active user's id.
                comment.setUserId(currentUser.getUserId());
                dishCommentList.add(comment);
            }
            UploadMarkAndEvaluteRequest request = new UploadMarkAndEvaluteRequest();
            request.setOrderId(mOrder.getOrderId());
            request.setDishCommentList(dishCommentList);

            AbstractAsyncRequest<?, ?, String> requestHandle = new AbstractAsyncRequest<Object, Void, String>(
                    this, request);
            requestHandle.setHttpRequestCallback(new HttpRequestCallbackAdapter<String>() {
                public void notifyPrimitiveResult(String message, String result) {
                    SemaphoreUtil.releaseIfNecessaryForThreadLock();
                    DialogUtil.dismissProgressDialog();
                    // Marking the order commented locally makes a later tap on submit show the
                    // already-evaluated toast instead of sending again.
                    mOrder.setCommentStatus(1);
                    OrderStatusListenerManager.fireOrderCommented(mOrder.getOrderId());
                    mHandler.postDelayed(mFinishTask, 1500);
                }

                @Override
                public void notifyError(int code, String desc) {
                    SemaphoreUtil.releaseIfNecessaryForThreadLock();
                    DialogUtil.dismissProgressDialog();
                    // 1: 订单已评价过
                    if (code == 1) {
                        Toast.makeText(MarkAndEvaluateUI.this, desc, 0).show();
                        mOrder.setCommentStatus(1);
                        OrderStatusListenerManager.fireOrderCommented(mOrder.getOrderId());
                        mHandler.postDelayed(mFinishTask, 1500);
                    } else {
                        Toast.makeText(MarkAndEvaluateUI.this, desc, 0).show();
                    }
                }

                @Override
                public void notifyTimeout() {
                    // A timeout only shows a message and unlocks, which leaves the order
                    // uncommented so the user can submit again.
                    Toast.makeText(MarkAndEvaluateUI.this, "提交评价超时", 0).show();
                    SemaphoreUtil.releaseIfNecessaryForThreadLock();
                    DialogUtil.dismissProgressDialog();
                }
            });
            request.setRequestHandle(requestHandle);
            requestHandle.setParseType(AbstractAsyncRequest.ParseType.PRIMITIVE);
            request.sendRequest();
        }
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.submit: {
                // Blocks resubmitting an order that is already marked commented, including one
                // marked by a successful submission earlier on this screen.
                if (mOrder.getCommentStatus() == 1) {
                    Toast.makeText(this, "订单已评价", 0).show();
                } else {
                    markAndEvaluteImpl();
                }
            }
                break;

            default:
                break;
        }
    }
}
