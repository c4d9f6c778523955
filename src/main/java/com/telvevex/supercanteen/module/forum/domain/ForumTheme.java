/*
 * Gson model of one forum theme, carrying its text, counters, author, media and critiques, plus
 * whether the current user already lauded it. String getters hand back an empty string instead of
 * null, so callers can bind them directly. Equality and hashing use only the THEME_ID string, so
 * two copies of one theme with different counts or content are equal in sets and list lookups.
 * Because the class is Serializable, serializing a theme also serializes its user, media and
 * critique objects.
 */
package com.telvevex.supercanteen.module.forum.domain;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class ForumTheme implements Serializable {

    private static final long serialVersionUID = 1L;

    @SerializedName("ID")
    private long id;

    @Expose
    @SerializedName("THEME_ID")
    private String themeId;

    @Expose
    @SerializedName("CHANNEL")
    private int channel;

    @Expose
    @SerializedName("SCHOOL_ID")
    private int schoolId;

    @Expose
    @SerializedName("TITLE")
    private String title;

    @Expose
    @SerializedName("CONTENT")
    private String content;

    /**
     * Defaults to 1. Gson keeps this value when the JSON has no THEME_TYPE key, because the class
     * has a no-argument constructor.
     */
    @Expose
    @SerializedName("THEME_TYPE")
    private int themeType = 1;

    @Expose
    @SerializedName("ADDRESS")
    private String address;

    @SerializedName("ANONYMOUS")
    private boolean anonymous;

    @SerializedName("NICKNAME")
    private String nickname;

    @SerializedName("COLOR")
    private String color;

    @SerializedName("SHOW_SCHOOL")
    private boolean showSchool;

    /**
     * 是否已赞
     */
    @Expose
    @SerializedName("ALREADY_LAUD")
    private boolean alreadyLaud;

    /**
     * The counters are plain ints, so a missing key leaves them at 0.
     */
    @Expose
    @SerializedName("LAUD_COUNT")
    private int laudCount;

    @Expose
    @SerializedName("FORWARD_COUNT")
    private int forwardCount;

    @Expose
    @SerializedName("CRITIQUE_COUNT")
    private int critiqueCount;

    @Expose
    @SerializedName("UPDATE_TIME")
    private String updateTime;

    /**
     * Null when the JSON has no USER key; getUser does not substitute a default.
     */
    @Expose
    @SerializedName("USER")
    private ForumUser user;

    /**
     * The list getters return the stored reference, possibly null, not a copy.
     */
    @Expose
    @SerializedName("MEDIA_LIST")
    private List<ThemeMedia> mediaList;

    @Expose
    @SerializedName("CRITIQUE_LIST")
    private List<ThemeCritique> critiqueList;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getSchoolId() {
        return schoolId;
    }

    public void setSchoolId(int schoolId) {
        this.schoolId = schoolId;
    }

    public String getThemeId() {
        // Null comes back as an empty string, like the other String getters.
        return themeId != null ? themeId : "";
    }

    public void setThemeId(String themeId) {
        this.themeId = themeId;
    }

    public int getChannel() {
        return channel;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public void setLaudCount(int laudCount) {
        this.laudCount = laudCount;
    }

    public void setForwardCount(int forwardCount) {
        this.forwardCount = forwardCount;
    }

    public void setCritiqueCount(int critiqueCount) {
        this.critiqueCount = critiqueCount;
    }

    public String getTitle() {
        return title != null ? title : "";
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content != null ? content : "";
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getAddress() {
        return address != null ? address : "";
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public boolean isAnonymous() {
        return anonymous;
    }

    public void setAnonymous(boolean anonymous) {
        this.anonymous = anonymous;
    }

    public int getThemeType() {
        return themeType;
    }

    public void setThemeType(int themeType) {
        this.themeType = themeType;
    }

    public String getNickname() {
        return nickname != null ? nickname : "";
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getColor() {
        return color != null ? color : "";
    }

    public void setColor(String color) {
        this.color = color;
    }

    public boolean isShowSchool() {
        return showSchool;
    }

    public void setShowSchool(boolean showSchool) {
        this.showSchool = showSchool;
    }

    public boolean isAlreadyLaud() {
        return alreadyLaud;
    }

    public void setAlreadyLaud(boolean alreadyLaud) {
        this.alreadyLaud = alreadyLaud;
    }

    public int getLaudCount() {
        return laudCount;
    }

    public int getForwardCount() {
        return forwardCount;
    }

    public int getCritiqueCount() {
        return critiqueCount;
    }

    public String getUpdateTime() {
        return updateTime != null ? updateTime : "";
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public ForumUser getUser() {
        return user;
    }

    public void setUser(ForumUser user) {
        this.user = user;
    }

    public List<ThemeMedia> getMediaList() {
        return mediaList;
    }

    public void setMediaList(List<ThemeMedia> mediaList) {
        this.mediaList = mediaList;
    }

    public List<ThemeCritique> getCritiqueList() {
        return critiqueList;
    }

    public void setCritiqueList(List<ThemeCritique> critiqueList) {
        this.critiqueList = critiqueList;
    }

    /**
     * Only the raw themeId field takes part, so content, counts and user are ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ForumTheme)) {
            return false;
        }
        ForumTheme other = (ForumTheme) o;
        return themeId.equals(other.themeId);
    }

    @Override
    public int hashCode() {
        // Matches equals: both derive from themeId alone.
        return themeId.hashCode();
    }
}
