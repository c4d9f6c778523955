/*
 * Request for one theme's details. It sends THEME_ID plus the asking USER_ID to
 * /forum/loadForumTheme.action. singleResultType tells the base class to read the response as a
 * single ForumTheme, the same type LoadForumThemesRequest reads as a list.
 */
package com.telvevex.supercanteen.module.forum.domain;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.telvevex.supercanteen.common.http.AbstractForumRequest;

import java.lang.reflect.Type;

public class LoadForumThemeRequest extends AbstractForumRequest<ForumTheme> {

    @Expose
    @SerializedName("USER_ID")
    private String mUserId;

    @Expose
    @SerializedName("THEME_ID")
    private String mThemeId;

    public void setThemeId(String themeId) {
        this.mThemeId = themeId;
    }

    public void setUserId(String userId) {
        this.mUserId = userId;
    }

    @Override
    protected Type singleResultType() {
        return ForumTheme.class;
    }

    @Override
    protected String getRequestUri() {
        return "/forum/loadForumTheme.action";
    }
}
