/*
 * Shows one dish with its price, star level and photo, lets the user change how many of it are in
 * a shopping cart, and lists the dish's comments page by page under that header. The dish and cart
 * come either from objects looked up by keys in the intent extras or from the saved instance
 * state. initUI reads both, so they must be set before it runs. The add and minus buttons change
 * the cart directly and show the new count, which finish compares with the starting count to pick
 * the result code. Comment pages load through a lock-guarded request that every callback releases.
 */
package com.telvevex.supercanteen.module.merchant.ui;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.common.RefreshMode;
import com.telvevex.supercanteen.common.http.AbstractAsyncRequest;
import com.telvevex.supercanteen.common.http.HttpRequestCallbackAdapter;
import com.telvevex.supercanteen.common.ui.BaseActivity;
import com.telvevex.supercanteen.common.utils.CommonThreadPool;
import com.telvevex.supercanteen.common.utils.PageUtil;
import com.telvevex.supercanteen.common.utils.PreferencesWrapper;
import com.telvevex.supercanteen.common.utils.SemaphoreUtil;
import com.telvevex.supercanteen.common.utils.ToastUtil;
import com.telvevex.supercanteen.common.utils.UriUtil;
import com.telvevex.supercanteen.module.dish.adapter.DishCommentListAdapter;
import com.telvevex.supercanteen.module.dish.domain.Dish;
import com.telvevex.supercanteen.module.dish.domain.DishComment;
import com.telvevex.supercanteen.module.dish.domain.LoadDishCommentListRequest;
import com.telvevex.supercanteen.module.order.domain.ShoppingCart;
import com.telvevex.supercanteen.widget.CommonTitle;
import com.telvevex.supercanteen.widget.CompoundLoadingLayout;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.telvevex.supercanteen.widget.listview.XListView;

import java.util.List;

public class DishDetailUI extends BaseActivity {

    // 照片加载配置
    private DisplayImageOptions mDisplayImageOptions = new DisplayImageOptions.Builder()
            .showImageForEmptyUri(R.drawable.default_dish_icon).cacheInMemory(true)// 设置下载的图片是否缓存在内存中
            .cacheOnDisc(true)// 设置下载的图片是否缓存在SD卡中
            .build();

    // 标题
    private CommonTitle mTitle;
    // 数量控制和显示
    private TextView mCount;
    /**
     * mMinus is visible only while the shown count is above zero; setItemCount switches it after
     * every change.
     */
    private ImageView mAdd, mMinus;

    // 单个菜品
    private Dish mDish;
    private ImageView mDishImage;
    private TextView mPriceText;
    /**
     * The cart is shared with the caller: increments, decrements and drops here change it in
     * place, and onSaveInstanceState saves it whole.
     */
    private ShoppingCart<Dish> mShoppingCart;
    // 该页面创建时候的起始数量
    private int mInitialCount;

    // 评价列表
    private DishCommentListAdapter mCommentAdapter;
    private XListView mCommentList;
    private CompoundLoadingLayout mLoadingLayout;
    /**
     * Tracks comment paging: its current page goes into each request, and each response updates
     * it.
     */
    private PageUtil mPageUtil = new PageUtil();
    /**
     * Update time of the last loaded comment, sent with each request; it is null until
     * updateLoadTime first sets it.
     */
    private String mLeastRecentUpdateTime;
    /**
     * Source of the per-order dish limit read in setItemCount.
     */
    private PreferencesWrapper mPreferences;

    /**
     * Sets result 0 when the shown count equals the starting count and 2 otherwise. For example,
     * starting at 1 and leaving at 3 gives 2. This must happen before super.finish so the caller
     * receives it.
     */
    @Override
    public void finish() {
        // 数量是否有变化
        setResult(mInitialCount == Integer.parseInt(mCount.getText().toString()) ? 0 : 2);
        super.finish();
    }

