/*
 * Stand-in for the ShareSDK framework, which no registry serves: initialisation and the lookup of
 * a platform by its name. The platforms are not rebuilt (see Platform.share).
 */
package cn.sharesdk.framework;

import android.content.Context;

import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.moments.WechatMoments;

public class ShareSDK {

    private static Context sContext;

    private ShareSDK() {
    }

    /**
     * Unlike ShareSDK's initSDK, which also sets up the app key and platform settings, this only
     * keeps the application context for getPlatform(String).
     */
    public static void initSDK(Context context) {
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** Returns null for a platform name this stand-in does not know. */
    public static Platform getPlatform(String name) {
        return getPlatform(sContext, name);
    }

    public static Platform getPlatform(Context context, String name) {
        if (QZone.NAME.equals(name)) {
            return new QZone(context);
        }
        if (WechatMoments.NAME.equals(name)) {
            return new WechatMoments(context);
        }
        return null;
    }
}
