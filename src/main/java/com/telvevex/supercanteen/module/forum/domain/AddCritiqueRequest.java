/*
 * Carries the fields of a forum critique post as Gson-exposed JSON names and gives the base
 * request class its endpoint path. Fill the setters before the request is sent. Every field is
 * exposed, so unset strings are omitted or sent as null depending on the Gson settings, and
 * ANONYMOUS defaults to false.
 */
package com.telvevex.supercanteen.module.forum.domain;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.telvevex.supercanteen.common.http.AbstractForumRequest;

/**
 * Adds a critique to a theme, or a reply within a critique session. The result is typed Void.
 */
public class AddCritiqueRequest extends AbstractForumRequest<Void> {

    @Expose
    @SerializedName("THEME_ID")
    private String mThemeId;

    @Expose
    @SerializedName("SESSION_ID")
    private String mSessionId;

    @Expose
    @SerializedName("FROM_USER_ID")
    private String mFromUserId;

    @Expose
    @SerializedName("TO_USER_ID")
    private String mToUserId;

    @Expose
    @SerializedName("CONTENT")
    private String mContent;

    @Expose
    @SerializedName("NICKNAME")
    private String mNickname;

    @Expose
    @SerializedName("COLOR")
    private String mColor;

    @Expose
    @SerializedName("ANONYMOUS")
    private boolean mAnonymous;

    public void setThemeId(String themeId) {
        this.mThemeId = themeId;
    }

    public void setSessionId(String sessionId) {
        this.mSessionId = sessionId;
    }

    public void setFromUserId(String fromUserId) {
        this.mFromUserId = fromUserId;
    }

    public void setToUserId(String toUserId) {
        this.mToUserId = toUserId;
    }

    public void setContent(String content) {
        this.mContent = content;
    }

    public void setNickname(String nickname) {
        this.mNickname = nickname;
    }

    public void setColor(String color) {
        this.mColor = color;
    }

    public void setAnonymous(boolean anonymous) {
        this.mAnonymous = anonymous;
    }

    @Override
    protected String getRequestUri() {
        // Only the action path is returned here; the server address is not part of it.
        return "/forum/addCritique.action";
    }
}
