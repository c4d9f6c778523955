/*
 * Stand-in for the Tencent XG push SDK, which no registry serves: the report that a notification
 * was shown, as handed to XGPushBaseReceiver.onNotifactionShowedResult.
 */
package com.tencent.android.tpush;

public class XGPushShowedResult {

    private final long mMsgId;
    private final String mTitle;
    private final String mContent;
    private final String mCustomContent;

    public XGPushShowedResult(long msgId, String title, String content, String customContent) {
        mMsgId = msgId;
        mTitle = title;
        mContent = content;
        mCustomContent = customContent;
    }

    @Override
    public String toString() {
        return "XGPushShowedResult [msgId=" + mMsgId + ", title=" + mTitle + ", content=" + mContent
                + ", customContent=" + mCustomContent + "]";
    }
}
