/*
 * Request that records a share of a theme. It sends THEME_ID, USER_ID and the chosen ShareTarget
 * to /forum/recordShare.action, and primitiveResultType has the response read as a single Integer.
 */
package com.telvevex.supercanteen.module.forum.domain;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.telvevex.supercanteen.common.http.AbstractForumRequest;

import java.lang.reflect.Type;

public class ShareForumThemeRequest extends AbstractForumRequest<Integer>{

    @Expose
    @SerializedName("THEME_ID")
    private String mThemeId;

    @Expose
    @SerializedName("USER_ID")
    private String mUserId;

    @Expose
    @SerializedName("SHARE_TARGET")
    private ShareTarget mShareTarget;

    public void setThemeId(String themeId) {
        this.mThemeId = themeId;
    }

    public void setUserId(String userId) {
        this.mUserId = userId;
    }

    public void setShareTarget(ShareTarget shareTarget) {
        this.mShareTarget = shareTarget;
    }

    /**
     * The other Integer-typed requests, LaudRequest and CancelLaudRequest, do not override this
     * hook.
     */
    @Override
    protected Type primitiveResultType() {
        return Integer.class;
    }

    @Override
    protected String getRequestUri() {
        return "/forum/recordShare.action";
    }
}
