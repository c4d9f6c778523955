/*
 * Stand-in for SmackAndroid, a class of the Android port of Smack that Smack 3.2.1 (the served
 * library) lacks. init(Context) readies Smack for use in the app: it loads Smack's configuration
 * (SmackConfiguration's class set-up, which also runs the startup classes named in smack-config.xml)
 * and returns the one instance for the process.
 */
package org.jivesoftware.smack;

import android.content.Context;

public class SmackAndroid {

    private static SmackAndroid sInstance;

    private final Context mContext;

    private SmackAndroid(Context context) {
        // The context is only kept here; the Android port of Smack registers a connectivity
        // receiver with it, which its onDestroy removes.
        mContext = context;
        SmackConfiguration.getVersion();
    }

    public static synchronized SmackAndroid init(Context context) {
        if (sInstance == null) {
            sInstance = new SmackAndroid(context == null ? null : context.getApplicationContext());
        }
        return sInstance;
    }

    /** Ends this instance; the next init makes a new one. */
    public void onDestroy() {
        synchronized (SmackAndroid.class) {
            if (sInstance == this) {
                sInstance = null;
            }
        }
    }
}
