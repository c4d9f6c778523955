/*
 * Fragment that shows a paged list of school-dynamic forum themes, either the anonymous feed or
 * the normal one depending on its tag. On first view it shows themes cached in forumThemeDao and
 * then asks the server for more. A REFRESH response replaces both the list and the cache, while a
 * MORE response is appended to the end. A lock keyed on this fragment allows only one request at a
 * time, and every response callback releases it. The fragment also handles row actions (laud,
 * comment, forward) and listens to ForumThemeManager so that changes made on the detail screen
 * show up in the list.
 */
package com.telvevex.supercanteen.module.forum.ui;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.application.SuperCanteenApplication;
import com.telvevex.supercanteen.common.RefreshMode;
import com.telvevex.supercanteen.common.http.AbstractAsyncRequest;
import com.telvevex.supercanteen.common.http.HttpRequestCallbackAdapter;
import com.telvevex.supercanteen.common.utils.CommonThreadPool;
import com.telvevex.supercanteen.common.utils.DialogUtil;
import com.telvevex.supercanteen.common.utils.PageUtil;
import com.telvevex.supercanteen.common.utils.SemaphoreUtil;
import com.telvevex.supercanteen.common.utils.ToastUtil;
import com.telvevex.supercanteen.common.utils.UiUtil;
import com.telvevex.supercanteen.module.forum.adapter.ForumThemeResolver;
import com.telvevex.supercanteen.module.forum.adapter.SchoolDynamicsAdapter;
import com.telvevex.supercanteen.module.forum.dao.ForumThemeDao;
import com.telvevex.supercanteen.module.forum.domain.ForumTheme;
import com.telvevex.supercanteen.module.forum.domain.LoadForumThemesRequest;
import com.telvevex.supercanteen.module.forum.service.ForumThemeManager;
import com.telvevex.supercanteen.module.forum.service.LaudTask;
import com.telvevex.supercanteen.module.mootalk.ui.ForumUI;
import com.telvevex.supercanteen.module.user.service.IUserService;
import com.telvevex.supercanteen.module.user.service.impl.UserServiceImpl;
import com.telvevex.supercanteen.widget.CompoundLoadingLayout;
import com.telvevex.supercanteen.widget.listview.XListView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

/**
 * 校园动态列表
 * 
 */
public class SchoolDynamicUI extends Fragment implements ForumThemeResolver.ForumThemeOperateListener{

	/** 主题列表 */
	private XListView mThemeList;
	
	/** 加载逻辑view */
	private CompoundLoadingLayout mLoadingLayout;
	
	/** 适配器 */
	private SchoolDynamicsAdapter mAdapter;
	
	/**
	 * Holds the page info from the last MORE response, and decides whether another MORE load may
	 * start.
	 */
	private PageUtil mPageUtil = new PageUtil();
	
	private ForumUI mParentFragment;
	
	/**
	 * Both time bounds are read from the adapter after each response and sent with every MORE
	 * request. mLeastRecentUpdateTime also bounds the local cache query.
	 */
	private String mMostRecentUpdateTime;
	
	private String mLeastRecentUpdateTime;
	
	private Handler mHandler;
	
	private IUserService mUserService;
	
	private View mCachedView;
	
	private ShareUI mShareUI;
	
	private ForumThemeDao forumThemeDao;
	
	private Future<?> mLaudFuture;
	
	/**
	 * Both tasks are posted with a 1500 ms delay to end the pull-to-refresh or load-more
	 * animation.
	 */
	private final Runnable mRefreshCompleteTask = new Runnable() {
		
		@Override
		public void run() {
			mThemeList.stopRefresh();
		}
	};
	
	private final Runnable mLoadMoreCompleteTask = new Runnable() {
		
		@Override
		public void run() {
			mThemeList.stopLoadMore();
		}
	};
	
	/**
	 * Registered in onCreate and removed in onDestroy. notifyUpdate pushes a theme changed
	 * elsewhere into the adapter, and notifyRefresh starts a pull refresh.
	 */
	private final ForumThemeManager.ForumThemeUpdateListener mThemeUpdateListener = new  ForumThemeManager.ForumThemeUpdateListener() {
		
		@Override
		public void notifyUpdate(ForumTheme theme) {
			mAdapter.updateTheme(theme);
		}
		
		@Override
		public void notifyRefresh() {
			mThemeList.performRefresh();
		}
	};
	
	public SchoolDynamicUI() {}
	
