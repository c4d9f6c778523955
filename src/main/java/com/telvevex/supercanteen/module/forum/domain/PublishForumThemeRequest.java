/*
 * Request that creates a theme. It sends the author, school, title, text, display options and the
 * list of uploaded media mappings to /forum/addForumTheme.action. singleResultType has the
 * response read back as the created ForumTheme. Each setter only stores its value; nothing is
 * checked here.
 */
package com.telvevex.supercanteen.module.forum.domain;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.telvevex.supercanteen.common.http.AbstractForumRequest;
import com.telvevex.supercanteen.module.forum.dao.UriMapping;

import java.lang.reflect.Type;
import java.util.List;

public class PublishForumThemeRequest extends AbstractForumRequest<ForumTheme> {

    @Expose
    @SerializedName("USER_ID")
    private String userId;

    @Expose
    @SerializedName("SCHOOL_ID")
    private long schoolId;

    @Expose
    @SerializedName("TITLE")
    private String title;

    /**
     * Serialized under the lowercase key content, while every other key in this request is
     * upper-case.
     */
    @Expose
    @SerializedName("content")
    private String content;

    /**
     * The key is URI_MAPPINGS here; SyncThemeMediasRequest uses URI_MAPPING for a list of the same
     * element type.
     */
    @Expose
    @SerializedName("URI_MAPPINGS")
    private List<UriMapping> uriMappings;

    @Expose
    @SerializedName("NICKNAME")
    private String nickname;

    @Expose
    @SerializedName("COLOR")
    private String color;

    /**
     * A boolean left unset is sent as false.
     */
    @Expose
    @SerializedName("ANONYMOUS")
    private boolean anonymous;

    @Expose
    @SerializedName("SHOW_SCHOOL")
    private boolean showSchool;

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setSchoolId(long schoolId) {
        this.schoolId = schoolId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setAnonymous(boolean anonymous) {
        this.anonymous = anonymous;
    }

    public void setShowSchool(boolean showSchool) {
        this.showSchool = showSchool;
    }

    public void setUriMappings(List<UriMapping> uriMappings) {
        this.uriMappings = uriMappings;
    }

    @Override
    protected Type singleResultType() {
        return ForumTheme.class;
    }

    @Override
    protected String getRequestUri() {
        return "/forum/addForumTheme.action";
    }
}
