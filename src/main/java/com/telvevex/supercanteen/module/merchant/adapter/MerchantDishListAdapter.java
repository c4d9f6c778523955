/*
 * Shows dishes as list rows with name, price, an optional struck-through original price, comment
 * count, five star images and how many of the dish are in the cart, and lets the user change that
 * count with add and minus buttons. Each button carries its dish and its row view as tags, so one
 * shared listener can update the shared ShoppingCart and that row's count text without knowing the
 * position. Adds are refused once the cart total would pass a per-order limit read from
 * preferences, and subclasses get callbacks after each accepted add or minus.
 */
package com.telvevex.supercanteen.module.merchant.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.common.ViewHolder;
import com.telvevex.supercanteen.common.ui.adapter.GenericArrayAdapter;
import com.telvevex.supercanteen.common.utils.PreferencesWrapper;
import com.telvevex.supercanteen.common.utils.ToastUtil;
import com.telvevex.supercanteen.common.utils.UriUtil;
import com.telvevex.supercanteen.module.dish.domain.Dish;
import com.telvevex.supercanteen.module.order.domain.ShoppingCart;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public abstract class MerchantDishListAdapter extends GenericArrayAdapter<Dish> {

	private ShoppingCart<Dish> mShoppingCart;
	private DisplayImageOptions mOptions;
	/**
	 * Keys for View.setTag(int, Object), which needs keys whose top byte is at least 2; these have
	 * top bytes 0x1F and 0x7F.
	 */
	private static final int TAG_DISH = (1 << 29) - 1;
	private static final int TAG_CONVERT_VIEW = Integer.MAX_VALUE;
	private PreferencesWrapper mPreferences;

	public MerchantDishListAdapter(Context context, int resource,
			DisplayImageOptions options, ShoppingCart<Dish> shoppingCart) {
		super(context, resource);
		mOptions = options;
		mShoppingCart = shoppingCart;
		mPreferences = new PreferencesWrapper(context);
	}

	public void addDishList(List<Dish> dishList) {
		// A null list is ignored; every dish in a list is appended with no duplicate check.
		if (dishList == null)
			return;

		for (Dish dish : dishList) {
			add(dish);
		}
	}

	@Override
	protected void bindView(int position, View view, Dish obj) {
		TextView dishnameView = ViewHolder.get(view, R.id.dishname);
		TextView priceView = ViewHolder.get(view, R.id.price);

		// 原价
		TextView originalPriceView = ViewHolder.get(view, R.id.originalPrice);
		ImageView originalUnitView = ViewHolder.get(view, R.id.originalUnit);

		TextView commentCountView = ViewHolder.get(view, R.id.comment_count);
		TextView countView = ViewHolder.get(view, R.id.count);

		ImageView dishIconView = ViewHolder.get(view, R.id.icon);

		ImageView minusButton = ViewHolder.get(view, R.id.minus);
		ImageView addButton = ViewHolder.get(view, R.id.add);

		Dish dish = getItem(position);

		minusButton.setOnClickListener(mAddOrMinusListener);
		addButton.setOnClickListener(mAddOrMinusListener);

		// Set again on every bind because a recycled row may now show a different dish, and the
		// listener must act on the current one.
		addButton.setTag(TAG_DISH, dish);
		addButton.setTag(TAG_CONVERT_VIEW, view);
		minusButton.setTag(TAG_DISH, dish);
		minusButton.setTag(TAG_CONVERT_VIEW, view);

		// The placeholder goes in first so a recycled row never keeps the previous dish's picture
		// while loading or when there is no thumbnail.
		dishIconView.setImageResource(R.drawable.default_dish_icon);
		if (!TextUtils.isEmpty(dish.getThumbnail()))
			ImageLoader.getInstance().displayImage(
					UriUtil.formatUri(dish.getThumbnail()), dishIconView,
					mOptions);

		dishnameView.setText(dish.getDishName());
		priceView.setText(String.valueOf(dish.getPrice()));

		float originalPrice = dish.getOriginalPrice();
		// Positive floats have positive bit patterns, and zero and negatives do not, so this is a
		// greater-than-zero test. For example, 12.5 shows "原价12.5" struck through, and 0 hides
		// both views.
		if (Float.floatToIntBits(originalPrice) > Float.floatToIntBits(0.0f)) {
			originalPriceView.setVisibility(View.VISIBLE);
			originalUnitView.setVisibility(View.VISIBLE);
			originalPriceView.getPaint().setFlags(
					Paint.STRIKE_THRU_TEXT_FLAG); // 设置中划线
			originalPriceView.setText("原价"
					+ String.valueOf(originalPrice) + "  ");
		} else {
			// INVISIBLE rather than GONE keeps the row's layout the same whether or not there is
			// an original price.
			originalPriceView.setVisibility(View.INVISIBLE);
			originalUnitView.setVisibility(View.INVISIBLE);
		}

		commentCountView.setText(getContext().getString(R.string.comment_count,
				dish.getCommentCount()));

		int currentCount = mShoppingCart.getItemCount(dish.getDishId());
		countView.setText(String.valueOf(currentCount));

		if (currentCount > 0) {
			minusButton.setVisibility(View.VISIBLE);
		} else {
			minusButton.setVisibility(View.GONE);
		}

		// The level is truncated before comparing, so 3.7 lights stars 1 to 3 with drawable level
		// 1 and the rest with 0. All five are reset in both branches because rows are reused.
		int dishLevel = (int) dish.getLevel();
		if(dishLevel > 0){
			for (int i = 0; i < 5; i ++){
				ImageView starImage =(ImageView) view.findViewWithTag("star_".concat(String.valueOf(i+1)));
				if (i < dishLevel)
					starImage.getDrawable().setLevel(1);
				else
					starImage.getDrawable().setLevel(0);
			}
		}else{
			for (int i = 0; i < 5; i ++){
				ImageView starImage =(ImageView) view.findViewWithTag("star_".concat(String.valueOf(i+1)));
				starImage.getDrawable().setLevel(0);
			}
		}
	}

	private final View.OnClickListener mAddOrMinusListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Dish dish = (Dish) v.getTag(TAG_DISH);
			View convertView = (View) v.getTag(TAG_CONVERT_VIEW);

			TextView countView = ViewHolder.get(convertView, R.id.count);
			// The starting count is parsed from the row's text, so it relies on bindView having
			// written the cart count there.
			int currentCount = Integer.valueOf(countView.getText().toString());
			if (R.id.add == v.getId()) {
				int dishThresholdPerOrder = mPreferences
						.getPreferencesIntValue("com.mootop.dish_threshold_per_order", 0);
				// For example, with a limit of 5 and 5 items already in the cart, 6 > 5 shows the
				// toast and leaves the count and the cart unchanged. When the preference is unset
				// the limit is 0.
				if (mShoppingCart.getTotalItemCount() + 1 > dishThresholdPerOrder) {
					ToastUtil.toast(
							v.getContext(),
							String.format("每个订单最多只能选择%d个菜",
									dishThresholdPerOrder));
				} else {
					currentCount += 1;
					// getPosition gives the dish's index in this adapter, which is passed to the
					// cart along with the dish.
					mShoppingCart.incrementItem(getPosition(dish), dish);
					
					onDishIncremented(dish);
					onAddOrMinusOnClick(v);
				}

			} else if (R.id.minus == v.getId()) {
				currentCount -= 1;
				mShoppingCart.decrementItem(dish);
				onDishDecremented(dish);
			}
			
			// At zero or below, the count is clamped to 0, the dish is dropped from the cart and
			// minus is hidden. Otherwise minus stays visible for further removals.
			if (currentCount <= 0) {
				currentCount = 0;
				mShoppingCart.dropItem(dish);
				View minusView = ViewHolder.get(convertView, R.id.minus);
				minusView.setVisibility(View.GONE);
			} else {
				View minusView = ViewHolder.get(convertView, R.id.minus);
				minusView.setVisibility(View.VISIBLE);
			}

			countView.setText(String.valueOf(currentCount));
		}

	};

	/**
	 * Called only after an accepted add, with the add button that was clicked.
	 */
	protected abstract void onAddOrMinusOnClick(View v);

	protected abstract void onDishIncremented(Dish dish);

	protected abstract void onDishDecremented(Dish dish);

	protected abstract void onDishDroped(Dish dish);

}
