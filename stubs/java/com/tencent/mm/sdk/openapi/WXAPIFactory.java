/*
 * Stand-in for the old WeChat SDK, which no registry serves. WeChat is an app on the device that
 * is not there: the handle made here answers that it is not installed, and sends nothing.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.util.Log;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class WXAPIFactory {

    private static final String TAG = "WXAPIFactory";

    private WXAPIFactory() {
    }

    /**
     * All three arguments are ignored here; the WeChat SDK keeps appId and, when checkSignature is
     * true, verifies the installed WeChat app's signature.
     */
    public static IWXAPI createWXAPI(Context context, final String appId, boolean checkSignature) {
        return new IWXAPI() {

            @Override
            public boolean registerApp(String id) {
                return false;
            }

            @Override
            public boolean isWXAppInstalled() {
                return false;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                Log.w(TAG, "WeChat is not installed, request not sent: " + (req == null ? null : req.transaction));
                return false;
            }
        };
    }
}
