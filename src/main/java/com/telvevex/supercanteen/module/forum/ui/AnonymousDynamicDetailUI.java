/*
 * Shows one anonymous forum theme with its critiques and lets the active user post an anonymous
 * critique under a typed nickname and a picked color. onCreate inflates the layout and calls
 * initView, which builds the theme header inside the critique list, fills it from mTheme and from
 * critiques stored in forumThemeDao, wires the send button, editor and color panel, and then calls
 * loadForumTheme. notifyLoadForumTheme copies a loaded theme into mTheme and redraws the header
 * and list. mColor is shared state: the color panel writes it and the send button reads it. A post
 * updates the list, the dao and the count, then submits a CritiqueTask and notifies
 * ForumThemeManager.
 */
package com.telvevex.supercanteen.module.forum.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.common.utils.CommonThreadPool;
import com.telvevex.supercanteen.common.utils.DateFormatUtil;
import com.telvevex.supercanteen.common.utils.ToastUtil;
import com.telvevex.supercanteen.common.utils.UiUtil;
import com.telvevex.supercanteen.common.utils.reflection.BeanUtils;
import com.telvevex.supercanteen.module.forum.adapter.AnonymousCritiquesAdapter;
import com.telvevex.supercanteen.module.forum.adapter.AnonymousThemeResolver;
import com.telvevex.supercanteen.module.forum.adapter.ForumThemeResolver;
import com.telvevex.supercanteen.module.forum.domain.ForumTheme;
import com.telvevex.supercanteen.module.forum.domain.ForumUser;
import com.telvevex.supercanteen.module.forum.domain.ThemeCritique;
import com.telvevex.supercanteen.module.forum.service.CritiqueTask;
import com.telvevex.supercanteen.module.forum.service.ForumThemeManager;
import com.telvevex.supercanteen.module.user.domain.Avatar;
import com.telvevex.supercanteen.module.user.domain.User;
import com.telvevex.supercanteen.widget.CycleIndicatorView;
import com.telvevex.supercanteen.widget.listview.XListView;

import java.util.Date;
import java.util.UUID;

/**
 * 匿名动态详细信息
 */
public class AnonymousDynamicDetailUI extends SchoolDynamicDetailUI {

	/**
	 * The same resolver draws the header here and is returned by getForumThemeResolver, so the
	 * parent class works with this instance too.
	 */
	private ForumThemeResolver mAnonymousResolver = new AnonymousThemeResolver();
	/**
	 * Root view kept so the tagged color indicators can be found with findViewWithTag.
	 */
	private View mContainerView;
	private XListView mCritiqueList;
	private View headerView;

	private Button mBtnCritique;
	private EditText mCritiqueEditor;

	private AnonymousCritiquesAdapter mAdapter;

	private View mColorPanelLayout;
	private View mColorPanelBtn;
	private CycleIndicatorView mColorIndicator;
	/**
	 * Color string of the selected indicator, sent with every posted critique; initColorPanel sets
	 * it to indicator 0, so it has a value before the user can post.
	 */
	private String mColor;

	private TextView mNicknameView;

