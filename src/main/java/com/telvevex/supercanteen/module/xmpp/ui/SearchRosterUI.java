/*
 * Shows a screen where the user searches other users by name and adds a result to their roster.
 * Typing, the search button and tapping the empty tip all go through startSearchTask, which
 * cancels the running request, resets paging and the list, then calls searchUsers; pull-to-refresh
 * and load-more call searchUsers directly. searchUsers holds a SemaphoreUtil thread lock while one
 * request is in flight, and every result path releases it and calls loadComplete. Each request
 * handle is mapped to a random UUID, and callbacks whose handle is no longer mapped return early,
 * which is how cancelled searches are ignored.
 */
package com.telvevex.supercanteen.module.xmpp.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.common.RefreshMode;
import com.telvevex.supercanteen.common.http.AbstractAsyncRequest;
import com.telvevex.supercanteen.common.http.HttpRequestCallbackAdapter;
import com.telvevex.supercanteen.common.ui.BaseActivity;
import com.telvevex.supercanteen.common.utils.DialogUtil;
import com.telvevex.supercanteen.common.utils.PageUtil;
import com.telvevex.supercanteen.common.utils.SemaphoreUtil;
import com.telvevex.supercanteen.common.utils.ToastUtil;
import com.telvevex.supercanteen.common.utils.UiUtil;
import com.telvevex.supercanteen.module.user.service.IUserService;
import com.telvevex.supercanteen.module.user.service.impl.UserServiceImpl;
import com.telvevex.supercanteen.module.xmpp.adapter.SearchRosterAdapter;
import com.telvevex.supercanteen.module.xmpp.bean.SearchUser;
import com.telvevex.supercanteen.module.xmpp.bean.SearchUserListRequest;
import com.telvevex.supercanteen.module.xmpp.bean.SimpleVCard;
import com.telvevex.supercanteen.module.xmpp.service.RosterManager2;
import com.telvevex.supercanteen.module.xmpp.service.SimpleVCardServiceFacade;
import com.telvevex.supercanteen.widget.CompoundLoadingLayout;
import com.telvevex.supercanteen.widget.listview.XListView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

public class SearchRosterUI extends BaseActivity implements View.OnClickListener {
	
	private final static String INVALID_TRANSACTION_ID = "invalid_transaction";
	
	/**
	 * 输入法管理器
	 */
	private InputMethodManager imeManager;
	
	private XListView mUserList;
	
	private TextView mEmptyTip;
	
	private CompoundLoadingLayout mLoadingLayout;
	
	private SearchRosterAdapter mUserAdapter;
	
	/**
	 * 当前登录用户个人信息绑定器
	 */
	private IUserService mUserService;
	
	private String mMyJid;
	
	private EditText mSearchText;
	
	/**
	 * Update time of the first adapter item, sent with each request; set by updateLoadTime and
	 * cleared by reset.
	 */
	private String mMostRecentUpdateTime;
	
	/**
	 * Update time of the last adapter item, paired with mMostRecentUpdateTime.
	 */
	private String mLeastRecentUpdateTime;
	
	private Handler mHandler;
	
	/**
	 * 个人详情解析器
	 */
	private SimpleVCardServiceFacade mSimpleVCardResolver;
	
	/**
	 * Holds only the latest add task, so onDestroy cancels only that one.
	 */
	private AsyncTask<Void, Void, Boolean> mAddRosterTask;
	
	/**
	 * 联系人绑定列表
	 */
	private Map<String, SimpleVCard> mUserBinding = new HashMap<String, SimpleVCard>();
	
	/**
	 * The latest search handle; cancelSearch cancels it and removes its mapping, but the field
	 * itself is not cleared.
	 */
	private AbstractAsyncRequest<?, ?, SearchUser> mCurrentRequestHandle;
	
	/**
	 * 事务映射关系
	 */
	private Map<AbstractAsyncRequest<Void, Void, SearchUser>, String> mTransactionMapping = new HashMap<AbstractAsyncRequest<Void, Void, SearchUser>, String>(4);
	
	/**
	 * Paging state that searchUsers checks before a load-more and updates from MORE-mode results.
	 */
	private PageUtil mPageUtil = new PageUtil();
	
	/**
	 * Posted by loadComplete 1500 ms after a search ends, so the refresh header stops after that
	 * delay rather than at once.
	 */
	private final Runnable mRefreshCompleteTask = new Runnable() {
		@Override
		public void run() {
			mUserList.stopRefresh();
		}
	};
	
