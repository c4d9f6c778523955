/*
 * Hosts a web page for publishing a post, at the forum base URI from application metadata plus
 * publish.html, with the active user's id as a query parameter. The title bar's end icon calls the
 * page's publishDynamic JavaScript function, and every activity result is forwarded to the web
 * view.
 */
package com.telvevex.supercanteen.module.mootalk.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.application.AppMetadata;
import com.telvevex.supercanteen.common.ui.BaseActivity;
import com.telvevex.supercanteen.module.user.service.IUserService;
import com.telvevex.supercanteen.module.user.service.impl.UserServiceImpl;
import com.telvevex.supercanteen.widget.CommonTitle;
import com.telvevex.supercanteen.widget.SimpleWebView;

public class PublishDynamicUI extends BaseActivity {
	
	private IUserService mUserService;
	private String mBaseUri;
	private SimpleWebView mWebView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mUserService = new UserServiceImpl(this);

		setContentView(R.layout.publish_dynamics);
		mBaseUri = AppMetadata
				.getApplicationMetaData("app_forum_baseuri");
		initView();
	}

	@Override
	protected void onDestroy() {
		mWebView.destroy();
		super.onDestroy();
	}

	private void initView() {
		CommonTitle title = (CommonTitle) findViewById(R.id.title);
		title.getEndIcon().setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				mWebView.loadUrl("javascript:publishDynamic()");
				
			}});
		mWebView = (SimpleWebView) findViewById(R.id.webview);
		mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		mWebView.getSettings().setAllowFileAccess(true);
		mWebView.getSettings().setDatabaseEnabled(true);

		// Both the metadata entry and an active user are required; a null from either throws here.
		mWebView.loadUrl(mBaseUri.concat("/publish.html?userId=")
				.concat(mUserService.loadActiveUser().getUserId()));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or empty result still notifies the web view, with a null URI.
		Uri uri = data != null ? data.getData() : null;
		mWebView.notifyDateGet(uri);
	}
}
