/*
 * Clickable text span that opens SimpleWebViewUI from the clicked widget's context, passing the
 * stored URI as the "web_uri" extra.
 */
package com.telvevex.supercanteen.widget;

import android.content.Intent;
import android.text.style.ClickableSpan;
import android.view.View;

import com.telvevex.supercanteen.common.ui.SimpleWebViewUI;

public class LaunchWebViewSpan extends ClickableSpan {
    
    private String mWebUri;

    public LaunchWebViewSpan(String webUri) {
        mWebUri = webUri;
    }

    @Override
    public void onClick(View widget) {
        Intent i = new Intent();
        i.setClass(widget.getContext(), SimpleWebViewUI.class);
        i.putExtra("web_uri", mWebUri);
        widget.getContext().startActivity(i);
    }

}
