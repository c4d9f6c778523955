/*
 * Activity that shows the help page in a SimpleWebView, reusing the registration-protocol layout
 * for its webview.
 */
package com.telvevex.supercanteen.module.user.ui;

import android.os.Bundle;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.application.AppMetadata;
import com.telvevex.supercanteen.common.Constants;
import com.telvevex.supercanteen.common.ui.BaseActivity;
import com.telvevex.supercanteen.widget.SimpleWebView;

/**
 * 帮助页面：显示服务器上的帮助网页(app_metadata_baseuri + app_user_help_uri)
 */
public class HelpUI extends BaseActivity {

	private SimpleWebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.regiser_protocal_layout);
		mWebView = (SimpleWebView) findViewById(R.id.webview);
		// The URL is the two metadata values joined with concat, which adds no separator, so the
		// base must end where the path begins; for example "a/" and "b" give "a/b".
		mWebView.loadUrl(AppMetadata.getApplicationMetaData("app_metadata_baseuri")
				.concat(AppMetadata.getApplicationMetaData(Constants.USER_HELP_URI)));
	}
}
