/*
 * Stand-in for the old WeChat SDK, which no registry serves: the base of a request sent to the
 * WeChat app with IWXAPI.sendReq.
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {

    /** Identifies the request, so that its answer can be matched to it. */
    public String transaction;
}
