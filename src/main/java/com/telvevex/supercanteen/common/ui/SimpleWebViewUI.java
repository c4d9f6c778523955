/*
 * Opens the URL given in the "web_uri" extra in a SimpleWebView inside a full-screen layout. The
 * event listener's page callbacks only print blank lines to standard output.
 */
package com.telvevex.supercanteen.common.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebView;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.widget.SimpleWebView;

public class SimpleWebViewUI extends BaseActivity {

	private SimpleWebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String webUri = getIntent().getStringExtra("web_uri");
		
		setContentView(R.layout.regiser_protocal_layout);
		mWebView = (SimpleWebView) findViewById(R.id.webview);
		mWebView.setOnWebViewEventListener(new SimpleWebView.OnWebViewEventListener() {
			
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				System.out.println();
				
			}
			
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				System.out.println();
				
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				System.out.println();
				
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				System.out.println();
				
			}
			
			// Returns false, so this listener claims no URL load as handled.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return false;
			}
		});
		mWebView.loadUrl(webUri);
	}

	
	
}
