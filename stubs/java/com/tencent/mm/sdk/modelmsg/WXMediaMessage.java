/*
 * Stand-in for the old WeChat SDK, which no registry serves: a message to share through WeChat.
 */
package com.tencent.mm.sdk.modelmsg;

public class WXMediaMessage {

    public String description;

    public IMediaObject mediaObject;

    /** The content of a message, such as WXTextObject. */
    public interface IMediaObject {
    }
}
