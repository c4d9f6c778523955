/*
 * Shows short toasts and reuses one Toast per context, so a new message replaces the text of the
 * earlier toast instead of creating another. Calls from threads without a Looper are posted to
 * UiUtil.COMMON_HANDLER, and every path ends in toastImpl.
 */
package com.telvevex.supercanteen.common.utils;

import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;
import android.widget.Toast;

import org.jivesoftware.smack.util.collections.ReferenceMap;

/**
 * 自定义Toast
 */
public class ToastUtil {

    // 键为弱引用，值为软引用
    private static ReferenceMap<Context, Toast> TOAST_MAPPING = new ReferenceMap<Context, Toast>(
            2, 1);

    public static void toast(final Context context, int messageResourceId) {
        Resources res = context.getResources();
        String str = res.getString(messageResourceId);
        toast(context, str);
    }

    public static void toast(final Context context, final String message) {

        // A thread with no Looper cannot create a Toast, so the work is posted. A background
        // thread that has its own Looper runs toastImpl directly.
        if (Looper.myLooper() == null) {
            UiUtil.COMMON_HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    toastImpl(context, message);
                }
            });
        }
        else {
            toastImpl(context, message);
        }
    }

    private static void toastImpl(Context context, String message) {
        Toast toast = TOAST_MAPPING.get(context);
        if (toast == null) {
            // Repeats the lookup under the class lock so that two callers cannot both create a
            // toast for the same context.
            synchronized (ToastUtil.class) {
                toast = TOAST_MAPPING.get(context);
                if (toast == null) {
                    toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
                    TOAST_MAPPING.put(context, toast);
                }
            }
        }
        // A reused toast takes the new text before it is shown.
        toast.setText(message);
        toast.show();
    }

}