	private final Runnable mLoadMoreCompleteTask = new Runnable() {
		@Override
		public void run() {
			mUserList.stopLoadMore();
		}
	};
	
	/**
	 * Stores each vCard by JID, replacing any earlier one for the same JID, then redraws the list.
	 */
	private final SimpleVCardServiceFacade.SimpleVCardCallback mCallback = new SimpleVCardServiceFacade.SimpleVCardCallback() {
		@Override
		public void notifySimpleVCard(String userJid, SimpleVCard vcard) {
			mUserBinding.put(userJid, vcard);
			mUserAdapter.notifyDataSetChanged();
		}
	};
	
	/**
	 * The services are built and the JID is loaded before setContentView, and initUI must run
	 * after setContentView because it looks up views from that layout.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 初始化输入法管理器
		imeManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		mHandler = new Handler();
		mUserService = new UserServiceImpl(SearchRosterUI.this);
		mSimpleVCardResolver = new SimpleVCardServiceFacade(SearchRosterUI.this);
		mSimpleVCardResolver.setSimpleVCardCallback(mCallback);
		mMyJid = mUserService.loadActiveUserJid();
		setContentView(R.layout.roster_search);
		initUI();
	}
	
	/**
	 * Cancels the add task and the search first, then clears the shared thread lock and dialog
	 * that those tasks use.
	 */
	@Override
	protected void onDestroy() {
		if (mAddRosterTask != null) {
			mAddRosterTask.cancel(true);
		}
		cancelSearch();
		SemaphoreUtil.clearThreadLock();
		DialogUtil.clearThreadDialog();
		super.onDestroy();
	}

	private final void showIme() {
        imeManager.showSoftInput(mSearchText, InputMethodManager.SHOW_FORCED);
    }
	
	private final boolean isImeActive() {
        return imeManager.isActive();
    }
	
	/**
	 * Shows a progress dialog, calls RosterManager2.payAttention on a background thread and treats
	 * a timeout as false. A null or false result leaves the user unchanged.
	 */
	private void addToRoster(final SearchUser user) {
		mAddRosterTask = new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				DialogUtil.showProgressDialog(SearchRosterUI.this, "提示", "正在添加好友...");
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				DialogUtil.dismissProgressDialog();
				if (result != null && result) {
					user.setInRosters(true);
				}
				// The in-roster flag above is set even if the screen is gone; only the list redraw
				// waits for a usable context.
				if (result != null && result && UiUtil.isContextAvailable(SearchRosterUI.this)) {
					mUserAdapter.notifyDataSetChanged();
				}
			}
			