    @Override
    protected void onDestroy() {
        // Clears the lock that loadCommentList takes, since a request can still be pending when
        // the activity goes away and only its callbacks release the lock.
        SemaphoreUtil.clearThreadLock();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the dish and cart so onCreate can restore them after recreation instead of looking
        // them up from the intent again.
        if (mDish != null) {
            outState.putSerializable("detail_dish", mDish);
        }
        if (mShoppingCart != null) {
            outState.putSerializable("detail_shoppingcart", mShoppingCart);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPreferences = new PreferencesWrapper(this);

        if (savedInstanceState != null) { // 从保存的状态里恢复
            mDish = (Dish) savedInstanceState
                    .getSerializable("detail_dish");
            // Unchecked cast; the bundle holds the cart that onSaveInstanceState stored.
            mShoppingCart = (ShoppingCart<Dish>) savedInstanceState
                    .getSerializable("detail_shoppingcart");
        } else { // 正常流程进入
            // Both objects are fetched by the keys carried in the intent extras; initUI
            // dereferences both, so they must be non-null.
            mDish = (Dish) CommonThreadPool.getTransferedObject(getIntent()
					.getStringExtra("detail_dish"), 10000L);
            mShoppingCart = (ShoppingCart<Dish>) CommonThreadPool.getTransferedObject(getIntent()
					.getStringExtra("detail_shoppingcart"), 10000L);
        }
        // The layout must be set before initUI looks up its views.
        setContentView(R.layout.dish_comment_detail);
        initUI();
    }

    private void initUI() {
        mTitle = (CommonTitle) findViewById(R.id.title);
        mTitle.setTitle(mDish.getDishName());

        mCommentList = (XListView) findViewById(R.id.pull_to_refresh);
        mCommentList.setHeaderDividersEnabled(false);

        // The dish details go in as a list header, so they scroll together with the comments
        // below.
        View header = View.inflate(this, R.layout.dish_comment_detail_head,
                null);
        mDishImage = (ImageView) header.findViewById(R.id.dish_image);
        mPriceText = (TextView) header.findViewById(R.id.price);
        
        // Formats the price with two decimals plus the suffix, then covers the suffix with the
        // money icon. For example, 3.5 gives "3.50/萝卜", which has length 7, so the span covers
        // characters 4 to 7.
        SpannableString tempSpannableString = new SpannableString(String.format("%.2f/萝卜", mDish.getPrice()));
        Drawable mDrawable = getResources().getDrawable(R.drawable.moneyicon);
        // ImageSpan needs bounds; using the intrinsic size draws the icon at its natural size.
        mDrawable.setBounds(0, 0, mDrawable.getIntrinsicWidth(), mDrawable.getIntrinsicHeight());
        ImageSpan vImageSpan = new ImageSpan(mDrawable);
        tempSpannableString.setSpan(vImageSpan, tempSpannableString.length() - "/萝卜".length(), tempSpannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mPriceText.setText(tempSpannableString);
        
        mAdd = (ImageView) header.findViewById(R.id.add);
        mMinus = (ImageView) header.findViewById(R.id.minus);
        mCount = (TextView) header.findViewById(R.id.count);

        mAdd.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Both buttons parse the number currently shown, so mCount is the single source of
                // the count on screen.
                setItemCount(
                        Integer.parseInt(mCount.getText().toString()),
                        true);
            }
        });
        mMinus.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setItemCount(
                        Integer.parseInt(mCount.getText().toString()),
                        false);
            }
        });
        mCommentList.addHeaderView(header);

        mCommentList.setFooterDividersEnabled(false);
        mCommentList.setHeaderDividersEnabled(false);

        // When the adapter asks for a reload, it goes through the same lock-guarded
        // loadCommentList path.
        mCommentList.setAdapter(mCommentAdapter = new DishCommentListAdapter(
                this) {

            @Override
            protected void onReloadComments() {
                loadCommentList();
            }
        });

        // Starts with load-more off; the first response turns it on or off through shouldLoadMore.
        mCommentList.setHasMore(false);
        mCommentList.setPullRefreshEnable(false);
        mCommentList.setXListViewListener(new XListView.IXListViewListener() {

            @Override
            public void onRefresh() {

            }

            @Override
            public void onLoadMore() {
                loadCommentList();
            }
        });

        ((TextView) header.findViewById(R.id.comment_count))
                .setText(getResources().getString(
                        R.string.comment_count_pattern,
                        mDish.getCommentCount()));
        initDishLevel(header);

        // The photo is loaded and shown only when the dish has an image path; otherwise mDishImage
        // keeps its layout visibility.
        if (!TextUtils.isEmpty(mDish.getImage())) {
            ImageLoader.getInstance().displayImage(
                    UriUtil.formatUri(mDish.getImage()), mDishImage,
                    mDisplayImageOptions);
            mDishImage.setVisibility(View.VISIBLE);
        }

        // Taken from the cart by dish id and kept for the comparison in finish.
        mInitialCount = mShoppingCart.getItemCount(mDish.getDishId());
        mCount.setText(String.valueOf(mInitialCount));
        if (mInitialCount > 0) {
            mMinus.setVisibility(View.VISIBLE);
            onDishIncremented(mDish);
        }
        // Comments are requested only when the dish reports some; otherwise the adapter is put
        // into its error state without any request.
        if (mDish.getCommentCount() > 0) {
            mCommentAdapter.setReloadEnabled(true);
            loadCommentList();
        } else {
            mCommentAdapter.notifyError();
        }
    }

    private void initDishLevel(View view) {
        // Truncates the level and sets drawable level 1 on each star view up to it. For example,
        // 3.7 becomes 3, which marks the views tagged star_1 to star_3. The header must hold a
        // tagged star for every whole level.
        int level = (int) mDish.getLevel();
        Drawable drawable = null;
        ImageView stars = null;
        for (int i = 0; i < level; i++) {
            stars = (ImageView) view.findViewWithTag("star_".concat(String
                    .valueOf(i + 1)));
            drawable = stars.getDrawable();
            drawable.setLevel(1);
        }
    }

    private void setItemCount(int count, boolean add) {
        if (add) {
            // Uses 0 as the limit when none is stored. An add is refused when the cart total plus
            // one would exceed the limit: with a limit of 5 and 5 items in the cart, 6 > 5, so a
            // toast shows and the count stays.
            int thresholdValue = mPreferences.getPreferencesIntValue(
					"com.mootop.dish_threshold_per_order", 0);
            if (mShoppingCart.getTotalItemCount() + 1 > thresholdValue) {
                ToastUtil.toast(this,
                        String.format("每个订单最多只能选择%d个菜", thresholdValue));
            } else {
                count++;
                mShoppingCart.incrementItem(0, mDish);
                onDishIncremented(mDish);
            }
        } else {
            // No lower check here; a count of 1 becomes 0, and the block below then drops the dish
            // from the cart.
            count--;
            mShoppingCart.decrementItem(mDish);
            onDishDecremented(mDish);
        }
        // Runs after either branch, so a count of zero always drops the dish and hides minus, even
        // when an add was refused.
        if (count <= 0) {
            count = 0;
            mShoppingCart.dropItem(mDish);
            mMinus.setVisibility(View.GONE);
        } else {
            mMinus.setVisibility(View.VISIBLE);
        }
        mCount.setText(String.valueOf(count));
    }

    // 加入该菜品后的回调，目前为空
    private void onDishIncremented(Dish dish) {
    }

    // 减少该菜品后的回调，目前为空
    private void onDishDecremented(Dish dish) {
    }

    private void loadCommentList() {
        // When tryThreadLock returns false, nothing is sent, so overlapping loads are skipped
        // rather than queued.
        if (SemaphoreUtil.tryThreadLock()) {
            LoadDishCommentListRequest request = new LoadDishCommentListRequest();
            request.setDishId(mDish.getDishId());
            request.setCurrentPage(mPageUtil.getCurrentPage());
            request.setPageSize(10);
            // Asks for ten comments of the current page in MORE mode.
            request.setRefreshMode(RefreshMode.MORE);

            AbstractAsyncRequest<?, ?, DishComment> requestHandle = new AbstractAsyncRequest<Object, Object, DishComment>(
                    this, request);
            requestHandle.setHttpRequestCallback(new HttpRequestCallbackAdapter<DishComment>() {

                @Override
                public void notifyObjectList(int pageOffset, int pageSize,
                        int totalPage, List<DishComment> list) {
                    // The four-argument form passes what as 0, so both forms share one handler.
                    notifyObjectList(0, pageOffset, pageSize, totalPage, list);
                }

                @Override
                public void notifyObjectList(int what, int pageOffset,
                        int pageSize, int totalPage, List<DishComment> list) {
                    // Paging is updated before setHasMore because shouldLoadMore reads it.
                    mPageUtil.updatePageInfo(pageOffset, pageSize, totalPage);
                    mCommentList.setHasMore(shouldLoadMore());
                    mCommentAdapter.addCommentList(list);
                    // Success, error and timeout each release the lock so the next load can start.
                    SemaphoreUtil.releaseIfNecessaryForThreadLock();
                    mCommentList.stopLoadMore();
                    updateLoadTime();
                }

                @Override
                public void notifyError(int result, String errMsg) {
                    // The toast shows only when the dish reports comments.
                    if (mDish.getCommentCount() > 0) {
                        ToastUtil.toast(DishDetailUI.this,
                                errMsg == null ? "获取评论失败" : errMsg);
                    }
                    SemaphoreUtil.releaseIfNecessaryForThreadLock();
                    mCommentList.stopLoadMore();
                    mCommentAdapter.notifyError();
                }

                @Override
                public void notifyTimeout() {
                    if (mDish.getCommentCount() > 0) {
                        ToastUtil.toast(DishDetailUI.this, "获取评论超时");
                    }
                    SemaphoreUtil.releaseIfNecessaryForThreadLock();
                    mCommentList.stopLoadMore();
                    mCommentAdapter.notifyError();
                }
            });
            // Cursor taken from the previous page; null on the first request.
            request.setLeastRecentTime(mLeastRecentUpdateTime);
            request.setRequestHandle(requestHandle);
            requestHandle.setParseType(AbstractAsyncRequest.ParseType.COLLECTION);
            request.sendRequest();
        }
    }

    private void updateLoadTime() {
        // Acts only when the list has items and the first item's view type is above zero; the last
        // item's update time then becomes the cursor.
        if (mCommentAdapter.getCount() > 0
                && mCommentAdapter.getItemViewType(0) > 0) {

            mLeastRecentUpdateTime = mCommentAdapter.getItem(
                    mCommentAdapter.getCount() - 1).getUpdateTime();
        }
    }

    private boolean shouldLoadMore() {
        // True when the total is known and not below the current page. With 3 total pages, current
        // page 3 gives true and current page 4 gives false.
        return mPageUtil.getCurrentTotalPages() > 0
                && mPageUtil.getCurrentTotalPages() >= mPageUtil
                        .getCurrentPage();
    }
}
