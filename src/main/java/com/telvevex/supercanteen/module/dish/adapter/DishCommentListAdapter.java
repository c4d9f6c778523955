/*
 * Adapter that lists dish comments, newest first, or shows a single loading/empty view while there
 * are none. addCommentList merges and sorts comments and moves the loading layout to success or
 * failure. getCount recomputes mEmpty, and getItemViewType, getItem and getView read it, so
 * getCount must run before them. Subclasses implement onReloadComments, which the loading layout's
 * reload callback calls.
 */
package com.telvevex.supercanteen.module.dish.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.common.ViewHolder;
import com.telvevex.supercanteen.common.utils.DateFormatUtil;
import com.telvevex.supercanteen.common.utils.UiUtil;
import com.telvevex.supercanteen.common.utils.UriUtil;
import com.telvevex.supercanteen.module.dish.domain.DishComment;
import com.telvevex.supercanteen.widget.CompoundLoadingLayout;
import com.telvevex.supercanteen.widget.CompoundLoadingLayout.LoadingCallback;
import com.telvevex.supercanteen.widget.CompoundLoadingLayout.LoadingStatus;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class DishCommentListAdapter extends BaseAdapter {

	public static DishComment EMPTY_COMMENT = new DishComment();
	
	/**
	 * View.setTag(int, Object) rejects keys whose top byte is below 2; this key's top byte is
	 * 0x1f, so it is accepted.
	 */
	private static final int TAG_DISH_COMMENT = 0x1fffffff;
	
	private Context mContext;
	
	private List<DishComment> mCommentList;
	
	private View mEmptyView;

	private CompoundLoadingLayout mLoadingLayout;
	
	private boolean mEmpty;
	
	private DisplayImageOptions mDisplayImageOptions;
	
	/**
	 * Compares update-time strings as text, which orders correctly only for fixed-width formats
	 * such as the one getView parses. A null update time throws.
	 */
	private static Comparator<DishComment> DISH_COMMENT_COMPARATOR = new Comparator<DishComment>() {

		@Override
		public int compare(DishComment lhs, DishComment rhs) {
			//降序排列，最新评论在最上面
			return rhs.getUpdateTime().compareTo(lhs.getUpdateTime());
		}
		
	};
	
	public DishCommentListAdapter(Context context) {
		// Shows the default dish icon when the image URI is empty, and caches loaded avatars in
		// memory and on disk.
		mDisplayImageOptions = new DisplayImageOptions.Builder()
			.showImageForEmptyUri(R.drawable.default_dish_icon)
			.cacheInMemory(true).cacheOnDisc(true).build();
		
		mContext = context;
	
		//init empty view;
		initEmptyView();
	}
	
	/**
	 * The empty view is inflated once and reused for every empty-state row. It starts in LOADING
	 * with reload disabled until setReloadEnabled turns it on.
	 */
	private void initEmptyView() {
		mEmptyView = View.inflate(mContext, R.layout.empty_loading1, null);
		
		mLoadingLayout = (CompoundLoadingLayout) mEmptyView.findViewById(R.id.loadinglayout);
		mLoadingLayout.addLoadingCallback(new LoadingCallback() {
			
			@Override
			public void onReload() {
				onReloadComments();
			}
			
			@Override
			public void onLoadSucc() {
			}
			
			@Override
			public void onLoadfail() {
			}
			
			@Override
			public void onLoading() {
			}
			
		});
		
		mLoadingLayout.setEmptyText("赶快第一个评论吧！");
		mLoadingLayout.setEmptyDrawableResource(R.drawable.no_message);
		mLoadingLayout.setReloadEnabled(false);
		mLoadingLayout.updateStatus(LoadingStatus.LOADING);
	}
	
	/**
	 * A null argument is ignored and leaves the loading status unchanged. A merge that still
	 * leaves no comments moves the layout to LOAD_FAIL.
	 */
	public void addCommentList(List<DishComment> commentList) {
		if (commentList != null) {
			if (mCommentList == null) {
				mCommentList = new ArrayList<DishComment>(commentList.size());
			}
			
			
			for (DishComment dc : commentList) {
				if (!mCommentList.contains(dc)) {
					mCommentList.add(dc);
				}
			}
			
			Collections.sort(mCommentList, DISH_COMMENT_COMPARATOR);
			
			mEmpty = mCommentList.isEmpty();
							
			if (!mEmpty) {
				mLoadingLayout.updateStatus(LoadingStatus.LOAD_SUCCESSFUL);
			} else {
				mLoadingLayout.updateStatus(LoadingStatus.LOAD_FAIL);
			}
			
			notifyDataSetChanged();
		}
	}
	
	/**
	 * 通知异常
	 */
	public void notifyError() {
		// Only the loading layout changes here, and no data-set change is signalled.
		mLoadingLayout.updateStatus(LoadingStatus.LOAD_FAIL);
	}

	@Override
	public int getCount() {
		// An empty or missing list reports one row, the empty view. For example, a null list gives
		// 1 and three comments give 3.
		mEmpty = mCommentList == null || mCommentList.isEmpty();
		return !mEmpty ? mCommentList.size() : 1;
	}

	@Override
	public int getItemViewType(int position) {
		// Two view types keep recycling from handing the empty view to a comment row or the
		// reverse.
		return mEmpty ? 0 : 1;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}
	
	@Override
	public DishComment getItem(int position) {
		return mEmpty ? EMPTY_COMMENT : mCommentList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View result = null;
		if (!mEmpty) {
			DishComment dc = getItem(position);
			
			if (convertView == null) {
				convertView = View.inflate(mContext, R.layout.dish_comment_item, null);
				
			}
			
			ImageView avatarView = ViewHolder.get(convertView, R.id.avatar);
			TextView nicknameAndTimeView = ViewHolder.get(convertView, R.id.nickname_and_time);
			TextView commentView = ViewHolder.get(convertView, R.id.comment);
						
			// The avatar is reset to the default before the async load, so a recycled row does not
			// briefly show the previous user's image.
			avatarView.setImageResource(R.drawable.avatar_default);
			avatarView.setOnClickListener(mAvatarClickListener);
			// The comment is stored on the avatar view for mAvatarClickListener to read back.
			avatarView.setTag(TAG_DISH_COMMENT, dc);
			if (!TextUtils.isEmpty(dc.getAvatarThumbnail())) {
				ImageLoader.getInstance().displayImage(UriUtil.formatUri(dc.getAvatarThumbnail()), avatarView, mDisplayImageOptions);
			}
			
			String dateStr = dc.getUpdateTime();
			if (dateStr != null) {
				// Parses the full timestamp and keeps only the year-month-day part.
				dateStr = DateFormatUtil.formatDate("yyyy-MM-dd", DateFormatUtil.parseDate("yyyy-MM-dd HH:mm:ss", dateStr));
			}
			String nickname = dc.getNickname();
			if (TextUtils.isEmpty(nickname)) {
				//使用手机号码
				nickname = dc.getUsername().replaceFirst("(?<=^\\d{3})\\d{4}", "****");
			}
			nicknameAndTimeView.setText(String.format("%s    %s", nickname, dateStr));
			commentView.setText(dc.getComment());
			
			int level = dc.getLevel();
			String tag = null;
			ImageView starImage = null;
			// Stars are found by the tags star_1 to star_5 and use drawable level 1 when filled.
			// For example, level 3 fills stars 1–3 and clears 4–5.
			for (int i = 0, len = 5; i < len; i++) {
				tag = "star_".concat(String.valueOf(i + 1));
				starImage = (ImageView) convertView.findViewWithTag(tag);
				if (i < level) {
					starImage.getDrawable().setLevel(1);
				} else {
					starImage.getDrawable().setLevel(0);
				}
			}
			
			result = convertView;
		} else {
			// The shared empty view is returned whatever convertView holds.
			result = mEmptyView;
		}
		
		return result;
	}
	
	/**
	 * 设置重新加载点评事件是否激活
	 * @param enabled
	 */
	public void setReloadEnabled(boolean enabled) {
		mLoadingLayout.setReloadEnabled(enabled);
	}
	
	private final OnClickListener mAvatarClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			// A view without the tag does nothing.
			DishComment dc = (DishComment) v.getTag(TAG_DISH_COMMENT);
			if (dc == null) {
				return;
			}
			
			UiUtil.launchUserInfoSettingPage(v.getContext(), dc.getUserId(), dc.getUsername());
		}
	};
	
	protected abstract void onReloadComments();
	
}