	public void setParentFragment(ForumUI parentFragment) {
		this.mParentFragment = parentFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mHandler = new Handler();
		mUserService = new UserServiceImpl(this.getActivity());
		
		forumThemeDao = SuperCanteenApplication.getApplication()
				.getDaoMaster().newSession().getForumThemeDao();
		
		ForumThemeManager.addForumThemeUpdateListener(mThemeUpdateListener);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is inflated and set up only once per fragment instance. When the fragment's
		// view is created again, the cached view is detached from its old parent, because Android
		// throws if a view that already has a parent is added to another.
		if(mCachedView == null){
			mCachedView = View.inflate(this.getActivity(), R.layout.school_dynamic_layout, null);
			initView(mCachedView);
		}
		
		if(mCachedView.getParent() != null){
			((ViewGroup)mCachedView.getParent()).removeView(mCachedView);
		}
		
		return mCachedView;
	}

	@Override
	public void onDestroy() {
		// Drops the load lock held under this fragment's tag and unregisters the update listener
		// before the fragment goes away.
		SemaphoreUtil.clearLockForTag(this);
		DialogUtil.clearThreadDialog();
		
		ForumThemeManager.removeForumThemeUpdateListener(mThemeUpdateListener);
		
		super.onDestroy();
	}

	private void initView(View view){
		mThemeList = (XListView) view.findViewById(R.id.pull_to_refresh);
		mLoadingLayout = (CompoundLoadingLayout) view.findViewById(R.id.loadinglayout);
		
		mLoadingLayout.setEmptyDrawableResource(R.drawable.internet_connect_error);
		// Converts 100 x 70 dp to pixels for the current screen. For example, a density of 2.0
		// gives 200 x 140 px.
		mLoadingLayout.setReloadImageDimension(
				(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, view.getResources().getDisplayMetrics()), 
				(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70, view.getResources().getDisplayMetrics()));
		
		mLoadingLayout.setEmptyText("网络太不给力啦~");
		mLoadingLayout.setEmptyTextColor(getResources().getColor(R.color.light_black));
		mLoadingLayout.setEmptyTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		mLoadingLayout.setEmptyTextTopMargin((int)TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP,
						13, this.getResources().getDisplayMetrics()));
		mLoadingLayout.addLoadingCallback(new CompoundLoadingLayout.LoadingCallback() {

			@Override
			public void onReload() {
				loadSchoolDynamics(RefreshMode.REFRESH);
			}

			@Override
			public void onLoading() {}

			@Override
			public void onLoadfail() {}

			@Override
			public void onLoadSucc() {}

		});
		
		// No load-more footer is offered until a MORE response sets hasMore through
		// shouldLoadMore.
		mThemeList.setHasMore(false);
		mThemeList.setPullRefreshEnable(true);
		mThemeList.setAdapter(mAdapter = new SchoolDynamicsAdapter(this.getActivity()));
		mThemeList.setXListViewListener(new XListView.IXListViewListener() {

			@Override
			public void onRefresh() {
				loadSchoolDynamics(RefreshMode.REFRESH);
			}

			@Override
			public void onLoadMore() {
				loadSchoolDynamics(RefreshMode.MORE);
			}
		});
		
		mAdapter.setForumThemeOperateListener(this);
		
		// A single ShareUI serves all rows. forward sets the row's theme before showing the popup,
		// and shareSuccess reads it back with getForumTheme so the count goes to that row.
		mShareUI = new ShareUI();
		mShareUI.setShareCallback(new ShareUI.ShareCallback() {

			@Override
			public void shareSuccess() {
				updateShareCount(mShareUI.getForumTheme());
				ToastUtil.toast(SchoolDynamicUI.this.getActivity(), "分享成功");
			}

			@Override
			public void shareFailed(String desc) {
				ToastUtil.toast(SchoolDynamicUI.this.getActivity(), desc);
			}

		});
		
		this.getChildFragmentManager().beginTransaction().add(mShareUI, "shareui")
			.commit();
		
