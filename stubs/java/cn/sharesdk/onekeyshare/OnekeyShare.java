/*
 * Stand-in for ShareSDK's OnekeyShare (the one-tap share dialog), which no registry serves. The
 * share services behind it are not rebuilt: the setters store the values, and show() logs that
 * sharing is not available and shows nothing.
 */
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;

public class OnekeyShare {

    private static final String TAG = "OnekeyShare";

    private final HashMap<String, Object> mParams = new HashMap<String, Object>();
    private OnekeyShareTheme mTheme = OnekeyShareTheme.CLASSIC;
    private boolean mDialogMode;
    private boolean mDisableSSO;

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

    public void setVenueName(String venueName) {
        mParams.put("venueName", venueName);
    }

    public void setVenueDescription(String venueDescription) {
        mParams.put("venueDescription", venueDescription);
    }

    public void setTheme(OnekeyShareTheme theme) {
        mTheme = theme;
    }

    public void setDialogMode() {
        mDialogMode = true;
    }

    public void disableSSOWhenAuthorize() {
        mDisableSSO = true;
    }

    public void show(Context context) {
        Log.w(TAG, "sharing is not available: " + mParams.get("title"));
    }
}
