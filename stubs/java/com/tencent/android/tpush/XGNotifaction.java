/*
 * Stand-in for the Tencent XG push SDK, which no registry serves: a notification as handed to
 * XGPushNotifactionCallback.handleNotify.
 */
package com.tencent.android.tpush;

public class XGNotifaction {

    private final String mTitle;
    private final String mContent;
    private final String mCustomContent;

    public XGNotifaction(String title, String content, String customContent) {
        mTitle = title;
        mContent = content;
        mCustomContent = customContent;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getContent() {
        return mContent;
    }

    public String getCustomContent() {
        return mCustomContent;
    }

    @Override
    public String toString() {
        return "XGNotifaction [title=" + mTitle + ", content=" + mContent + ", customContent=" + mCustomContent + "]";
    }
}
