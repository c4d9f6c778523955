/*
 * Stand-in for the old WeChat SDK, which no registry serves: the text content of a WXMediaMessage.
 */
package com.tencent.mm.sdk.modelmsg;

public class WXTextObject implements WXMediaMessage.IMediaObject {

    public String text;
}