			 @Override
			protected Boolean doInBackground(Void... params) {
				 Boolean b;
				 try {
					 b = RosterManager2.payAttention(SearchRosterUI.this, user.getJabberId(), user.getNickname());
				 } catch (TimeoutException e) {
					 e.printStackTrace();
					 b = false;
				 }
				 return b;
			}
		};
		mAddRosterTask.execute();
	}
	
	private void initUI() {
		mEmptyTip = (TextView) findViewById(R.id.empty_tip);
		// Tapping the empty tip retries with the untrimmed text, and does nothing when the field
		// is empty.
		mEmptyTip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String namePattern = mSearchText.getText().toString();
				if (!TextUtils.isEmpty(namePattern)) {
					startSearchTask(namePattern);
				}
			}
		});
		mLoadingLayout = (CompoundLoadingLayout) findViewById(R.id.loadinglayout);
		findViewById(R.id.triggersearch).setOnClickListener(this);
		mSearchText = (EditText) findViewById(R.id.searchtext);
		// Hides the keyboard on focus loss and shows it on focus gain only when no input method is
		// already active.
		mSearchText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					// 隐藏输入法
					UiUtil.hideInputMethod(SearchRosterUI.this);
				} else {
					if (!isImeActive()) {
						// 显示输入法
						showIme();
					}
				}
			}
		});
		mSearchText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, 
					int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, 
					int count, int after) {	
			}
			@Override
			public void afterTextChanged(Editable s) {
				// Every edit cancels the running search and starts a new one; clearing the field
				// cancels, empties the list and shows the tip.
				String text = s.toString();
				if(TextUtils.isEmpty(text)) {
					cancelSearch();
					mUserAdapter.clear();
					mEmptyTip.setVisibility(View.VISIBLE);
				} else {
					startSearchTask(text);
				}
			}
		});
		mUserList = (XListView) findViewById(R.id.userlist);
		mUserList.setHasMore(false);
		mUserList.setPullLoadEnable(true);
		mUserList.setPullRefreshEnable(true);
		// With an empty field these only stop the indicator. Otherwise searchUsers runs without
		// reset, so the current list, paging and update times are kept.
		mUserList.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				String namePattern = mSearchText.getText().toString();
				if (TextUtils.isEmpty(namePattern)) {
					loadComplete(RefreshMode.REFRESH);
				} else {
					searchUsers(namePattern, RefreshMode.REFRESH);
				}
			}
			@Override
			public void onLoadMore() {
				String namePattern = mSearchText.getText().toString();
				if (TextUtils.isEmpty(namePattern)) {
					loadComplete(RefreshMode.MORE);
				} else {
					searchUsers(namePattern, RefreshMode.MORE);
				}
			}
		});
		// Routes the adapter's add action for a row to addToRoster.
		mUserAdapter = new SearchRosterAdapter(this, R.layout.searched_roster_item) {
			@Override
			protected void onAddToRoster(SearchUser user) {
				addToRoster(user);
			}
		};
		mUserList.setAdapter(mUserAdapter);
	}
	
	/**
	 * 在执行搜索之前向用户发出提示信息
	 */
	private void prepareForSearch() {
		// The loading view is shown only when the list is empty, so a refresh or load-more over
		// existing rows keeps them visible.
		if (mUserAdapter.getCount() <= 0) {
			mEmptyTip.setVisibility(View.GONE);
			mLoadingLayout.updateStatus(CompoundLoadingLayout.LoadingStatus.LOADING);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.triggersearch:
			// Unlike the text watcher and the empty tip, the button trims the text first, so
			// whitespace alone starts no search.
			String namePattern = mSearchText.getText().toString().trim();
			if (!TextUtils.isEmpty(namePattern)) {
				startSearchTask(namePattern);
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Removing the mapping makes late callbacks from the cancelled handle return early. Releasing
	 * the lock lets the next searchUsers acquire it, and both indicators are stopped.
	 */
	private void cancelSearch() {
		synchronized (this) {
			if (mCurrentRequestHandle != null) {
				mCurrentRequestHandle.cancel(true);
				mTransactionMapping.remove(mCurrentRequestHandle);
			}
			SemaphoreUtil.releaseIfNecessaryForThreadLock();
			loadComplete(RefreshMode.REFRESH);
			loadComplete(RefreshMode.MORE);
		}
	}
	
	/**
	 * Cancels first so the lock is free, then clears the old results and paging before loading the
	 * first page in MORE mode.
	 */
	private void startSearchTask(String namePattern) {
		cancelSearch();
		reset();
		searchUsers(namePattern, RefreshMode.MORE);
	}
	
	/**
	 * True when there is at least one page and the current page has not gone past the total; for
	 * example total 3 with current 3 gives true, and current 4 gives false.
	 */
	private boolean shouldLoadMore() {
		return mPageUtil.getCurrentTotalPages() > 0 
				&& mPageUtil.getCurrentTotalPages() >= mPageUtil.getCurrentPage();
	}
	
	/**
	 * The list is assumed to run from newest at position 0 to oldest at the end; an empty list
	 * keeps the old times.
	 */
	private void updateLoadTime() {
		if (mUserAdapter.getCount() > 0) {
			mMostRecentUpdateTime = mUserAdapter.getItem(0).getUpdateTime();
			mLeastRecentUpdateTime = mUserAdapter.getItem(mUserAdapter.getCount() - 1).getUpdateTime();
		}
	}
	
	/**
	 * If the lock is already held, the call does nothing. In MORE mode it stops with a toast when
	 * there are no pages or the current page is past the last one, releasing the lock first.
	 */
	private void searchUsers(String namePattern, final RefreshMode mode) {
		if (SemaphoreUtil.tryThreadLock()) {
			if (RefreshMode.MORE == mode) {
				if (mPageUtil.getCurrentTotalPages() <= 0) {
					ToastUtil.toast(SearchRosterUI.this, getString(R.string.error_temporarily_no_data));
					SemaphoreUtil.releaseIfNecessaryForThreadLock();
					loadComplete(mode);
					return; 
				} else if (mPageUtil.getCurrentTotalPages() < mPageUtil.getCurrentPage()) {
					ToastUtil.toast(SearchRosterUI.this, getString(R.string.already_to_end_page));
					SemaphoreUtil.releaseIfNecessaryForThreadLock();
					loadComplete(mode);
					return; 
				}
			}
			prepareForSearch();
			SearchUserListRequest request = new SearchUserListRequest();
			request.setMostRecentTime(mMostRecentUpdateTime);
			request.setLeastRecentTime(mLeastRecentUpdateTime);
			request.setRefreshMode(mode);
			request.setUserId(mUserService.loadActiveUser().getUserId());
			request.setUsername(namePattern);
			// The UUID registered here is what every callback checks before it touches the UI.
			final AbstractAsyncRequest<Void, Void, SearchUser> requestHandle = new AbstractAsyncRequest<Void, Void, SearchUser>(SearchRosterUI.this, request);
			mCurrentRequestHandle = requestHandle;
			mTransactionMapping.put(requestHandle, UUID.randomUUID().toString());
			requestHandle.setHttpRequestCallback(new HttpRequestCallbackAdapter<SearchUser>() {
				@Override
				public void notifyObjectList(int page, int pageSize, int totalPages, List<SearchUser> users) {
					// The overload without a code forwards with code 0.
					notifyObjectList(0, page, pageSize, totalPages, users);
				}
				@Override
				public void notifyObjectList(int code, int page, int pageSize, int totalPages, List<SearchUser> users) {
					if (TextUtils.isEmpty(mTransactionMapping.get(requestHandle))) {
						return;
					}
					// Paging info and the has-more flag change only on load-more; a refresh just
					// adds rows.
					if (RefreshMode.MORE == mode) {
						mPageUtil.updatePageInfo(page, pageSize, totalPages);
						mUserList.setHasMore(shouldLoadMore());
					}
					mUserAdapter.addSearchUsers(users);
					// The lock is released before loadComplete, and updateLoadTime runs after the
					// new rows are added so the times cover the merged list.
					SemaphoreUtil.releaseIfNecessaryForThreadLock();
					loadComplete(mode);
					updateLoadTime();
				}
				@Override
				public void notifyError(int code, String desc) {
					if (TextUtils.isEmpty(mTransactionMapping.get(requestHandle))) {
						return;
					}
					// A null description falls back to a generic failure message.
					ToastUtil.toast(SearchRosterUI.this, (null == desc ? "加载失败..." : desc));
					SemaphoreUtil.releaseIfNecessaryForThreadLock();
					loadComplete(mode);
				}
				@Override
				public void notifyTimeout() {
					if (TextUtils.isEmpty(mTransactionMapping.get(requestHandle))) {
						return;
					}
					ToastUtil.toast(SearchRosterUI.this, "超时了...");
					SemaphoreUtil.releaseIfNecessaryForThreadLock();
					loadComplete(mode);
				}
			});
			request.setRequestHandle(requestHandle);
			// Ten results per page.
			request.setPageSize(10);
			if (RefreshMode.MORE == mode) {
				request.setCurrentPage(1);
			} else {
				request.setCurrentPage(1);
			}
			requestHandle.setParseType(AbstractAsyncRequest.ParseType.COLLECTION);
			// The request is sent after a 1500 ms delay.
			request.sendRequestDelayed(1500);
		}
	}
	
	/**
	 * Stops the matching indicator after 1500 ms. With rows it hides the tip; with none it shows
	 * the not-found text. Both cases end the loading status.
	 */
	private void loadComplete(RefreshMode mode) {
		switch(mode) {
		case REFRESH:
			mHandler.postDelayed(mRefreshCompleteTask, 1500);
			break;
		case MORE:
			mHandler.postDelayed(mLoadMoreCompleteTask, 1500);
			break;
		default:
			break;
		}
		if (mUserAdapter.getCount() > 0) {
			mLoadingLayout.updateStatus(CompoundLoadingLayout.LoadingStatus.LOAD_SUCCESSFUL);
			mEmptyTip.setVisibility(View.GONE);
		} else {
			mEmptyTip.setText("暂未搜到联系人");
			mEmptyTip.setVisibility(View.VISIBLE);
			mLoadingLayout.updateStatus(CompoundLoadingLayout.LoadingStatus.LOAD_SUCCESSFUL);
		}
	}
	
	/**
	 * Clears rows, paging and both times, then prepareForSearch shows the loading view because the
	 * list is now empty.
	 */
	private void reset() {
		mUserAdapter.clear();
		mPageUtil.reinitPageInfo();
		mMostRecentUpdateTime = null;
		mLeastRecentUpdateTime = null;
		prepareForSearch();
	}

}