		// Cached themes appear first, then the network request for more follows.
		loadLocalSchoolDynamics();
		loadSchoolDynamics(RefreshMode.MORE);
	}
	
	/**
	 * Runs after every finished load. An empty list shows the failure view, whose reload calls a
	 * REFRESH, and any rows at all show success.
	 */
	private void hideLoadingTip(){
		if(mAdapter.getCount() <= 0){
			mLoadingLayout.updateStatus(CompoundLoadingLayout.LoadingStatus.LOAD_FAIL);
		}else{
			mLoadingLayout.updateStatus(CompoundLoadingLayout.LoadingStatus.LOAD_SUCCESSFUL);
		}
	}
	
	/**
	 * The full loading view appears only while the list is empty. With rows already shown, only
	 * the list's own pull indicator is visible.
	 */
	private void showLoading(){
		if(mAdapter.getCount() <= 0){
			mLoadingLayout.updateStatus(CompoundLoadingLayout.LoadingStatus.LOADING);
		}
	}
	
	/**
	 * A null or empty result from the cache leaves the adapter untouched.
	 */
	private void loadLocalSchoolDynamics(){
		List<ForumTheme> themes = forumThemeDao.loadForumThemes(isAnonymous(), 
				mLeastRecentUpdateTime, 1, 5, false);
		if(themes != null && !themes.isEmpty()){
			mAdapter.addDynamicsToEnd(themes);
		}
	}
	
	/**
	 * The no-argument form always loads in MORE mode.
	 */
	private void loadSchoolDynamics(){
		loadSchoolDynamics(RefreshMode.MORE);
	}
	
	/**
	 * 加载动态列表
	 */
	private void loadSchoolDynamics(final RefreshMode refreshMode){
		// A REFRESH always goes to the network, but a MORE request is refused when no page info
		// exists yet or when it has run past the last page. For example, with 3 total pages and a
		// current page of 4, the guard stops, and only the load-more animation is ended.
		if(RefreshMode.MORE == refreshMode){
			if(mPageUtil.getCurrentTotalPages() <= 0){
				// 首次拉取失败
				hideLoadingTip();
				
				loadThemesComplete(refreshMode);
				return;
			}else if(mPageUtil.getCurrentTotalPages() < mPageUtil.getCurrentPage()){
				// 已经加载所有数据
				hideLoadingTip();
				
				loadThemesComplete(refreshMode);
				return;
			}
		} 
		
		loadSchoolDynamicsImpl(refreshMode);
	}
	
	private void loadSchoolDynamicsImpl(final RefreshMode refreshMode){
		// 当前如果已经有进行中的加载请求，则不发起
		if(!SemaphoreUtil.tryLockForTag(this)){
			return;
		}
		
		showLoading();
		
		LoadForumThemesRequest request = new LoadForumThemesRequest();
		request.setAnonymous(isAnonymous());
		request.setUserId(mUserService.loadActiveUser().getUserId());
		// A REFRESH sends no time bounds. Only MORE requests carry the window the list already
		// holds.
		if(RefreshMode.MORE == refreshMode){
			request.setMostRecentTime(mMostRecentUpdateTime);
			request.setLeastRecentTime(mLeastRecentUpdateTime);
		}
		request.setRefreshMode(refreshMode);
		
		AbstractAsyncRequest<?, ?, ForumTheme> requestHandle = new AbstractAsyncRequest<>(this.getActivity(), request);
		requestHandle.setHttpRequestCallback(new HttpRequestCallbackAdapter<ForumTheme>() {

			@Override
			public void notifyObjectList(int currentPage, int perPage,
					int totalPages, final List<ForumTheme> data) {
				notifyObjectList(0, currentPage, perPage, totalPages, data);
			}

			@Override
			public void notifyObjectList(int resultCode, int currentPage, int perPage,
					int totalPages, final List<ForumTheme> data) {
				// 加载到数据后
				if(RefreshMode.MORE == refreshMode){
					// Page info is updated before shouldLoadMore reads it, so the footer reflects
					// this response.
					mPageUtil.updatePageInfo(currentPage, perPage, totalPages);
					mThemeList.setHasMore(shouldLoadMore());
					
					mAdapter.addDynamicsToEnd(data);
				} else if(RefreshMode.REFRESH == refreshMode){
					// An empty REFRESH result keeps the current list, page info and cache. A
					// non-empty one clears the adapter, resets the page info and replaces the
					// cached themes for this feed on a pool thread.
					if(data != null && !data.isEmpty()){
						mAdapter.clearData();
						mPageUtil.reinitPageInfo();
						
						// A copy: addDynamnicsToFront below reverses data while this runs.
						final List<ForumTheme> themes = new ArrayList<ForumTheme>(data);
						CommonThreadPool.submit(new Runnable() {
							
							@Override
							public void run() {
								forumThemeDao.clearForumThemes(isAnonymous());
								forumThemeDao.saveOrUpdateForumThemes(themes);
							}
						});
					}
					
					mAdapter.addDynamnicsToFront(data);
				}
				
				// Time bounds are taken from the adapter after its contents change, so the next
				// MORE request uses the new window.
				updateLoadTime();
				
				// Every callback releases the lock before ending the animation, or any later pull
				// would be dropped in loadSchoolDynamicsImpl.
				SemaphoreUtil.releaseIfNecessaryForTag(SchoolDynamicUI.this);
				
				loadThemesComplete(refreshMode);
				
				hideLoadingTip();
			}

			@Override
			public void notifyError(int restultCode, String desc) {
				// 首次加载失败
				if(mAdapter.getCount() <= 0 && isResumed() && 
						mParentFragment.isCurrentPage(getPageId())){
					ToastUtil.toast(SchoolDynamicUI.this.getActivity(), desc);
				}
				
				SemaphoreUtil.releaseIfNecessaryForTag(SchoolDynamicUI.this);
				
				loadThemesComplete(refreshMode);
				
				hideLoadingTip();
			}
			
			@Override
			public void notifyTimeout() {
				// A timeout is silent; it only unlocks and updates the indicators.
				SemaphoreUtil.releaseIfNecessaryForTag(SchoolDynamicUI.this);
				
				loadThemesComplete(refreshMode);
				
				hideLoadingTip();
			}
		});
		request.setRequestHandle(requestHandle);
		requestHandle.setParseType(AbstractAsyncRequest.ParseType.COLLECTION);
		// Asks for 5 themes per page.
		request.setPageSize(5);
		
		if (RefreshMode.MORE == refreshMode) {
			request.setCurrentPage(1);
		} else {
			request.setCurrentPage(1);
		}
		
		request.sendRequest();
	}
	
	/**
	 * Matches the guard in loadSchoolDynamics. For example, with 3 total pages a current page of 3
	 * gives true and a current page of 4 gives false, and 0 total pages always gives false.
	 */
	private boolean shouldLoadMore(){
		return mPageUtil.getCurrentTotalPages() > 0 && 
				mPageUtil.getCurrentTotalPages() >= mPageUtil.getCurrentPage();
	}
	
	/**
	 * Waits 1500 ms and then stops only the indicator that matches the mode.
	 */
	private void loadThemesComplete(final RefreshMode refreshMode){
		switch (refreshMode) {
			case MORE:
				mHandler.postDelayed(mLoadMoreCompleteTask, 1500);
				break;
			case REFRESH:
				mHandler.postDelayed(mRefreshCompleteTask, 1500);
				break;
		}
	}
	
	private void updateLoadTime(){
		mMostRecentUpdateTime = mAdapter.getMostRecentUpdateTime();
		mLeastRecentUpdateTime = mAdapter.getLeastRecentUpdateTime();
	}
	
	private boolean isAnonymous(){
		// Comparing on the literal means a null tag selects the normal feed without throwing.
		return "anonymous".equals(getTag());
	}
	
	private int getPageId(){
		return isAnonymous() ? 2 : 1;
	}

	/**
	 * Uses the same toggle as the detail screen, with the count kept at 0 or more. The row is
	 * redrawn and the server task replaces any earlier one that is still pending, but no
	 * ForumThemeManager broadcast is sent from here.
	 */
	@Override
	public void laud(ForumTheme theme) {
		if(theme.isAlreadyLaud()){
			theme.setAlreadyLaud(false);
			theme.setLaudCount(Math.max(0, theme.getLaudCount() - 1));
		}else{
			theme.setAlreadyLaud(true);
			theme.setLaudCount(theme.getLaudCount() + 1);
		}
		forumThemeDao.laudTheme(theme);
		
		mAdapter.notifyDataSetChanged();
		
		if(mLaudFuture != null){
			mLaudFuture.cancel(true);
		}
		mLaudFuture = CommonThreadPool.submit(
				new LaudTask(theme.getThemeId(), 
						mUserService.loadActiveUser().getUserId(), 
						theme.isAlreadyLaud()));
	}

	@Override
	public void comment(ForumTheme theme) {
		// Opens the detail screen for the tapped theme, passing true as the last argument.
		UiUtil.launchForumThemeDetailUI(getActivity(), theme, true);
	}

	@Override
	public void forward(ForumTheme theme) {
		mShareUI.setForumTheme(theme);
		mShareUI.showSharePopup();
	}
	
	private void updateShareCount(ForumTheme theme){
		// Called only after a successful share, adding one to the theme that ShareUI holds, then
		// saving it and redrawing the list.
		theme.setForwardCount(theme.getForwardCount() + 1);
		forumThemeDao.updateShareCount(theme);
		
		mAdapter.notifyDataSetChanged();
	}
	
}
