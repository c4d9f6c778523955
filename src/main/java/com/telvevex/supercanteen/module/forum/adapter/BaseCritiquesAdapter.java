/*
 * Backs a list of theme critiques kept sorted by update time, showing a single placeholder row
 * with a loading layout whenever the list is empty. setCritiqueList replaces the contents and
 * addCritique inserts one entry; both re-sort and refresh the list. notifyError switches the
 * placeholder to its failure state. getCount recomputes the shared mEmpty flag that getItem,
 * getItemViewType and subclass getView methods read, so it must run before them.
 */
package com.telvevex.supercanteen.module.forum.adapter;

import android.content.Context;
import android.view.View;
import android.widget.BaseAdapter;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.module.forum.domain.ThemeCritique;
import com.telvevex.supercanteen.widget.CompoundLoadingLayout;
import com.telvevex.supercanteen.widget.CompoundLoadingLayout.LoadingCallback;
import com.telvevex.supercanteen.widget.CompoundLoadingLayout.LoadingStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class BaseCritiquesAdapter extends BaseAdapter {
	protected List<ThemeCritique> mCritiques;
	protected ThemeCritique EMPTY_CRITIQUE = new ThemeCritique();
	protected boolean mEmpty = true;
	protected Context mContext;
	protected View mEmptyLayout;
	protected CompoundLoadingLayout mLoadingLayout;
	
	public BaseCritiquesAdapter(Context context) {
		mContext = context;
		initEmptyView();
	}
	
	public void setCritiqueList(List<ThemeCritique> list) {
		// A null or empty list is ignored, leaving the previous critiques and the placeholder
		// status untouched.
		if (list == null || list.isEmpty()) {
			return;
		}
		
		if (mCritiques == null) {
			mCritiques = new ArrayList<ThemeCritique>(list);
		} else {
			mCritiques.clear();
			mCritiques.addAll(list);
		}
		
		//排序
		Collections.sort(mCritiques, CRITIQUE_COMPARATOR);
		
		mEmpty = mCritiques.isEmpty();
		if (!mEmpty) {
			mLoadingLayout.updateStatus(LoadingStatus.LOAD_SUCCESSFUL);
		} else {
			mLoadingLayout.updateStatus(LoadingStatus.LOAD_FAIL);
		}
		notifyDataSetChanged();
	}
	
	public void notifyError() {
		mLoadingLayout.updateStatus(LoadingStatus.LOAD_FAIL);
	}
	
	public void addCritique(ThemeCritique critique) {
		if (mCritiques == null) {
			mCritiques = new ArrayList<ThemeCritique>();
		}
		// Duplicates, as judged by ThemeCritique.equals, are skipped without a re-sort or a
		// refresh.
		if (mCritiques.contains(critique)) {
			return;
		}
		if (mCritiques.add(critique)) {
			Collections.sort(mCritiques, CRITIQUE_COMPARATOR);
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		mEmpty = (mCritiques == null || mCritiques.isEmpty());
		// The empty case reports one row so that the placeholder layout is shown.
		return mEmpty ? 1 : mCritiques.size();
	}

	@Override
	public ThemeCritique getItem(int position) {
		return mEmpty ? EMPTY_CRITIQUE : mCritiques.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public int getItemViewType(int position) {
		return mEmpty ? 0 : 1;
	}
	
	@Override
	public int getViewTypeCount() {
		return 2;
	}
	
	private void initEmptyView() {
		mEmptyLayout = View.inflate(mContext, R.layout.empty_loading1, null);
		mLoadingLayout = (CompoundLoadingLayout) mEmptyLayout.findViewById(R.id.loadinglayout);
		mLoadingLayout.addLoadingCallback(new LoadingCallback() {

			@Override
			public void onLoading() {
			}

			@Override
			public void onLoadfail() {
			}

			@Override
			public void onLoadSucc() {
			}

			@Override
			public void onReload() {
			}
			
		});
		mLoadingLayout.setEmptyText("赶快第一个评论吧！");
		mLoadingLayout.setEmptyDrawableResource(R.drawable.message_big);
		mLoadingLayout.setReloadEnabled(false);
		// Starts in the failure state with reload disabled, so the placeholder shows the empty
		// message and drawable until a non-empty list arrives.
		mLoadingLayout.updateStatus(LoadingStatus.LOAD_FAIL);
	}
	
	private static final Comparator<ThemeCritique> CRITIQUE_COMPARATOR = new Comparator<ThemeCritique>(){

		@Override
		public int compare(ThemeCritique lhs, ThemeCritique rhs) {
			// Compares update-time strings lexicographically, which puts older critiques first for
			// the yyyy-MM-dd HH:mm:ss format. A null update time throws.
			return lhs.getUpdateTime().compareTo(rhs.getUpdateTime());
		}
		
	};
	
}
