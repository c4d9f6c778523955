/*
 * Publish screen for anonymous themes, adding a nickname field, a ten-color choice and a
 * show-school toggle to the flow of PublishDynamicUI. initView wires the color indicators, and the
 * parent's hooks finish the flow: isAnonymous returns true, canPublish rejects a blank nickname,
 * and prepareRequest copies nickname, color and toggle state onto the request.
 */
package com.telvevex.supercanteen.module.forum.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.common.utils.ToastUtil;
import com.telvevex.supercanteen.module.forum.domain.PublishForumThemeRequest;
import com.telvevex.supercanteen.widget.CycleIndicatorView;

public class AnonymousPublishDynamicUI extends PublishDynamicUI {
	private ToggleButton mShowSchoolBtn;
	private String mColor;
	private EditText nicknameView;
	
	private CycleIndicatorView cycleIndicatorBackground;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before initView, since super.initView and the lookups below need the
		// views to exist.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.anonymous_publish_dynamic);
		initView();
	}

	@Override
	protected void initView() {
		super.initView();
		mShowSchoolBtn = (ToggleButton) findViewById(R.id.toggleButton);
		nicknameView = (EditText) findViewById(R.id.anonymous_nickname);
		final View containerView = findViewById(R.id.container);
		// Uses the same tag scheme as the detail screen: colorIndicator_0 to colorIndicator_9,
		// each with an "_background" marker, and indicator 0 picked by default.
		for (int i = 0; i < 10; i++) {
			final CycleIndicatorView cycleIndicator = (CycleIndicatorView) containerView.findViewWithTag("colorIndicator_"
					.concat(String.valueOf(i)));
			cycleIndicator.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mColor = cycleIndicator.getBackgroundColorString();
					if (cycleIndicatorBackground != null) {
						cycleIndicatorBackground.setVisibility(View.GONE);
					}
					cycleIndicatorBackground = (CycleIndicatorView) containerView.findViewWithTag(((String) cycleIndicator.getTag())
							.concat("_background"));
					cycleIndicatorBackground.setVisibility(View.VISIBLE);
				}
			});
			if (i == 0) {
				mColor = cycleIndicator.getBackgroundColorString();
				cycleIndicatorBackground = (CycleIndicatorView) containerView.findViewWithTag("colorIndicator_"
						.concat(String.valueOf(i)).concat("_background"));
				cycleIndicatorBackground.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	protected void prepareRequest(PublishForumThemeRequest request) {
		// The nickname is sent untrimmed, though canPublish tests the trimmed value.
		request.setNickname(nicknameView.getText().toString());
		request.setColor(mColor);
		request.setShowSchool(mShowSchoolBtn.isChecked());
	}

	@Override
	protected boolean isAnonymous() {
		return true;
	}

	@Override
	protected boolean canPublish() {
		// A nickname of spaces only counts as empty: it shows a toast and blocks publishing.
		String nickname = nicknameView.getText().toString().trim();
		if (TextUtils.isEmpty(nickname)) {
			ToastUtil.toast(this, "请输入昵称");
			return false;
		}
		return true;
	}

}
