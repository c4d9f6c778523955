/*
 * Stand-in for the ShareSDK framework, which no registry serves. A platform is a sign-in and share
 * service (QZone, WeChat Moments) that is not rebuilt: share() reports onError with a
 * "not available" throwable to the listener, on the calling thread, unless a test has set the
 * platform's next reply with setNextShareResult, which is used once and then cleared.
 */
package cn.sharesdk.framework;

import android.content.Context;

import java.util.HashMap;

public abstract class Platform {

    /** The action code of a share, as passed to PlatformActionListener. */
    public static final int ACTION_SHARE = 9;

    private static HashMap<String, Object> sNextShareResult;

    private final Context mContext;
    private PlatformActionListener mListener;

    protected Platform(Context context) {
        mContext = context;
    }

    public abstract String getName();

    public Context getContext() {
        return mContext;
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        mListener = listener;
    }

    /**
     * For tests only: the next share() completes with this platform reply (for example
     * {"ret": 0}) instead of failing. It is used once and then cleared.
     */
    public static synchronized void setNextShareResult(HashMap<String, Object> result) {
        sNextShareResult = result;
    }

    private static synchronized HashMap<String, Object> takeNextShareResult() {
        HashMap<String, Object> result = sNextShareResult;
        sNextShareResult = null;
        return result;
    }

    /**
     * Unlike ShareSDK, which hands the share to the platform's app or web service, nothing is sent
     * anywhere here. The queued reply is taken even when no listener is set, so a share without a
     * listener still uses it up.
     */
    public void share(ShareParams params) {
        PlatformActionListener listener = mListener;
        HashMap<String, Object> result = takeNextShareResult();
        if (listener != null && result != null) {
            listener.onComplete(this, ACTION_SHARE, result);
        } else if (listener != null) {
            listener.onError(this, ACTION_SHARE,
                    new UnsupportedOperationException(getName() + " sharing is not available"));
        }
    }

    /**
     * The fields of one share; the setters store the values.
     */
    public static class ShareParams {

        private final HashMap<String, Object> mParams = new HashMap<String, Object>();

        public void setTitle(String title) {
            mParams.put("title", title);
        }

        public void setTitleUrl(String titleUrl) {
            mParams.put("titleUrl", titleUrl);
        }

        public void setText(String text) {
            mParams.put("text", text);
        }

        public void setImageUrl(String imageUrl) {
            mParams.put("imageUrl", imageUrl);
        }

        public void setUrl(String url) {
            mParams.put("url", url);
        }

        public void setComment(String comment) {
            mParams.put("comment", comment);
        }

        public void setSite(String site) {
            mParams.put("site", site);
        }

        public void setSiteUrl(String siteUrl) {
            mParams.put("siteUrl", siteUrl);
        }

        public void setShareType(int shareType) {
            mParams.put("shareType", shareType);
        }

        public Object get(String key) {
            return mParams.get(key);
        }
    }
}
