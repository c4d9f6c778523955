/*
 * Shows one non-anonymous forum theme with its critiques and lets the active user post a critique
 * under their own account. onCreate sets the layout and calls initView, which builds the theme
 * header inside the critique list, fills it from mTheme and from critiques stored in
 * forumThemeDao, wires the send button and editor, then calls loadForumTheme. notifyLoadForumTheme
 * copies a loaded theme into mTheme and redraws the header and list. A post updates the list, the
 * dao and the count, then submits a CritiqueTask and notifies ForumThemeManager.
 */
package com.telvevex.supercanteen.module.forum.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.common.utils.CommonThreadPool;
import com.telvevex.supercanteen.common.utils.DateFormatUtil;
import com.telvevex.supercanteen.common.utils.UiUtil;
import com.telvevex.supercanteen.common.utils.reflection.BeanUtils;
import com.telvevex.supercanteen.module.forum.adapter.ForumThemeResolver;
import com.telvevex.supercanteen.module.forum.adapter.NonAnonymousCritiquesAdapter;
import com.telvevex.supercanteen.module.forum.adapter.NonAnonymousThemeResolver;
import com.telvevex.supercanteen.module.forum.domain.ForumTheme;
import com.telvevex.supercanteen.module.forum.domain.ForumUser;
import com.telvevex.supercanteen.module.forum.domain.ThemeCritique;
import com.telvevex.supercanteen.module.forum.service.CritiqueTask;
import com.telvevex.supercanteen.module.forum.service.ForumThemeManager;
import com.telvevex.supercanteen.module.user.domain.Avatar;
import com.telvevex.supercanteen.module.user.domain.User;
import com.telvevex.supercanteen.widget.listview.XListView;

import java.util.Date;
import java.util.UUID;

/**
 * 非匿名动态详细信息
 */
public class NonAnonymousDynamicDetailUI extends SchoolDynamicDetailUI {

	/**
	 * The same resolver draws the header here and is returned by getForumThemeResolver, so the
	 * parent uses this instance.
	 */
	private ForumThemeResolver mNonAnonymousResolver = new NonAnonymousThemeResolver();
	private XListView mCritiqueList;
	private View headerView;

	private Button mBtnCritique;
	private EditText mCritiqueEditor;

	private NonAnonymousCritiquesAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout is set before initView, which finds its views by id.
		setContentView(R.layout.nonanonymous_theme_detail);
		initView();
	}

	@Override
	protected void notifyLoadForumTheme(ForumTheme theme) {
		// Copies fields into the existing mTheme so the send listener, which reads mTheme when
		// clicked, uses the loaded values.
		BeanUtils.copyBeanInfo(theme, mTheme);
		mNonAnonymousResolver.resolveForumThemeView(theme, headerView, 0);
		mAdapter.setCritiqueList(theme.getCritiqueList());
	}

	private void initView() {
		mCritiqueList = (XListView) findViewById(R.id.critiquelist);

		headerView = View.inflate(this, R.layout.forum_item, null);
		// The header is wrapped in a LinearLayout so the margin dimensions apply inside the list,
		// and it is added before the adapter is set.
		LinearLayout layout = new LinearLayout(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.topMargin = getResources().getDimensionPixelSize(R.dimen.forum_theme_detail_top_margin);
		lp.bottomMargin = getResources().getDimensionPixelSize(R.dimen.forum_theme_detail_bottom_margin);
		layout.addView(headerView, lp);

		mCritiqueList.addHeaderView(layout);
		mCritiqueList.setHeaderDividersEnabled(false);
		// Pull refresh and load-more are off; the adapter holds the whole critique list.
		mCritiqueList.setPullRefreshEnable(false);
		mCritiqueList.setPullLoadEnable(false);
		mCritiqueList.setHasMore(false);
		mCritiqueList.setAdapter(mAdapter = new NonAnonymousCritiquesAdapter(this));
		// The header and local critiques are shown from mTheme and the dao before loadForumTheme
		// runs.
		mNonAnonymousResolver.resolveForumThemeView(mTheme, headerView, 0);

		mAdapter.setCritiqueList(forumThemeDao.loadThemeCritiques(mTheme.getThemeId()));

		mBtnCritique = (Button) findViewById(R.id.btn_critique);
		mBtnCritique.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only an empty editor is ignored; text of spaces only is still posted.
				if (mCritiqueEditor.getText().length() > 0) {
					// A random UUID serves as session id, and the time is a local string in
					// "yyyy-MM-dd HH:mm:ss" form.
					ThemeCritique critique = new ThemeCritique();
					critique.setSessionId(UUID.randomUUID().toString());
					critique.setThemeId(mTheme.getThemeId());
					critique.setUpdateTime(DateFormatUtil.formatDate("yyyy-MM-dd HH:mm:ss", new Date()));
					critique.setContent(mCritiqueEditor.getText().toString());
					User currentUser = mUserService.loadActiveUser();
					ForumUser fromUser = new ForumUser();
					fromUser.setUserId(currentUser.getUserId());
					fromUser.setUsername(currentUser.getUsername());
					fromUser.setNickname(currentUser.getNickname());
					// With no default avatar, fromUser carries only id, username and nickname.
					Avatar avatar = mUserService.loadUserDefaultAvatar(currentUser.getUserId());
					if(avatar!=null){
						fromUser.setAvatarThumbnail(avatar.getThumbnail());
						fromUser.setAvatar(avatar.getAvatar());
					}
					critique.setFromUser(fromUser);
					critique.setToUser(mTheme.getUser());
					// The critique goes into the list and the local dao first, so it shows before
					// the network task runs.
					mAdapter.addCritique(critique);

					forumThemeDao.addThemeCritique(critique);

					mCritiqueEditor.setText(null);
					// Clearing the editor sets the button background back to level 0 through the
					// watcher; the list then scrolls to the last row.
					mCritiqueList.setSelection(mAdapter.getCount() - 1);

					// The critique count is raised locally by one, for example from 4 to 5.
					mTheme.setCritiqueCount(mTheme.getCritiqueCount() + 1);
					updateCritiqueCount(mTheme.getCritiqueCount());

					// The task is submitted with the anonymous flag false and no nickname or
					// color.
					CommonThreadPool.submit(new CritiqueTask(mTheme.getThemeId(), null, fromUser.getUserId(), mTheme.getUser().getUserId(), critique.getContent(),
							null, null, false));
					ForumThemeManager.notifyForumThemeUpdate(mTheme);
				}
			}
		});

		mCritiqueEditor = (EditText) findViewById(R.id.critique_editor);
		mCritiqueEditor.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Background level 1 while there is text and 0 when empty, so the send button
				// shows whether a post is possible.
				if (s.toString().length() > 0) {
					mBtnCritique.getBackground().setLevel(1);
				} else {
					mBtnCritique.getBackground().setLevel(0);
				}
			}
		});
		// If the parent's mInitialFocus is set, the editor takes focus and the keyboard opens;
		// otherwise the input method is hidden.
		if (mInitialFocus) {
			mCritiqueEditor.requestFocus();
			UiUtil.showKeyBoard(mCritiqueEditor);
		} else {
			UiUtil.hideInputMethod(this);
			UiUtil.hideKeyBoard(mCritiqueEditor);
		}
		// Called last, after all views and the adapter exist.
		loadForumTheme();
	}

	@Override
	protected ForumThemeResolver getForumThemeResolver() {
		return mNonAnonymousResolver;
	}

	@Override
	protected View getHeaderView() {
		return headerView;
	}
}
