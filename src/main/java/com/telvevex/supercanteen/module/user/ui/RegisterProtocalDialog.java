/*
 * Activity, styled as a dialog, that shows the user agreement in a SimpleWebView. It shares its
 * layout with HelpUI and differs only in the metadata key for the page path.
 */
package com.telvevex.supercanteen.module.user.ui;

import android.os.Bundle;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.application.AppMetadata;
import com.telvevex.supercanteen.common.Constants;
import com.telvevex.supercanteen.common.ui.BaseActivity;
import com.telvevex.supercanteen.widget.SimpleWebView;

/**
 * 用户协议页面（对话框样式）：显示服务器上的用户协议(app_metadata_baseuri + app_user_protocal_uri)
 */
public class RegisterProtocalDialog extends BaseActivity {

	private SimpleWebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.regiser_protocal_layout);
		mWebView = (SimpleWebView) findViewById(R.id.webview);
		// As in HelpUI, concat joins the base and the path exactly as they are, with no separator,
		// so the base value decides whether a slash sits between them.
		mWebView.loadUrl(AppMetadata.getApplicationMetaData("app_metadata_baseuri")
				.concat(AppMetadata.getApplicationMetaData(Constants.USER_PROTOCAL_URI)));
	}
}
