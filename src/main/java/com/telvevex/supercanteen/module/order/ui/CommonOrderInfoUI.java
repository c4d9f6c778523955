/*
 * Fragment that shows one order's header (merchant thumbnail and name, period name with order id
 * and update time, canteen name) and a horizontal strip of the ordered dishes, each with its
 * count. A caller must supply the order through setOrder and call initView after onCreateView,
 * because initView reads both mOrder and the inflated mContentView. Every image goes through the
 * shared ImageLoader with the same caching options and falls back to the default dish icon when
 * the thumbnail is empty or the load fails.
 */
package com.telvevex.supercanteen.module.order.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.common.ViewHolder;
import com.telvevex.supercanteen.common.ui.BaseFragment;
import com.telvevex.supercanteen.common.ui.adapter.GenericArrayAdapter;
import com.telvevex.supercanteen.common.utils.UriUtil;
import com.telvevex.supercanteen.module.merchant.domain.Merchant;
import com.telvevex.supercanteen.module.order.domain.DishPeriod;
import com.telvevex.supercanteen.module.order.domain.Order;
import com.telvevex.supercanteen.module.order.domain.OrderDetail;
import com.telvevex.supercanteen.module.order.domain.ShoppingAble;
import com.telvevex.supercanteen.widget.CycleIndicatorView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.telvevex.supercanteen.widget.listview.HorizontalListView;

import java.util.List;

public class CommonOrderInfoUI extends BaseFragment
{

    public CommonOrderInfoUI()
    {
    }

    /**
     * Shared by all instances and both image slots; on a failed load it casts the target view to
     * ImageView and shows the default dish icon, which holds because every displayImage call here
     * passes an ImageView; the other callbacks do nothing.
     */
    private static ImageLoadingListener IMAGE_LOADING_LISTENER = new ImageLoadingListener()
    {

        @Override
        public void onLoadingStarted(String imageUri, View view)
        {
        }

        @Override
        public void onLoadingFailed(String imageUri, View view,
                FailReason failReason)
        {
            ((ImageView) view).setImageResource(R.drawable.default_dish_icon);
        }

        @Override
        public void onLoadingComplete(String imageUri, View view,
                Bitmap loadedImage)
        {
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view)
        {
        }
    };

    private HorizontalListView mDishList;

    private ImageView mOrderImage;

    private TextView mOrderName;

    private TextView mPeriodAndOrderId;

    private TextView mCanteen;

    /**
     * An empty URI shows the default icon, and memory plus disc caching lets the same thumbnail be
     * reused across the header and dish rows.
     */
    private DisplayImageOptions mDisplayImageOptions = new DisplayImageOptions.Builder()
            .showImageForEmptyUri(R.drawable.default_dish_icon)
            .cacheInMemory(true).cacheOnDisc(true).build();;

    private View mContentView;
    
    /**
     * Set by setOrder; initView reads its merchant, the merchant's canteen and its period, so all
     * of these must be present before initView runs.
     */
    private Order<ShoppingAble> mOrder;
     

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }
    
    public void setOrder(Order<ShoppingAble> order){
        mOrder = order;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        // Inflated without a parent and kept in a field so initView can look up child views later.
        mContentView = LayoutInflater.from(getActivity()).inflate(
                R.layout.order_list_item_common_header, null);
        return mContentView;
    }

    /**
     * Must be called after onCreateView and setOrder; nothing in this class calls it, so the owner
     * is responsible for the order of calls.
     */
    public void initView()
    {
        mOrderImage = (ImageView) mContentView.findViewById(R.id.order_image);
        mOrderName = (TextView) mContentView.findViewById(R.id.order_name);
        mPeriodAndOrderId = (TextView) mContentView
                .findViewById(R.id.period_and_orderid);
        mCanteen = (TextView) mContentView.findViewById(R.id.canteen);
        
        Merchant merchant = mOrder.getMerchant();
        // TextUtils.isEmpty is true for null as well as "", so both skip the loader and show the
        // default icon directly.
        if (!TextUtils.isEmpty(merchant.getThumbnail()))
        {
            ImageLoader.getInstance().displayImage(
                    UriUtil.formatUri(merchant.getThumbnail()), mOrderImage,
                    mDisplayImageOptions, IMAGE_LOADING_LISTENER);
        }
        else
        {
            mOrderImage.setImageResource(R.drawable.default_dish_icon);
        }

        mOrderName.setText(merchant.getMerchantName());

        DishPeriod period = mOrder.getPeriod();

        // For a period named "Lunch", order id 1001 and update time 12:30 this shows "Lunch: 1001
        // (12:30)"; each value goes through %s, so its string form is used.
        mPeriodAndOrderId.setText(String.format("%s: %s (%s)", period.getName(),
                mOrder.getOrderId(), mOrder.getUpdateTime()));
        mCanteen.setText(merchant.getCanteen().getCanteenName());

        final List<OrderDetail<ShoppingAble>> detailList = mOrder.getDetailList();

        // With a null or empty detail list no adapter is set and the dish strip is left as
        // inflated.
        if (detailList != null && !detailList.isEmpty())
        {
            mDishList = (HorizontalListView) mContentView
                    .findViewById(R.id.dishlist);
            // Falls back to the content view's context when the fragment is not attached to an
            // activity.
            mDishList.setAdapter(new GenericArrayAdapter<OrderDetail<ShoppingAble>>(getActivity() == null ? mContentView.getContext() : getActivity(), R.layout.order_detail_dish_item_layout)
            {
                // Count and items come straight from the captured detailList, so the adapter
                // reflects that list rather than any storage of its own.
                @Override
                public int getCount()
                {
                    return detailList.size();
                }

                @Override
                public OrderDetail<ShoppingAble> getItem(int position)
                {
                    return detailList.get(position);
                }

                @Override
                protected void bindView(int position, View v,
                        OrderDetail<ShoppingAble> detail)
                {
                    ImageView dishIcon = (ImageView) v
                            .findViewById(R.id.dish_icon);
                    TextView dishName = (TextView) v.findViewById(R.id.dishname);
                    // The detail is looked up in detailList by position, and its commodity
                    // supplies the name and thumbnail shown below.
                    final OrderDetail<ShoppingAble> orderDetail = detailList
                            .get(position);
                    final ShoppingAble dish = orderDetail.getCommodity();
                    
                    dishName.setText(dish.getCommodity().getName());
                    
                    CycleIndicatorView cycleIndicator = ViewHolder.get(v, R.id.cycle_indicator);
                    // The indicator shows the ordered quantity as text, so a count of 3 displays
                    // "3".
                    cycleIndicator.setText(String.valueOf(orderDetail.getCount()));
                    
                    // Same fallback as the merchant thumbnail: an empty or null dish thumbnail
                    // shows the default icon without a load.
                    if (!TextUtils.isEmpty(dish.getCommodity().getThumbnail()))
                    {
                        ImageLoader.getInstance().displayImage(UriUtil.formatUri(dish.getCommodity().getThumbnail()), dishIcon, mDisplayImageOptions, IMAGE_LOADING_LISTENER);
                    }else{
                        dishIcon.setImageResource(R.drawable.default_dish_icon);
                    }
                }
            });
        }

    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }
}
