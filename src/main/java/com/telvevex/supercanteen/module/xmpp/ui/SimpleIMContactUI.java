/*
 * Fragment that lists the user's chat contacts, first from the locally stored roster and then from
 * paged server requests, merging both into one SimpleRosterAdapter2. Each request carries the
 * newest and oldest update times taken from the adapter, and paging info in mPageUtil is updated
 * only by load-more responses. SemaphoreUtil's thread lock allows one request at a time; each
 * response, error or timeout callback releases it and schedules the pull-header or footer to stop.
 * Roster add and remove events from RosterManager2 clear the time window and paging, then reload
 * local and remote data. The adapter is built in initUI, so it exists before any load runs.
 */
package com.telvevex.supercanteen.module.xmpp.ui;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.common.RefreshMode;
import com.telvevex.supercanteen.common.http.AbstractAsyncRequest;
import com.telvevex.supercanteen.common.http.HttpRequestCallbackAdapter;
import com.telvevex.supercanteen.common.ui.BaseFragment;
import com.telvevex.supercanteen.common.utils.PageUtil;
import com.telvevex.supercanteen.common.utils.SemaphoreUtil;
import com.telvevex.supercanteen.common.utils.ToastUtil;
import com.telvevex.supercanteen.common.utils.UiUtil;
import com.telvevex.supercanteen.module.user.service.IUserService;
import com.telvevex.supercanteen.module.user.service.impl.UserServiceImpl;
import com.telvevex.supercanteen.module.xmpp.XMPPLoginUtil;
import com.telvevex.supercanteen.module.xmpp.adapter.SimpleRosterAdapter2;
import com.telvevex.supercanteen.module.xmpp.bean.LoadRostersRequest;
import com.telvevex.supercanteen.module.xmpp.bean.SimpleRoster;
import com.telvevex.supercanteen.module.xmpp.service.RosterManager2;
import com.telvevex.supercanteen.module.xmpp.service.SimpleRosterListener;
import com.telvevex.supercanteen.widget.CompoundLoadingLayout;
import com.telvevex.supercanteen.widget.LetterHierarchyView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.telvevex.supercanteen.widget.listview.XListView;

import java.util.List;

