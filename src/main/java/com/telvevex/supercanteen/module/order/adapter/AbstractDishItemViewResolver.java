/*
 * Fills recycled order-list rows and keeps a static registry of resolver subclasses keyed by view
 * type. Each subclass registers itself when it is constructed, and adapters look it up again with
 * getResolver, so a resolver is found only after one instance exists. Subclasses inflate the row
 * in resolveView and call bindView. bindView shows the merchant thumbnail, name, period, order id
 * and canteen, then gives the horizontal dish strip an adapter built over the order's detail list.
 * Image loads share one set of display options and one listener that falls back to the default
 * dish icon.
 */
package com.telvevex.supercanteen.module.order.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.common.ViewHolder;
import com.telvevex.supercanteen.common.ui.adapter.GenericArrayAdapter;
import com.telvevex.supercanteen.common.utils.UriUtil;
import com.telvevex.supercanteen.module.merchant.domain.Merchant;
import com.telvevex.supercanteen.module.order.domain.DishPeriod;
import com.telvevex.supercanteen.module.order.domain.Order;
import com.telvevex.supercanteen.module.order.domain.OrderDetail;
import com.telvevex.supercanteen.module.order.domain.OrderListPagerType;
import com.telvevex.supercanteen.module.order.domain.ShoppingAble;
import com.telvevex.supercanteen.widget.CycleIndicatorView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.telvevex.supercanteen.widget.listview.HorizontalListView;

import java.util.List;

public abstract class AbstractDishItemViewResolver {

	/**
	 * View.setTag(int, Object) rejects keys whose top byte is below 2; here it is 0x7F, and 0x03
	 * and 0x0F for the keys below, so all three are accepted and kept apart.
	 */
	public static final int TAG_ORDER = Integer.MAX_VALUE;
	
	public static final int TAG_CONVERT_VIEW = 0x03000000;

	private static final int TAG_ORDER_LIST_PAGER_TYPPE = 0x0fffffff;

	/**
	 * Shared by every row: an empty URI shows the default dish icon, and loaded images are cached
	 * in memory and on disc.
	 */
	private static DisplayImageOptions mDisplayImageOptions;