	/**
	 * The "_background" marker now shown for the selected color; it is hidden before the next one
	 * is shown, so only one marker stays visible.
	 */
	private CycleIndicatorView cycleIndicatorBackground;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setContentView has to run before initView, because initView finds every child view by id
		// or tag.
		mContainerView = View.inflate(this, R.layout.anonymous_theme_detail, null);
		setContentView(mContainerView);
		initView();
	}

	@Override
	protected void notifyLoadForumTheme(ForumTheme theme) {
		// Copies fields into the existing mTheme rather than replacing it, so the send listener,
		// which reads mTheme when clicked, uses the loaded values.
		BeanUtils.copyBeanInfo(theme, mTheme);
		mAnonymousResolver.resolveForumThemeView(theme, headerView, 0);
		mAdapter.setCritiqueList(theme.getCritiqueList());
	}

	private void initColorPanel() {
		mColorPanelLayout = findViewById(R.id.color_panel_layout);
		mNicknameView = (TextView) findViewById(R.id.anonymous_nickname);
		mColorIndicator = (CycleIndicatorView) findViewById(R.id.colorIndicator);
		mColorPanelBtn = findViewById(R.id.color_panel);
		mColorPanelBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showColorPanel();
			}
		});
		// The layout must hold indicators tagged colorIndicator_0 through colorIndicator_9, each
		// with a matching marker such as colorIndicator_3_background, because these lookups are
		// used without a null check.
		for (int i = 0; i < 10; i++) {
			final CycleIndicatorView cycleIndicator = (CycleIndicatorView) mContainerView.findViewWithTag("colorIndicator_"
					.concat(String.valueOf(i)));
			cycleIndicator.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// A tap stores this indicator's color, hides the previous marker and shows
					// this one's marker, whose tag is its own tag plus "_background"
					// (colorIndicator_3 gives colorIndicator_3_background), then closes the panel.
					mColor = cycleIndicator.getBackgroundColorString();
					mColorIndicator.setBackgroundColor(mColor);
					if (cycleIndicatorBackground != null) {
						cycleIndicatorBackground.setVisibility(View.GONE);
					}
					cycleIndicatorBackground = (CycleIndicatorView) mContainerView.findViewWithTag(((String) cycleIndicator.getTag())
							.concat("_background"));
					cycleIndicatorBackground.setVisibility(View.VISIBLE);
					dismissColorPanel();
				}
			});
			// Indicator 0 is the default choice: its color and marker are set as if it had been
			// tapped.
			if (i == 0) {
				mColor = cycleIndicator.getBackgroundColorString();
				mColorIndicator.setBackgroundColor(mColor);
				cycleIndicatorBackground = (CycleIndicatorView) mContainerView.findViewWithTag("colorIndicator_"
						.concat(String.valueOf(i)).concat("_background"));
				cycleIndicatorBackground.setVisibility(View.VISIBLE);
			}
		}
	}

	private void showColorPanel() {
		mColorPanelLayout.setVisibility(View.VISIBLE);
	}

	private void dismissColorPanel() {
		mColorPanelLayout.setVisibility(View.GONE);
	}

	private void initView() {
		// Order matters: header and adapter are set up first, the send button and editor next,
		// then the color panel, and loadForumTheme runs last.
		mCritiqueList = (XListView) findViewById(R.id.critiquelist);

		headerView = View.inflate(this, R.layout.forum_item, null);
		// The header is wrapped in a LinearLayout so the top and bottom margins from the dimension
		// resources take effect inside the list.
		LinearLayout layout = new LinearLayout(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.topMargin = getResources().getDimensionPixelSize(R.dimen.forum_theme_detail_top_margin);
		lp.bottomMargin = getResources().getDimensionPixelSize(R.dimen.forum_theme_detail_bottom_margin);
		layout.addView(headerView, lp);

		// The header is added before the adapter is set, and the header divider is turned off.
		mCritiqueList.addHeaderView(layout);
		mCritiqueList.setHeaderDividersEnabled(false);
		// Pull refresh and load-more are off, so the whole critique list comes from the adapter at
		// once.
		mCritiqueList.setPullRefreshEnable(false);
		mCritiqueList.setPullLoadEnable(false);
		mCritiqueList.setHasMore(false);
		mCritiqueList.setAdapter(mAdapter = new AnonymousCritiquesAdapter(this));
		// The header is drawn from mTheme as it is now, and critiques come from the local dao, so
		// content shows before loadForumTheme returns.
		mAnonymousResolver.resolveForumThemeView(mTheme, headerView, 0);

		mAdapter.setCritiqueList(forumThemeDao.loadThemeCritiques(mTheme.getThemeId()));

		mBtnCritique = (Button) findViewById(R.id.btn_critique);
		mBtnCritique.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty editor does nothing; this length check is not trimmed, so text of
				// spaces only passes, while the nickname is trimmed before its empty check.
				if (mCritiqueEditor.getText().length() > 0) {
					String nickname = mNicknameView.getText().toString().trim();
					if (TextUtils.isEmpty(nickname)) {
						ToastUtil.toast(AnonymousDynamicDetailUI.this, "请输入昵称");
					} else {
						// Each critique gets a random UUID as its session id and a local time
						// string in "yyyy-MM-dd HH:mm:ss" form.
						ThemeCritique critique = new ThemeCritique();
						critique.setSessionId(UUID.randomUUID().toString());
						critique.setThemeId(mTheme.getThemeId());
						critique.setAnonymous(true);
						critique.setNickname(nickname);
						critique.setColor(mColor);
						critique.setUpdateTime(DateFormatUtil.formatDate("yyyy-MM-dd HH:mm:ss", new Date()));
						critique.setContent(mCritiqueEditor.getText().toString());
						User currentUser = mUserService.loadActiveUser();
						ForumUser fromUser = new ForumUser();
						fromUser.setUserId(currentUser.getUserId());
						fromUser.setUsername(currentUser.getUsername());
						fromUser.setNickname(currentUser.getNickname());
						// If the user has no default avatar, fromUser is sent without avatar
						// fields.
						Avatar avatar = mUserService.loadUserDefaultAvatar(currentUser.getUserId());
						if(avatar!=null){
							fromUser.setAvatarThumbnail(avatar.getThumbnail());
							fromUser.setAvatar(avatar.getAvatar());
						}
						critique.setFromUser(fromUser);
						critique.setToUser(mTheme.getUser());
						// The critique is added to the list and the local dao before the network
						// task is submitted, so it shows at once.
						mAdapter.addCritique(critique);

						forumThemeDao.addThemeCritique(critique);

						mCritiqueEditor.setText(null);
						// Clears the editor, which sets the button background back to level 0
						// through the text watcher, then scrolls to the last row.
						mCritiqueList.setSelection(mAdapter.getCount() - 1);

						// The count is raised locally by one, for example from 4 to 5, and shown
						// through the parent's updateCritiqueCount.
						mTheme.setCritiqueCount(mTheme.getCritiqueCount() + 1);
						updateCritiqueCount(mTheme.getCritiqueCount());

						dismissColorPanel();
						// The task runs on the shared pool with the anonymous flag true and
						// carries the nickname and color, which the non-anonymous screen leaves
						// null.
						CommonThreadPool.submit(new CritiqueTask(mTheme.getThemeId(), null, fromUser.getUserId(), mTheme.getUser().getUserId(), critique.getContent(),
								nickname, mColor, true));
						ForumThemeManager.notifyForumThemeUpdate(mTheme);
					}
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
				// Background drawable level 1 while the editor has text and 0 when empty, which
				// changes how the send button looks.
				if (s.toString().length() > 0) {
					mBtnCritique.getBackground().setLevel(1);
				} else {
					mBtnCritique.getBackground().setLevel(0);
				}
			}
		});
		// mInitialFocus comes from the parent: if set, the editor takes focus and the keyboard
		// opens; otherwise the input method is hidden.
		if (mInitialFocus) {
			mCritiqueEditor.requestFocus();
			UiUtil.showKeyBoard(mCritiqueEditor);
		} else {
			UiUtil.hideInputMethod(this);
			UiUtil.hideKeyBoard(mCritiqueEditor);
		}

		initColorPanel();

		loadForumTheme();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// When the color panel is open, Back only closes it and the event is consumed; otherwise
		// the key goes on as usual.
		if (KeyEvent.KEYCODE_BACK == event.getKeyCode() &&
				mColorPanelLayout.getVisibility() == View.VISIBLE) {
			dismissColorPanel();
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	protected ForumThemeResolver getForumThemeResolver() {
		return mAnonymousResolver;
	}

	@Override
	protected View getHeaderView() {
		return headerView;
	}
}
