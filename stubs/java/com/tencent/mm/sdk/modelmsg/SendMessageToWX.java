/*
 * Stand-in for the old WeChat SDK, which no registry serves: the request that sends a message to a
 * WeChat chat or to the Moments timeline.
 */
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class SendMessageToWX {

    private SendMessageToWX() {
    }

    public static class Req extends BaseReq {

        /** Scene: send to a chat. */
        public static final int WXSceneSession = 0;

        /** Scene: post to the Moments timeline. */
        public static final int WXSceneTimeline = 1;

        public WXMediaMessage message;

        public int scene;
    }
}
