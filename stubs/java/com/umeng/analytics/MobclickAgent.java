/*
 * Stand-in for the Umeng analytics SDK (MobclickAgent), which no registry serves. Umeng is an
 * analytics service that is not rebuilt: its calls only log, and send nothing anywhere.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {

    private static final String TAG = "MobclickAgent";

    private MobclickAgent() {
    }

    /** Would fetch the online parameters set in the Umeng console; there is no such console. */
    public static void updateOnlineConfig(Context context) {
        Log.d(TAG, "updateOnlineConfig: analytics service not available");
    }
}
