/*
 * Base activity for the detail screen of one forum theme. It gets the theme from saved state, or
 * else from an object handed over through CommonThreadPool under a key given in the intent. It
 * then wires sharing and the subclass's theme resolver to it. A laud or a successful share changes
 * mTheme, stores the change through forumThemeDao, redraws the header view from the subclass and
 * broadcasts through ForumThemeManager so other screens can update their rows. loadForumTheme
 * fetches a fresh copy of the theme, stores it and passes it to the notifyLoadForumTheme hook,
 * which subclasses can override.
 */
package com.telvevex.supercanteen.module.forum.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.application.SuperCanteenApplication;
import com.telvevex.supercanteen.common.http.AbstractAsyncRequest;
import com.telvevex.supercanteen.common.http.HttpRequestCallbackAdapter;
import com.telvevex.supercanteen.common.ui.BaseFragmentActivity;
import com.telvevex.supercanteen.common.utils.CommonThreadPool;
import com.telvevex.supercanteen.common.utils.DialogUtil;
import com.telvevex.supercanteen.common.utils.ToastUtil;
import com.telvevex.supercanteen.module.forum.adapter.ForumThemeResolver;
import com.telvevex.supercanteen.module.forum.dao.ForumThemeDao;
import com.telvevex.supercanteen.module.forum.domain.ForumTheme;
import com.telvevex.supercanteen.module.forum.domain.LoadForumThemeRequest;
import com.telvevex.supercanteen.module.forum.service.ForumThemeManager;
import com.telvevex.supercanteen.module.forum.service.LaudTask;
import com.telvevex.supercanteen.module.user.service.IUserService;
import com.telvevex.supercanteen.module.user.service.impl.UserServiceImpl;

import java.util.Arrays;
import java.util.concurrent.Future;

public abstract class SchoolDynamicDetailUI extends BaseFragmentActivity{

	protected IUserService mUserService;
	
	protected ForumTheme mTheme;
	
	private ShareUI mShareUI;
	
	protected Future<?> mLaudFuture;
	
	protected ForumThemeDao forumThemeDao;
	
	protected boolean mInitialFocus;
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		
		DialogUtil.dismissProgressDialog();
		DialogUtil.clearThreadDialog();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		if (savedInstanceState != null) {
			// These keys must match the ones written in onSaveInstanceState, or a recreated
			// activity starts with a null theme.
			mTheme = (ForumTheme) savedInstanceState.getSerializable("theme");
			mInitialFocus = savedInstanceState.getBoolean("init_focus");
		}else{
			// The intent's "forum_theme_transfer_key" extra picks the handed-over object, and
			// 10000L is passed along with it.
			mTheme = (ForumTheme)CommonThreadPool.getTransferedObject(
					getIntent().getStringExtra("forum_theme_transfer_key"), 
					10000L);
			mInitialFocus = getIntent().getBooleanExtra("init_focus", false);
		}
		
		forumThemeDao = SuperCanteenApplication.getApplication()
				.getDaoMaster().newSession().getForumThemeDao();
		
		mUserService = new UserServiceImpl(this);
		
		mShareUI = new ShareUI();
		mShareUI.setForumTheme(mTheme);
		
		mShareUI.setShareCallback(new ShareUI.ShareCallback() {

			@Override
			public void shareSuccess() {
				updateShareCount();
				ToastUtil.toast(SchoolDynamicDetailUI.this, "分享成功");
			}

			@Override
			public void shareFailed(String desc) {
				ToastUtil.toast(SchoolDynamicDetailUI.this, desc);
			}

		});
		
		this.getSupportFragmentManager().beginTransaction().add(mShareUI, "shareui")
			.commit();
		
