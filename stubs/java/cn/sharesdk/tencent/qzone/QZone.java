/*
 * Stand-in for the ShareSDK QZone platform, which no registry serves; the service is not rebuilt
 * (see Platform.share).
 */
package cn.sharesdk.tencent.qzone;

import android.content.Context;

import cn.sharesdk.framework.Platform;

public class QZone extends Platform {

    public static final String NAME = "QZone";

    public QZone(Context context) {
        super(context);
    }

    @Override
    public String getName() {
        return NAME;
    }

    public static class ShareParams extends Platform.ShareParams {
    }
}
