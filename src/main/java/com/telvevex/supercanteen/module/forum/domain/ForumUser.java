/*
 * Serializable forum user profile whose Gson-mapped fields hold the user id, names, avatar
 * addresses and update time. It has plain getters and setters and no logic.
 */
package com.telvevex.supercanteen.module.forum.domain;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 论坛用户信息类（主题发布者、评论人）
 */
public class ForumUser implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * 唯一id
	 */
	private long id;
	/**
	 * 用户id
	 */
	@Expose
	@SerializedName("USER_ID")
	private String userId;
	/**
	 * 用户名
	 */
	@Expose
	@SerializedName("USERNAME")
	private String username;
	/**
	 * 昵称
	 */
	@Expose
	@SerializedName("NICKNAME")
	private String nickname;
	/**
	 * 头像缩略图
	 */
	@Expose
	@SerializedName("AVATAR_THUMBNAIL")
	private String avatarThumbnail;
	/**
	 * 头像
	 */
	@Expose
	@SerializedName("AVATAR")
	private String avatar;
	/**
	 * 更新时间
	 */
	@Expose
	@SerializedName("UPDATE_TIME")
	private String updateTime;
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getNickname() {
		return nickname;
	}
	public void setNickname(String nickname) {
		this.nickname = nickname;
	}
	public String getAvatarThumbnail() {
		return avatarThumbnail;
	}
	public void setAvatarThumbnail(String avatarThumbnail) {
		this.avatarThumbnail = avatarThumbnail;
	}
	public String getAvatar() {
		return avatar;
	}
	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}
	/**
	 * The update time stays the raw string and is not parsed here.
	 */
	public String getUpdateTime() {
		return updateTime;
	}
	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}
}
