/*
 * Request for a school's theme list. It sends SCHOOL_ID, USER_ID and the ANONYMOUS flag to
 * /forum/loadForumThemes.action. complexResultType hands the base class a List<ForumTheme> type,
 * so the response is parsed as a list.
 */
package com.telvevex.supercanteen.module.forum.domain;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.telvevex.supercanteen.common.http.AbstractForumRequest;

import java.lang.reflect.Type;
import java.util.List;

public class LoadForumThemesRequest extends AbstractForumRequest<ForumTheme> {

    /**
     * The TypeToken subclass keeps the generic List<ForumTheme> at runtime; it is built once and
     * shared by all instances.
     */
    private static final Type TYPE = new TypeToken<List<ForumTheme>>() {
    }.getType();

    @Expose
    @SerializedName("SCHOOL_ID")
    private long schoolId;

    @Expose
    @SerializedName("USER_ID")
    private String userId;

    @Expose
    @SerializedName("ANONYMOUS")
    private boolean anonymous;

    public void setSchoolId(long schoolId) {
        this.schoolId = schoolId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setAnonymous(boolean anonymous) {
        this.anonymous = anonymous;
    }

    @Override
    protected Type complexResultType() {
        return TYPE;
    }

    @Override
    protected String getRequestUri() {
        return "/forum/loadForumThemes.action";
    }
}
