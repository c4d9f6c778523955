/*
 * Feeds a pinned-section list where items of type 2 are a header section, holding a layout id, and
 * items of type 1 are merchants. addMerchantList merges pages in: it keeps a leading header, skips
 * items already present, indexes new merchants by id so they can be removed later, and sorts
 * newest update first, so the first and last merchants give the update-time bounds. While mEmpty
 * is set the adapter reports a single row and returns a shared loading layout whose status follows
 * each load, and that layout's reload action calls the subclass's onReloadMerchants.
 */
package com.telvevex.supercanteen.module.merchant.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.hb.views.PinnedSectionListView;
import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.common.ViewHolder;
import com.telvevex.supercanteen.common.utils.UriUtil;
import com.telvevex.supercanteen.module.merchant.domain.Merchant;
import com.telvevex.supercanteen.widget.CompoundLoadingLayout;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.telvevex.supercanteen.widget.pinned.FastSectionScrollAdapter;
import com.telvevex.supercanteen.widget.pinned.Item;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 商家列表数据适配器
 */
public abstract class MerchantListAdapter extends FastSectionScrollAdapter
		implements PinnedSectionListView.PinnedSectionListAdapter {

	/**
	 * Tag key that marks a recycled row's item type, so that getView can tell whether a
	 * convertView may be reused.
	 */
	private static final int TAG_ITEM_TYPE = Integer.MAX_VALUE;
	/**
	 * Maps merchant id to the exact Item in mItems, so removeMerchantById can remove that element.
	 */
	private SparseArray<Item> mMerchantMapping = new SparseArray<Item>(4);
	/**
	 * Returned by getItem while empty, so the single placeholder position still yields a Merchant.
	 */
	private Merchant EMPTY_MERCHANT = new Merchant();

	private DisplayImageOptions mOptions;
	private Context mContext;
	/**
	 * Starts true; while true getCount is 1, getItemViewType is 0 and getView returns
	 * mEmptyLayout.
	 */
	private boolean mEmpty = true;
	private View mEmptyLayout;
	private CompoundLoadingLayout mLoadingLayout;

	private static final Comparator<Item> UPDATE_TIME_COMPARATOR = new Comparator<Item>() {

		@Override
		public int compare(Item lhs, Item rhs) {
			// A header sorts before a merchant: with lhs a header and rhs a merchant the result is
			// 0 - 1 = -1, and two headers compare equal.
			if (2 == lhs.getType() || 2 == rhs.getType())
				return (2 == rhs.getType() ? 1 : 0) - (2 == lhs.getType() ? 1 : 0);
			Merchant lMerchant = (Merchant) lhs.getItem();
			Merchant rMerchant = (Merchant) rhs.getItem();

			// rhs is compared to lhs, which reverses the order of the update-time strings, so the
			// greatest string comes first.
			return rMerchant.getUpdateTime().compareTo(
					lMerchant.getUpdateTime());
		}

	};

	public MerchantListAdapter(Context context, DisplayImageOptions options) {
		super(context);
		this.mContext = context;
		this.mOptions = options;
		initEmptyView();
	}

	@SuppressWarnings("unchecked")
	public void setHeaderSection(int resourceId) {
		Item sectionItem = new Item(2,
				R.layout.merchant_search_for_dinner_layout);
		// indexOf depends on Item.equals to stop a second header being added; a new header always
		// goes to index 0.
		int position = mItems.indexOf(sectionItem);
		if (position < 0) {
			mItems.add(0, sectionItem);
		}
		notifyDataSetChanged();
	}

	@Deprecated
	public void setMerchantList(List<Merchant> merchantList) {
		// Replaces the whole item list with merchant items only, without a header. Null or empty
		// input leaves everything as it was.
		if (merchantList == null || merchantList.isEmpty())
			return;

		ArrayList<Item> items = new ArrayList<Item>(merchantList.size() + 1);
		for (Merchant merchant : merchantList) {
			Item item = new Item(1, merchant);

			items.add(item);

		}

		setItems(items);
		mEmpty = false;
	}

	public void addMerchantList(List<Merchant> merchantList) {
		if (merchantList == null || merchantList.isEmpty())
			return;

		ArrayList<Item> items = new ArrayList<Item>(merchantList.size());

		// A leading header is copied first, then the rest from index items.size(), which is 1 if a
		// header was kept and 0 otherwise, so the header is not copied twice.
		if (mItems.size() > 0) {
			// 保留列表头部的section信息
			Item lastItem = mItems.get(0);
			if (2 == lastItem.getType()) {
				items.add(0, lastItem);
			}

			items.addAll(mItems.subList(items.size(), mItems.size()));
		}

		for (Merchant merchant : merchantList) {
			Item item = new Item(1, merchant);
			// contains depends on Item.equals; an item that is already listed is neither added
			// again nor mapped again.
			if (!items.contains(item)) {
				items.add(item);
				mMerchantMapping.put(merchant.getMerchantId(), item);
			}
		}

		setItems(items);
		// Sorting after setItems keeps any header section first, then the newest merchant, and the oldest last, which
		// the update time getters read.
		Collections.sort(mItems, UPDATE_TIME_COMPARATOR);

		// If mEmpty is still true here, getCount returns 1, so this can only switch mEmpty to
		// false; merchantList was non-empty anyway.
		mEmpty = getCount() == 0;

		if (!mEmpty)
			mLoadingLayout.updateStatus(CompoundLoadingLayout.LoadingStatus.LOAD_SUCCESSFUL);
		else
			mLoadingLayout.updateStatus(CompoundLoadingLayout.LoadingStatus.LOAD_FAIL);
	}

	public void clearMerchantList() {
		// Only a leading header survives. With no items at all the method returns early and
		// notifies nothing.
		if (mItems.size() > 0) {
			Item lastItem = mItems.get(0);
			if (2 == lastItem.getType()) {
				mItems.clear();
				mItems.add(lastItem);
			} else {
				mItems.clear();
			}
		} else {
			return;
		}

		mMerchantMapping.clear();
		// getCount still sees the old mEmpty value here. When mEmpty was false and a header was
		// kept, the count is 1, so the adapter stays non-empty and shows just the header with
		// LOAD_SUCCESSFUL.
		mEmpty = getCount() == 0;

		if (!mEmpty)
			mLoadingLayout.updateStatus(CompoundLoadingLayout.LoadingStatus.LOAD_SUCCESSFUL);
		else
			mLoadingLayout.updateStatus(CompoundLoadingLayout.LoadingStatus.LOAD_FAIL);

		notifyDataSetChanged();
	}

	/**
	 * 移除一个商家
	 */
	public void removeMerchantById(int merchantId) {
		// Only merchants indexed by addMerchantList can be found, and the index entry is dropped
		// only if the list really held that item.
		Item item = mMerchantMapping.get(merchantId);
		if (item == null)
			return;

		if (mItems.remove(item)) {
			mMerchantMapping.remove(merchantId);
			notifyDataSetChanged();
		}
	}

	/**
	 * 获取最新的更新时间
	 */
	public String getMostRecentUpdateTime() {
		// Depends on the newest-first sort, after any header section. Returns null when there are no merchants.
		int first = mItems != null && !mItems.isEmpty() && 2 == mItems.get(0).getType() ? 1 : 0;
		return mItems == null || mItems.size() <= first ? null
				: ((Merchant) mItems.get(first).getItem()).getUpdateTime();
	}

	/**
	 * 获取最旧的更新时间
	 */
	public String getLeastRecentUpdateTime() {
		// Null when there are no items or when the last item is the header; since sorting puts the
		// header first, that means the header is the only item.
		return mItems == null || mItems.isEmpty() || 2 == mItems.get(mItems.size() - 1).getType() ? null
				: ((Merchant) mItems.get(mItems.size() - 1).getItem())
						.getUpdateTime();
	}

	@Override
	public Merchant getItem(int position) {
		// Order matters: while empty the placeholder is returned for any position, and otherwise
		// the header position gives null.
		if (mEmpty)
			return EMPTY_MERCHANT;

		Object item = super.getItem(position);
		if (isItemViewTypePinned(getItemViewType(position)))
			return null;
		else
			return (Merchant) item;
	}

	@Override
	public int getCount() {
		return mEmpty ? 1 : super.getCount();
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	protected void configureSectionView(View sectionView) {

	}

	public void notifyError() {
		// The failure state is shown only while nothing is listed; with merchants present this
		// only refreshes the list.
		if (mEmpty || getCount() <= 0) {
			mLoadingLayout.updateStatus(CompoundLoadingLayout.LoadingStatus.LOAD_FAIL);
		}
		notifyDataSetChanged();
	}

	public void notifyLoading() {
		mLoadingLayout.updateStatus(CompoundLoadingLayout.LoadingStatus.LOADING);
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (mEmpty) {
			// The same view instance is returned on every call while empty.
			return mEmptyLayout;
		} else if (isItemViewTypePinned(getItemViewType(position))) {
			Item item = mItems.get(position);
			// The header's item holds a layout id, which is inflated fresh on each call and never
			// reused.
			View view = View.inflate(mContext, (Integer) item.item, null);
			configureSectionView(view);
			return view;
		}

		if (convertView != null) {
			Integer itemType = (Integer) convertView
					.getTag(TAG_ITEM_TYPE);
			// A recycled view tagged as type 2 is discarded so that a merchant row is never drawn
			// into it.
			if (itemType != null
					&& 2 == itemType.intValue()) {
				convertView = null;
			}
		}

		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.merchantlist_item_layout,
					null);
			convertView.setTag(TAG_ITEM_TYPE,
					Integer.valueOf(1));
		}
		Merchant merchant = getItem(position);

		ImageView logoView = ViewHolder.get(convertView, R.id.merchantLogo);
		TextView merchantNameView = ViewHolder.get(convertView,
				R.id.merchantName);
		TextView commentCountView = ViewHolder
				.get(convertView, R.id.commentCount);
		TextView canteenNameView = ViewHolder.get(convertView, R.id.canteenname);
		// Clamped to 0..5, so level 7 lights five stars and -1 lights none.
		int level = merchant.getLevel();
		if (level > 5)
			level = 5;
		if (level < 0)
			level = 0;
		// 设置星级，复用的视图需重置多余的星
		for (int i = 0; i < 5; i++) {
			ImageView starImage = (ImageView) convertView
					.findViewWithTag("star_".concat(String.valueOf(i + 1)));
			starImage.getDrawable().setLevel(i < level ? 1 : 0);
		}

		// The placeholder is reset first so a reused row does not keep another merchant's logo.
		logoView.setImageResource(R.drawable.default_dish_icon);
		if (!TextUtils.isEmpty(merchant.getThumbnail()))
			ImageLoader.getInstance().displayImage(
					UriUtil.formatUri(merchant.getThumbnail()), logoView,
					mOptions);
		merchantNameView.setText(merchant.getMerchantName());
		// getCanteen() must return non-null for every merchant that is shown.
		canteenNameView.setText(merchant.getCanteen().getCanteenName());
		commentCountView.setText(mContext.getResources().getString(
				R.string.comment_count, merchant.getCommentCount()));

		return convertView;
	}

	@Override
	public int getItemViewType(int position) {
		return mEmpty ? 0 : super.getItemViewType(position);
	}

	@Override
	public int getViewTypeCount() {
		// Must be greater than every value getItemViewType returns, which includes 0 while empty.
		return 3;
	}

	@Override
	public boolean isEmpty() {
		return mEmpty || super.isEmpty();
	}

	private void initEmptyView() {
		// Inflated once in the constructor; later status changes update this same layout.
		mEmptyLayout = View.inflate(mContext, R.layout.empty_loading1, null);
		mLoadingLayout = (CompoundLoadingLayout) mEmptyLayout
				.findViewById(R.id.loadinglayout);
		mLoadingLayout
				.addLoadingCallback(new CompoundLoadingLayout.LoadingCallback() {

					@Override
					public void onLoading() {
					}

					@Override
					public void onReload() {
						onReloadMerchants();
					}

					@Override
					public void onLoadfail() {

					}

					@Override
					public void onLoadSucc() {

					}
				});
		mLoadingLayout.setEmptyDrawableResource(R.drawable.no_merchant);
	}

	protected abstract void onReloadMerchants();

}
