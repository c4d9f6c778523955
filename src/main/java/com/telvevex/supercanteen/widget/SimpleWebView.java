/*
 * A WebView with JavaScript, DOM storage, databases, file access and cookies enabled, and normal
 * caching by default. It loads every followed link itself and forwards page start, finish, error
 * and progress events to one optional listener. JavaScript alerts appear in an app dialog, and
 * file inputs open the system content chooser from the hosting Activity with request code 0. The
 * Activity must pass the chosen Uri back through notifyDateGet, which completes the pending
 * ValueCallback.
 */
package com.telvevex.supercanteen.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.common.utils.UiUtil;
import com.telvevex.supercanteen.widget.dialog.CommonDialog;

public class SimpleWebView extends WebView {
	/**
	 * Holds only the latest file-chooser request; each openFileChooser call replaces it.
	 */
	private ValueCallback mThreadCallback;
	/**
	 * Delivers the result once and then clears the callback, so later calls do nothing until a new
	 * chooser is opened.
	 */
	public void notifyDateGet(Uri Uri) {
		if (mThreadCallback != null) {
			mThreadCallback.onReceiveValue(Uri);
			mThreadCallback = null;
		}
	}
	private OnWebViewEventListener mListener = null;
	public SimpleWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public SimpleWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public SimpleWebView(Context context) {
		super(context);
		init(context);
	}
	private  void init(Context context) {
		CookieManager.getInstance().setAcceptCookie(true);
		WebSettings webSettings = getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setAppCacheEnabled(false);
		webSettings.setCacheMode(WebSettings.LOAD_NORMAL);
		webSettings.setDomStorageEnabled(true);
		webSettings.setAllowFileAccess(true);
		webSettings.setDatabaseEnabled(true);
		webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
		webSettings.setBuiltInZoomControls(false);
		webSettings.setPluginState(WebSettings.PluginState.ON);
		webSettings.setSupportZoom(false);
		requestFocus();
		setWebViewClient(new CustomWebClient());
		setWebChromeClient(new CustomWebChromeClient());
	}
	
	/**
	 * Switches to cache-first loading for later requests.
	 */
	public void enableCache() {
		getSettings().setAppCacheEnabled(true);
		getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
	}
	
	public void setOnWebViewEventListener(OnWebViewEventListener listener) {
		this.mListener = listener;
	}
	
	private class CustomWebClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (mListener != null) {
				mListener.shouldOverrideUrlLoading(view, url);
			}
			loadUrl(url);
			return true;
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			if (mListener != null) {
				mListener.onReceivedError(view, errorCode, description, failingUrl);
			}
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if (mListener != null) {
				mListener.onPageStarted(view, url, favicon);
			}
			super.onPageStarted(view, url, favicon);
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			if (mListener != null) {
				mListener.onPageFinished(view, url);
			}
			super.onPageFinished(view, url);
		}
	}
	
	private class CustomWebChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			if (mListener != null) {
				mListener.onProgressChanged(view, newProgress);
			}
			super.onProgressChanged(view, newProgress);
		}
		
		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			super.onShowCustomView(view, callback);
		}
		
		@Override
        public boolean onJsAlert(final WebView view, String url, String message, final JsResult result) {
            // When the context can no longer show a dialog, the alert is cancelled so the page's
            // script is not left waiting.
            if (!UiUtil.isContextAvailable(view.getContext())) {
                result.cancel();
            } else {
                final Dialog dialog = new CommonDialog(view.getContext());
                // The dialog can be cancelled, and any dismissal runs the listener below, which
                // cancels the result.
                dialog.setCancelable(true);
                dialog.setTitle("提示");
                View contentView = View.inflate(view.getContext(), R.layout.js_alert_layout, null);
                contentView.findViewById(R.id.sure).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        result.confirm();
                        dialog.dismiss();
                    }
                });
                ((TextView) contentView.findViewById(R.id.message)).setText(message);
                dialog.setContentView(contentView);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        result.cancel();
                    }
                });
                dialog.show();
            }
            // Returning true tells the WebView the app handles the alert itself.
            return true;
        }
		
		/**
		 * The three overloads differ only in accepted MIME type; this one allows any. Each casts
		 * the context to Activity, so the view must live in one.
		 */
		public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            mThreadCallback = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            ((Activity) getContext()).startActivityForResult(
                    Intent.createChooser(i, "选择文件"), 0);
        }
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
            mThreadCallback = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType(acceptType);
            ((Activity) getContext()).startActivityForResult(
                    Intent.createChooser(i, "选择文件"), 0);
        }
        @Override
        public void openFileChooser(ValueCallback<Uri> uploadMsg,
                String acceptType, String capture) {
            mThreadCallback = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType(acceptType);
            ((Activity) getContext()).startActivityForResult(
                    Intent.createChooser(i, "选择文件"), 0);
        }
	}
	
	
	/**
	 * Optional receiver for page events; set it through setOnWebViewEventListener, and every
	 * method must be implemented.
	 */
	public static interface OnWebViewEventListener {
		boolean shouldOverrideUrlLoading(WebView view, String url);
		void onProgressChanged(WebView view, int newProgress);
		void onReceivedError(WebView view, int errorCode, String description, String failingUrl);
		void onPageStarted(WebView view, String url, Bitmap favicon);
		void onPageFinished(WebView view, String url);
	}
}