public class SimpleIMContactUI extends BaseFragment implements XMPPLoginUtil.OnlineStateListener,
		SimpleRosterListener {

	private View mRootView;

	private LetterHierarchyView mLetterHierarchy;

	private XListView mContactList;

	private SimpleRosterAdapter2 mRosterAdapter;

	private IUserService mUserService;

	private Handler mHandler;

	private CompoundLoadingLayout mLoadingLayout;

	private TextView mEmptyTip;

	private String mThreadTransactionId;

	private String mMostRecentUpdateTime;

	private String mLeastRecentUpdateTime;

	private PageUtil mPageUtil = new PageUtil();

	/**
	 * Shows the empty tip when the adapter holds no rosters, hides it otherwise, then redraws the
	 * list.
	 */
	private final Runnable mNotifyRosterChangeTask = new Runnable() {

		@Override
		public void run() {
			if (mRosterAdapter.getCount() <= 0) {
				mEmptyTip.setVisibility(View.VISIBLE);
			} else {
				mEmptyTip.setVisibility(View.GONE);
			}
			mRosterAdapter.notifyDataSetChanged();
		}
	};

	/**
	 * Posted by loadRostersComplete 1.5 s after a refresh ends, to close the pull-down header.
	 */
	private final Runnable mRefreshCompleteTask = new Runnable() {

		@Override
		public void run() {
			mContactList.stopRefresh();
		}
	};

	/**
	 * Same as the refresh task, but closes the load-more footer.
	 */
	private final Runnable mLoadMoreCompleteTask = new Runnable() {

		@Override
		public void run() {
			mContactList.stopLoadMore();
		}
	};

	/**
	 * Every resume reloads in REFRESH mode, which skips the page checks that loadRemoteRosters
	 * applies only to MORE.
	 */
	@Override
	public void onResume() {
		loadRemoteRosters(RefreshMode.REFRESH);
		super.onResume();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHandler = new Handler();
		mUserService = new UserServiceImpl(getActivity());
		RosterManager2.addRosterListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The root view is inflated once and reused whenever the fragment's view is recreated.
		if (mRootView == null) {
			View view = inflater.inflate(R.layout.rosters_layout, null);
			initUI(view);
			mRootView = view;
		} 

		// A view may have only one parent, so the cached view is detached from its old container
		// before it is returned again.
		if (mRootView.getParent() != null) {
			((ViewGroup) mRootView.getParent()).removeView(mRootView);
		}
		return mRootView;
	}

	@Override
	public void onDestroy() {
		// Unregisters the roster listener added in onCreate and the online-state listener added in
		// initUI.
		RosterManager2.removeRosterListener(this);
		mRosterAdapter.destroy();
		XMPPLoginUtil.removeOnlineStateListener(this);
		super.onDestroy();
	}

	private final void initUI(View rootView) {
		mEmptyTip = (TextView) rootView.findViewById(R.id.emptytip);
		mEmptyTip.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				loadRemoteRosters(RefreshMode.REFRESH);
			}
		});

		mLetterHierarchy = (LetterHierarchyView) rootView.findViewById(R.id.letterHierarchy);
		mLetterHierarchy.setOnLetterSelectedCallback(new LetterHierarchyView.OnLetterSelectedCallback() {

			@Override
			public void onLetterSelected(String letter) {
				mRosterAdapter.jumpToCategory(letter);
			}

			@Override
			public void onUnfiled() {
				// The unfiled entry jumps to the "#" category.
				mRosterAdapter.jumpToCategory("#");
			}
		});

		mLoadingLayout = (CompoundLoadingLayout) rootView.findViewById(R.id.loadinglayout);
		mLoadingLayout.addLoadingCallback(new CompoundLoadingLayout.LoadingCallback() {

			@Override
			public void onReload() {
				loadRemoteRosters(RefreshMode.REFRESH);
			}

			@Override
			public void onLoadSucc() {

			}

			@Override
			public void onLoading() {

			}

			@Override
			public void onLoadfail() {

			}
		});

		mContactList = (XListView) rootView.findViewById(R.id.rosterlist);
		// Starts with no footer; shouldLoadMore sets this after each load-more response.
		mContactList.setHasMore(false);
		mContactList.setPullLoadEnable(true);
		mContactList.setPullRefreshEnable(true);
		mContactList.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, true));
		mContactList.setXListViewListener(new XListView.IXListViewListener() {

			@Override
			public void onRefresh() {
				// Pull actions call the Impl directly, bypassing the page-count guard in
				// loadRemoteRosters.
				loadRemoteRostersImpl(RefreshMode.REFRESH);
			}

			@Override
			public void onLoadMore() {
				loadRemoteRostersImpl(RefreshMode.MORE);
			}
		});
		mContactList.setAdapter(mRosterAdapter = new SimpleRosterAdapter2(getActivity(), mContactList,
				R.layout.simple_roster_item));
		mContactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Converts the list position to an adapter index and clamps negatives: with one
				// header, a tap on the header (position 0) gives -1 and opens item 0.
				position -= mContactList.getHeaderViewsCount();
				if (position <= 0) {
					position = 0;
				}
				SimpleRoster roster = mRosterAdapter.getItem(position);
				UiUtil.launchChatUI(getActivity(), roster.getJabberId(), roster.getNickname(), true);
			}
		});
		XMPPLoginUtil.addOnlineStateListener(this);
		// Cached rosters appear first, then a remote load in MORE mode runs through the page
		// guard.
		loadLocalRosters();
		loadRemoteRosters();
	}

	private void loadLocalRosters() {
		List<SimpleRoster> localRosters = RosterManager2.getRosterEntries();
		mRosterAdapter.addRosters(localRosters);
		// Sets the request time window from the rosters just added.
		updateLoadTime();
	}

	private void hideLoadingTip() {
		if (mRosterAdapter.getCount() <= 0) {
			mEmptyTip.setVisibility(View.VISIBLE);
		} else {
			mEmptyTip.setVisibility(View.GONE);
		}
		mLoadingLayout.updateStatus(CompoundLoadingLayout.LoadingStatus.LOAD_SUCCESSFUL);
	}

	private void showLoading() {
		if (mRosterAdapter.getCount() <= 0) {
			mLoadingLayout.updateStatus(CompoundLoadingLayout.LoadingStatus.LOADING);
		}
	}

	/**
	 * True when the given id differs from the current transaction id.
	 */
	private boolean transactionCancelled(String transId) {
		return !transId.equals(mThreadTransactionId);
	}

	private void loadRemoteRosters() {
		loadRemoteRosters(RefreshMode.MORE);
	}

	/**
	 * REFRESH stops the header and MORE stops the footer, each after 1500 ms; any other mode posts
	 * nothing.
	 */
	private void loadRostersComplete(RefreshMode mode) {
		switch (mode) {
		case REFRESH:
			mHandler.postDelayed(mRefreshCompleteTask, 1500L);
			break;
		case MORE:
			mHandler.postDelayed(mLoadMoreCompleteTask, 1500L);
			break;
		}
	}

	private void loadRemoteRosters(RefreshMode mode) {
		// Load-more is skipped when no page count is known (total <= 0) or the next page is past
		// the end, e.g. total 3 and current page 4; the UI is still settled.
		if (RefreshMode.MORE == mode) {
			if (mPageUtil.getCurrentTotalPages() <= 0) {
				hideLoadingTip();
				loadRostersComplete(mode);
				return;
			} else if (mPageUtil.getCurrentTotalPages() < mPageUtil.getCurrentPage()) {
				hideLoadingTip();
				loadRostersComplete(mode);
				return;
			}
		}
		loadRemoteRostersImpl(mode);
	}

	private void loadRemoteRostersImpl(final RefreshMode mode) {
		// If another load holds the lock, no request is sent, but the pull animation is still
		// stopped so it does not spin forever.
		if (!SemaphoreUtil.tryThreadLock()) {
			loadRostersComplete(mode);
			return;
		}

		// The full loading state appears only while the list is empty; otherwise the pull
		// animations show progress.
		showLoading();
		LoadRostersRequest request = new LoadRostersRequest();
		// These bounds come from the adapter's data and are null after a roster add or remove.
		request.setMostRecentTime(mMostRecentUpdateTime);
		request.setLeastRecentTime(mLeastRecentUpdateTime);
		request.setUserId(mUserService.loadActiveUser().getUserId());
		request.setRefreshMode(mode);
		final AbstractAsyncRequest<?, ?, SimpleRoster> requestHandle = new AbstractAsyncRequest<Object, Object, SimpleRoster>(
				getActivity(), request);
		requestHandle.setHttpRequestCallback(new HttpRequestCallbackAdapter<SimpleRoster>() {

			@Override
			public void notifyObjectList(int page, int pageSize, int totalPages, List<SimpleRoster> rosterlist) {
				// The form without a code forwards to the full handler with code 0.
				notifyObjectList(0, page, pageSize, totalPages, rosterlist);
			}

			@Override
			public void notifyObjectList(int code, int page, int pageSize, int totalPages, List<SimpleRoster> rosterlist) {
				// Only load-more responses change paging, so a refresh never moves the page
				// position.
				if (RefreshMode.MORE == mode) {
					mPageUtil.updatePageInfo(page, pageSize, totalPages);
					mContactList.setHasMore(shouldLoadMore());
				}
				mRosterAdapter.addRosters(rosterlist);
				// The lock is released on success, error and timeout alike, so a later load can
				// run.
				SemaphoreUtil.releaseIfNecessaryForThreadLock();
				loadRostersComplete(mode);
				hideLoadingTip();
				// The "no contacts" toast shows only for an empty result while this fragment is
				// resumed, its parent ChatMainUI is on page 2 and the adapter holds nothing.
				if (rosterlist == null || rosterlist.isEmpty()) {
					Fragment parentFragment = getParentFragment();
					if (isResumed() && parentFragment != null && ((ChatMainUI) parentFragment).isCurrentPage(2)
							&& mRosterAdapter.getCount() <= 0) {
						ToastUtil.toast(getActivity(), "暂无联系人");
					}
				}
				updateLoadTime();
				// Saves the received rosters asynchronously so the next loadLocalRosters can show
				// them.
				RosterManager2.asyncSaveRosters(rosterlist);
			}

			@Override
			public void notifyError(int code, String desc) {
				// Errors are toasted only when the list is empty and visible; a null description
				// falls back to a default message.
				if (isResumed() && mRosterAdapter.getCount() <= 0) {
					ToastUtil.toast(getActivity(), desc == null ? "加载联系人失败" : desc);
				}
				SemaphoreUtil.releaseIfNecessaryForThreadLock();
				loadRostersComplete(mode);
				hideLoadingTip();
			}

			@Override
			public void notifyTimeout() {
				if (isResumed() && mRosterAdapter.getCount() <= 0) {
					ToastUtil.toast(getActivity(), "加载联系人超时");
				}
				SemaphoreUtil.releaseIfNecessaryForThreadLock();
				loadRostersComplete(mode);
				hideLoadingTip();
			}
		});
		request.setRequestHandle(requestHandle);
		request.setPageSize(10);
		// Both modes request page 1, with 10 rosters per page.
		if (RefreshMode.MORE == mode) {
			request.setCurrentPage(1);
		} else {
			request.setCurrentPage(1);
		}
		// COLLECTION parsing makes the response arrive as a list through notifyObjectList.
		requestHandle.setParseType(AbstractAsyncRequest.ParseType.COLLECTION);
		request.sendRequest();
	}

	/**
	 * Mirrors the guard in loadRemoteRosters: with total 2, current page 2 gives true and current
	 * page 3 gives false.
	 */
	private boolean shouldLoadMore() {
		return mPageUtil.getCurrentTotalPages() > 0 && mPageUtil.getCurrentTotalPages() >= mPageUtil.getCurrentPage();
	}

	private void updateLoadTime() {
		// With an empty adapter, the previous bounds are kept.
		if (mRosterAdapter.getCount() > 0) {
			mMostRecentUpdateTime = mRosterAdapter.getMostRecentUpdateTime();
			mLeastRecentUpdateTime = mRosterAdapter.getLeastRecentUpdateTime();
		}
	}

	@Override
	public void offline(String reason) {
	}

	@Override
	public void progress(String step, int process) {
		Log.d("SimpleIMContactUI", step);
	}

	@Override
	public void online() {
	}

	@Override
	public void rosterAdded(SimpleRoster roster) {
		// Shows the new roster at once, before the full reload below.
		mRosterAdapter.addRoster(roster);
		if (mRosterAdapter.getCount() > 0) {
			mLoadingLayout.updateStatus(CompoundLoadingLayout.LoadingStatus.LOAD_SUCCESSFUL);
			mEmptyTip.setVisibility(View.GONE);
		}
		// Clears the time window and paging so the following loads start over from local data and
		// the first page.
		mMostRecentUpdateTime = null;
		mLeastRecentUpdateTime = null;
		mPageUtil.reinitPageInfo();
		loadLocalRosters();
		loadRemoteRosters();
	}

	@Override
	public void rosterUpdated(SimpleRoster roster) {
		// Updates the entry in place with no reload.
		mRosterAdapter.updateRoster(roster);
	}

	@Override
	public void rosterRemoved(SimpleRoster roster) {
		// Removes the entry at once; the tip shows if it was the last one.
		mRosterAdapter.removeRoster(roster);
		if (mRosterAdapter.getCount() <= 0) {
			mEmptyTip.setVisibility(View.VISIBLE);
		}
		mMostRecentUpdateTime = null;
		mLeastRecentUpdateTime = null;
		mPageUtil.reinitPageInfo();
		loadLocalRosters();
		loadRemoteRosters();
	}
}
