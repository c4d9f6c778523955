/*
 * Request that removes a user's laud from a theme. The USER_ID and THEME_ID set here go to
 * /forum/cancelLaud.action, and unlike ShareForumThemeRequest it overrides no result-type hook.
 */
package com.telvevex.supercanteen.module.forum.domain;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.telvevex.supercanteen.common.http.AbstractForumRequest;

public class CancelLaudRequest extends AbstractForumRequest<Integer> {

    @Expose
    @SerializedName("USER_ID")
    private String mUserId;

    @Expose
    @SerializedName("THEME_ID")
    private String mThemeId;

    public void setUserId(String userId) {
        this.mUserId = userId;
    }

    public void setThemeId(String themeId) {
        this.mThemeId = themeId;
    }

    @Override
    protected String getRequestUri() {
        return "/forum/cancelLaud.action";
    }
}