		// getForumThemeResolver is called here, during the subclass's super.onCreate, so the
		// subclass must already be able to return a resolver at this point.
		getForumThemeResolver().setForumThemeOperateListener(new ForumThemeResolver.ForumThemeOperateListener() {
			
			@Override
			public void laud(ForumTheme theme) {
				// Toggles the laud state. For example, lauded with count 3 becomes not lauded with
				// 2, and not lauded with 3 becomes lauded with 4. The max keeps a count of 0 from
				// going negative.
				if(theme.isAlreadyLaud()){
					theme.setAlreadyLaud(false);
					theme.setLaudCount(Math.max(0, theme.getLaudCount() - 1));
				}else{
					theme.setAlreadyLaud(true);
					theme.setLaudCount(theme.getLaudCount() + 1);
				}
				
				// mTheme takes the toggled values so that the header drawn next and the broadcast
				// both show the new state.
				mTheme.setAlreadyLaud(theme.isAlreadyLaud());
				mTheme.setLaudCount(theme.getLaudCount());
				forumThemeDao.laudTheme(theme);
				
				getForumThemeResolver().resolveForumThemeView(mTheme, getHeaderView(), 0);
				// Cancels the previous server laud task, so that quick repeated taps leave only
				// the latest state's request running.
				if(mLaudFuture != null){
					mLaudFuture.cancel(true);
				}
				mLaudFuture = CommonThreadPool.submit(
						new LaudTask(theme.getThemeId(), 
								mUserService.loadActiveUser().getUserId(), 
								theme.isAlreadyLaud()));
				
				ForumThemeManager.notifyForumThemeUpdate(mTheme);
			}
			
			@Override
			public void forward(ForumTheme theme) {
				mShareUI.showSharePopup();
			}
			
			@Override
			public void comment(ForumTheme theme) {	}
		});
	}
	
	protected abstract ForumThemeResolver getForumThemeResolver();
	protected abstract View getHeaderView(); 
	
	@Override
	protected void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		
		// Nothing is saved without a theme, so a restore then yields a null theme and false.
		if(mTheme != null){
			outState.putSerializable("theme", mTheme);
			outState.putBoolean("init_focus", mInitialFocus);
		}
	}
	
	protected void notifyLoadForumTheme(ForumTheme theme){}
	
	/**
	 * Needs the subclass layout to contain a TextView with the id comment_count.
	 */
	protected void updateCritiqueCount(int count){
		((TextView)findViewById(R.id.comment_count)).setText(String.valueOf(count));
	}
	
	private void updateShareCount(){
		// Called only from the shareSuccess callback, so each successful share adds exactly one.
		mTheme.setForwardCount(mTheme.getForwardCount() + 1);
		forumThemeDao.updateShareCount(mTheme);
		
		getForumThemeResolver().resolveForumThemeView(mTheme, getHeaderView(), 0);
		
		ForumThemeManager.notifyForumThemeUpdate(mTheme);
	}
	
	protected void loadForumTheme(){
		LoadForumThemeRequest request = new LoadForumThemeRequest();
		request.setUserId(mUserService.loadActiveUser().getUserId());
		request.setThemeId(mTheme.getThemeId());
		
		AbstractAsyncRequest<?, ?, ForumTheme> requestHandle = new AbstractAsyncRequest<>(this, request);
			requestHandle.setHttpRequestCallback(new HttpRequestCallbackAdapter<ForumTheme>() {

				@Override
				public void notifySingleObject(ForumTheme object) {
					// Sends the single-argument callback on to the two-argument form with code 0,
					// so both paths store the theme and call the hook.
					notifySingleObject(0, object);
				}

				@Override
				public void notifySingleObject(int rspCode, ForumTheme object) {
					// The fetched theme is stored before the hook runs, so a subclass that reads
					// the DAO inside notifyLoadForumTheme sees the new data.
					forumThemeDao.saveOrUpdateForumThemes(Arrays.asList(object));
					notifyLoadForumTheme(object);
				}
				
				@Override
				public void notifyError(int restultCode, String desc) {}
				
				@Override
				public void notifyTimeout() {}
			});
			
			request.setRequestHandle(requestHandle);
			requestHandle.setParseType(AbstractAsyncRequest.ParseType.SINGLE_OBJECT);
			
			request.sendRequest();
	}
	
}
