/*
 * Screen for publishing a post under the user's real identity, built on the shared publish flow in
 * PublishDynamicUI. It adds two mutually exclusive share-target buttons, a character counter, and
 * a ShareUI fragment. After a publish succeeds, the chosen target (if any) is shared to first, and
 * the base success handling runs only once sharing reports back.
 */
package com.telvevex.supercanteen.module.forum.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.common.utils.ToastUtil;
import com.telvevex.supercanteen.module.forum.domain.ForumTheme;
import com.telvevex.supercanteen.module.forum.domain.PublishForumThemeRequest;
import com.telvevex.supercanteen.module.forum.domain.ShareTarget;
import com.telvevex.supercanteen.widget.TextLimitEditText;

/**
 * 实名帖子发布页面
 */
public class NonAnonymousPublishDynamicUI extends PublishDynamicUI {

	private ImageView mShareToQzone;
	private ImageView mShareToWechat;

	private TextView mTextLimit;

	private ShareTarget mShareTarget;
	
	private ShareUI mShareUI;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.publish_dynamic);
		initView();
	}

	@Override
	protected void initView() {
		super.initView();
		mShareToQzone = (ImageView) findViewById(R.id.share_to_qzone);
		mShareToWechat = (ImageView) findViewById(R.id.share_to_wechat);

		mShareToQzone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Drawable level 1 marks the tapped target as selected and level 0 clears the
				// other. The last tap wins.
				mShareToQzone.getDrawable().setLevel(1);
				mShareToWechat.getDrawable().setLevel(0);
				mShareTarget = ShareTarget.QZONE;
			}
		});

		mShareToWechat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mShareToQzone.getDrawable().setLevel(0);
				mShareToWechat.getDrawable().setLevel(1);
				mShareTarget = ShareTarget.WECHAT;
			}
		});
		
		mTextLimit = (TextView) findViewById(R.id.textlimit);
		mContentText.setOnRemainTextCountChangeListener(new TextLimitEditText.OnRemainTextCountChangeListener() {
			@Override
			public void remainTextCount(int remain) {
				// Shows used/maximum characters; with a maximum of 140 and 40 remaining this reads
				// "(100/140)".
				mTextLimit.setText(String.format("(%d/%d)", mContentText.getMaxTextLimit() - remain, mContentText.getMaxTextLimit()));
			}
		});
		
		mShareUI = new ShareUI();
		mShareUI.setShareCallback(new ShareUI.ShareCallback() {

			@Override
			public void shareSuccess() {
				ToastUtil.toast(NonAnonymousPublishDynamicUI.this, "分享成功");
				// Calls the superclass directly, bypassing this class's override, which would
				// otherwise start sharing again.
				NonAnonymousPublishDynamicUI.super.onPublishSuccess(mShareUI.getForumTheme());
			}

			@Override
			public void shareFailed(String errinfo) {
				ToastUtil.toast(NonAnonymousPublishDynamicUI.this, errinfo);
				// The post is already published, so a failed share still completes the publish
				// flow after showing the error.
				NonAnonymousPublishDynamicUI.super.onPublishSuccess(mShareUI.getForumTheme());
			}
		});
		// ShareUI is added by tag with no container view.
		getSupportFragmentManager().beginTransaction().add(mShareUI, "shareui").commit();
	}

	@Override
	protected void prepareRequest(PublishForumThemeRequest request) {
		// Real-name posts ask for the school to be shown.
		request.setShowSchool(true);
	}

	@Override
	protected void onPublishSuccess(ForumTheme forumTheme) {
		// Null means no target was tapped, so the publish completes immediately.
		if (mShareTarget != null) {
			mShareUI.setForumTheme(forumTheme);
			switch (mShareTarget) {
			case QZONE:
				mShareUI.shareToQzone();
				break;

			case WECHAT:
				mShareUI.shareToWechat();
				break;

			default:
				break;
			}
		} else {
			super.onPublishSuccess(forumTheme);
		}
	}

	@Override
	protected boolean isAnonymous() {
		return false;
	}

	@Override
	protected boolean canPublish() {
		return true;
	}
}
