/*
 * Holds one comment on a forum theme as a Gson-mapped bean, with each annotated field bound to an
 * upper-case JSON key. Only fields also marked @Expose take part when Gson is set to require
 * @Expose, so NICKNAME, COLOR and ANONYMOUS are left out in that mode. A comment holds a list of
 * comments of its own type, so replies nest into a tree. String getters turn a null field into an
 * empty string, while the two user objects and the reply list are returned as stored and may be
 * null.
 */
package com.telvevex.supercanteen.module.forum.domain;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * 主题评论信息类
 */
public class ThemeCritique implements Serializable {
	
	private static final long serialVersionUID = 1L;
	/**
	 * 唯一id
	 */
	private long id;
	/**
	 * 主题id
	 */
	@SerializedName("THEME_ID")
	@Expose
	private String themeId;
	/**
	 * 会话id
	 */
	@SerializedName("SESSION_ID")
	@Expose
	private String sessionId;
	/**
	 * 内容
	 */
	@SerializedName("CONTENT")
	@Expose
	private String content;
	/**
	 * 昵称
	 */
	@SerializedName("NICKNAME")
	private String nickname;
	/**
	 * 评论用户颜色设置
	 */
	@SerializedName("COLOR")
	private String color;
	/**
	 * 是否匿名
	 */
	@SerializedName("ANONYMOUS")
	private boolean anonymous;
	/**
	 * 评论时间
	 */
	@SerializedName("UPDATE_TIME")
	@Expose
	private String updateTime;
	/**
	 * 回复评论人的用户信息
	 */
	@Expose
	@SerializedName("FROM_USER")
	private ForumUser fromUser;
	/**
	 * 被评论人的用户信息
	 */
	@Expose
	@SerializedName("TO_USER")
	private ForumUser toUser;
	/**
	 * 谁评论我的评论
	 */
	@Expose
	@SerializedName("SESSION_CRITIQUES")
	private List<ThemeCritique> sessionCritiques;
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public String getThemeId() {
		// A null theme id reads as an empty string, so callers can compare or concatenate without
		// a null check; the other String getters behave the same way.
		return themeId != null ? themeId : "";
	}
	public void setThemeId(String themeId) {
		this.themeId = themeId;
	}
	public String getSessionId() {
		return sessionId != null ? sessionId : "";
	}
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
	public String getContent() {
		return content != null ? content : "";
	}
	public void setContent(String content) {
		this.content = content;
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
	public boolean isAnonymous() {
		return anonymous;
	}
	public void setAnonymous(boolean anonymous) {
		this.anonymous = anonymous;
	}
	public String getUpdateTime() {
		return updateTime != null ? updateTime : "";
	}
	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}
	public ForumUser getFromUser() {
		return fromUser;
	}
	public void setFromUser(ForumUser fromUser) {
		this.fromUser = fromUser;
	}
	public ForumUser getToUser() {
		return toUser;
	}
	public void setToUser(ForumUser toUser) {
		this.toUser = toUser;
	}
	/**
	 * Returns the stored list itself, which stays null when no replies were set or present in the
	 * JSON.
	 */
	public List<ThemeCritique> getSessionCritiques() {
		return sessionCritiques;
	}
	public void setSessionCritiques(List<ThemeCritique> sessionCritiques) {
		this.sessionCritiques = sessionCritiques;
	}
	
}