	/**
	 * Maps a view type to the one resolver registered for it; a later instance with the same type
	 * replaces the earlier one.
	 */
	private static final SparseArray<AbstractDishItemViewResolver> ITEM_VIEW_RESOLVER_MAPPING;
	static {
		mDisplayImageOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.default_dish_icon).cacheInMemory(true).cacheOnDisc(true)
				.build();
		ITEM_VIEW_RESOLVER_MAPPING = new SparseArray<AbstractDishItemViewResolver>(4);
	}

	/**
	 * Only failures act, putting the default dish icon back so a broken URL leaves no blank image.
	 */
	private static final ImageLoadingListener IMAGE_LOADING_LISTENER = new ImageLoadingListener() {

		@Override
		public void onLoadingStarted(String imageUri, View view) {
		}

		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			if (view != null)
				((ImageView) view).setImageResource(R.drawable.default_dish_icon);
		}

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		}

		@Override
		public void onLoadingCancelled(String imageUri, View view) {
		}

	};

	/**
	 * Returns null for a view type that no constructed subclass has registered.
	 */
	public static AbstractDishItemViewResolver getResolver(int viewType) {
		return (AbstractDishItemViewResolver) ITEM_VIEW_RESOLVER_MAPPING.get(viewType);
	}

	/**
	 * forViewType runs here, before the subclass's own fields are set, so it must return a value
	 * that needs no instance state.
	 */
	protected AbstractDishItemViewResolver() {
		ITEM_VIEW_RESOLVER_MAPPING.put(forViewType(), this);
	}

	protected void attachOrderListPagerType(View convertView, OrderListPagerType orderListPagerType) {
		convertView.setTag(TAG_ORDER_LIST_PAGER_TYPPE, orderListPagerType);
	}

	protected OrderListPagerType getAttachedOrderListPagerType(View convertView) {
		OrderListPagerType orderListPagerType = (OrderListPagerType)convertView.getTag(TAG_ORDER_LIST_PAGER_TYPPE);
		return orderListPagerType;
	}

	protected void bindView(Context context, View convertView, int position, Order<ShoppingAble> order) {
		ImageView orderImage = (ImageView) ViewHolder.get(convertView, R.id.order_image);
		TextView orderName = (TextView) ViewHolder.get(convertView, R.id.order_name);
		TextView periodAndOrderId = (TextView) ViewHolder.get(convertView, R.id.period_and_orderid);
		TextView canteen = (TextView) ViewHolder.get(convertView, R.id.canteen);
		// Cancelling the pending load and resetting the placeholder first stops a recycled row
		// from showing the previous order's image when the new merchant has no thumbnail or its
		// load is slow.
		ImageLoader.getInstance().cancelDisplayTask(orderImage);
		orderImage.setImageResource(R.drawable.default_dish_icon);

		Merchant orderMerchant = order.getMerchant();
		if (!TextUtils.isEmpty(orderMerchant.getThumbnail())) {
			ImageLoader.getInstance().displayImage(UriUtil.formatUri(orderMerchant.getThumbnail()), orderImage, mDisplayImageOptions,
					IMAGE_LOADING_LISTENER);
		}
		orderName.setText(orderMerchant.getMerchantName());
		
		DishPeriod period = order.getPeriod();
		// For a period named Lunch, order id A1 and update time t, this shows "Lunch: A1 (t)".
		periodAndOrderId.setText(String.format("%s: %s (%s)", period.getName(), order.getOrderId(), order.getUpdateTime()));
		canteen.setText(orderMerchant.getCanteen().getCanteenName());

		final List<OrderDetail<ShoppingAble>> detailList = order.getDetailList();
		if (detailList == null || detailList.isEmpty()) {
			// Recycled rows keep the previous order's adapter, so give the strip an empty one.
			((HorizontalListView) ViewHolder.get(convertView, R.id.dishlist)).setAdapter(new GenericArrayAdapter<OrderDetail<ShoppingAble>>(context,
					R.layout.order_detail_dish_item_layout) {

				@Override
				public int getCount() {
					return 0;
				}

				@Override
				public OrderDetail<ShoppingAble> getItem(int position) {
					return null;
				}

				@Override
				protected void bindView(int position, View convertView, OrderDetail<ShoppingAble> orderDetail) {
				}
			});
			return;
		}

		HorizontalListView dishs = (HorizontalListView) ViewHolder.get(convertView, R.id.dishlist);
		// Converts a 9 dip gap to pixels for the current density, for example 18 at density 2.0,
		// dropping any fraction.
		dishs.setDividerWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 9, context.getResources().getDisplayMetrics()));
		final GenericArrayAdapter<OrderDetail<ShoppingAble>> dishListAdapter = new GenericArrayAdapter<OrderDetail<ShoppingAble>>(context,
				R.layout.order_detail_dish_item_layout) {

			@Override
			public int getCount() {
				return detailList.size();
			}

			@Override
			public OrderDetail<ShoppingAble> getItem(int position) {
				return detailList.get(position);
			}

			@Override
			protected void bindView(int position, View convertView, OrderDetail<ShoppingAble> orderDetail) {
				ImageView dishIcon = (ImageView) convertView.findViewById(R.id.dish_icon);
				TextView dishName = (TextView) convertView.findViewById(R.id.dishname);
				CycleIndicatorView count = (CycleIndicatorView) convertView.findViewById(R.id.cycle_indicator);

				OrderDetail<ShoppingAble> _orderDetail = detailList.get(position);
				ShoppingAble dish = _orderDetail.getCommodity();
				dishName.setText(dish.getCommodity().getName());
				count.setText(String.valueOf(_orderDetail.getCount()));

				// Dishes without a thumbnail get the default icon, so a reused cell does not keep
				// the previous dish's image.
				if (!TextUtils.isEmpty(dish.getCommodity().getThumbnail())) {
					ImageLoader.getInstance().displayImage(UriUtil.formatUri(dish.getCommodity().getThumbnail()), dishIcon, mDisplayImageOptions,
							IMAGE_LOADING_LISTENER);
				} else {
					dishIcon.setImageResource(R.drawable.default_dish_icon);
				}
			}
		};
		dishs.setAdapter(dishListAdapter);
	}

	/**
	 * The key under which the constructor registers this resolver.
	 */
	protected abstract int forViewType();

	/**
	 * Subclasses inflate a fresh row layout here; filling it is left to bindView.
	 */
	protected abstract View resolveView(Context context, int position, OrderListAdapter adapter);
}
