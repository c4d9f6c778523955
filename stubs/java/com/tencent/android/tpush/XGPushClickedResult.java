/*
 * Stand-in for the Tencent XG push SDK, which no registry serves: the report that a notification
 * was opened (action type 0) or cleared (action type 2), as handed to
 * XGPushBaseReceiver.onNotifactionClickedResult.
 */
package com.tencent.android.tpush;

public class XGPushClickedResult {

    private final long mMsgId;
    private final long mActionType;
    private final String mTitle;
    private final String mContent;
    private final String mCustomContent;

    public XGPushClickedResult(long msgId, long actionType, String title, String content, String customContent) {
        mMsgId = msgId;
        mActionType = actionType;
        mTitle = title;
        mContent = content;
        mCustomContent = customContent;
    }

    public long getActionType() {
        return mActionType;
    }

    public String getCustomContent() {
        return mCustomContent;
    }

    @Override
    public String toString() {
        return "XGPushClickedResult [msgId=" + mMsgId + ", actionType=" + mActionType + ", title=" + mTitle
                + ", content=" + mContent + ", customContent=" + mCustomContent + "]";
    }
}
