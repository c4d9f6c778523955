/*
 * Serializable, Gson-mapped avatar record that links an avatar id to a user and holds original and
 * thumbnail addresses, a default flag and an update time. All members are plain getters and
 * setters.
 */
package com.telvevex.supercanteen.module.user.domain;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 用户头像信息，包括原图与缩略图地址，以及是否为默认头像.
 * 
 */
public class Avatar implements Serializable {

	private static final long serialVersionUID = 1L;

	@Expose
	@SerializedName("AVATAR_ID")
	private String mAvatarId;
	@Expose
	@SerializedName("USER_ID")
	private String mUserId;
	@Expose
	@SerializedName("AVATAR")
	private String mAvatar;
	@Expose
	@SerializedName("THUMBNAIL")
	private String mThumbnail;
	/**
	 * IS_DEFAULT maps to a primitive boolean, so a missing value reads as false.
	 */
	@Expose
	@SerializedName("IS_DEFAULT")
	private boolean mDefaultAvatar;
	@Expose
	@SerializedName("UPDATE_TIME")
	private String mUpdateTime;

	public String getAvatarId() {
		return mAvatarId;
	}

	public void setAvatarId(String avatarId) {
		mAvatarId = avatarId;
	}

	public String getUserId() {
		return mUserId;
	}

	public void setUserId(String userId) {
		mUserId = userId;
	}

	/**
	 * @return 头像原图地址
	 */
	public String getAvatar() {
		return mAvatar;
	}

	public void setAvatar(String avatar) {
		mAvatar = avatar;
	}

	/**
	 * @return 头像缩略图地址
	 */
	public String getThumbnail() {
		return mThumbnail;
	}

	public void setThumbnail(String thumbnail) {
		mThumbnail = thumbnail;
	}

	public boolean isDefaultAvatar() {
		return mDefaultAvatar;
	}

	public void setDefaultAvatar(boolean defaultAvatar) {
		mDefaultAvatar = defaultAvatar;
	}

	/**
	 * The update time stays a raw string; nothing here parses or compares it.
	 */
	public String getUpdateTime() {
		return mUpdateTime;
	}

	public void setUpdateTime(String updateTime) {
		mUpdateTime = updateTime;
	}
}
