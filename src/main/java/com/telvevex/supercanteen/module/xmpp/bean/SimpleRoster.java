/*
 * Holds one contact of a user for offline use, filled by Gson through the upper-case JSON keys or
 * by the setters. Setters store values as given, while most getters replace null with "" or
 * Gender.UNKNOWN. getJabberId joins the user name with a domain read from app metadata,
 * getLetterCategory turns the pinyin into an index letter, and equals and hashCode identify a
 * contact by its referenced user ID and user name together.
 */
package com.telvevex.supercanteen.module.xmpp.bean;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.telvevex.supercanteen.application.AppMetadata;
import com.telvevex.supercanteen.module.user.domain.Gender;

/**
 * 实体类：离线版本的联系人
 */
public class SimpleRoster {
	
	/** row id */
	private long id;
	
	/** 用户ID */
	@SerializedName("USER_ID")
	private String mUserId;
	
	/** 用户名称 */
	@SerializedName("USER_NAME")
	private String mUsername;
	
	/** 联系人/好友的用户ID */
	@SerializedName("REF_USER_ID")
	private String mRefUserId;
	
	/** 用户昵称 */
	@SerializedName("NICK_NAME")
	private String mNickname;
	
	/** 用户头像缩略图Uri */
	@SerializedName("AVATAR_THUMBNAIL")
	private String mAvatarThumbnail;
	
	/** 用户性别 */
	@SerializedName("GENDER")
	private Gender mGender;
	
	/** 签名 */
	@SerializedName("SIGNATURE")
	private String mSignature;
	
	/** 拼音 */
	@SerializedName("PINYIN")
	private String mPingyin;
	
	/** 是否在黑名单中 */
	@SerializedName("IN_BLACKLIST")
	private boolean mInBlackList;
	
	/** 最后修改时间 */
	@SerializedName("UPDATE_TIME")
	private String mUpdateTime;
	
	public void setId(long id) {
		this.id = id;
	}
	
	public long getId() {
		return this.id;
	}

	/**
	 * Unlike most getters here, returns the raw value, which can be null.
	 */
	public String getRefUserId() {
		return mRefUserId;
	}

	public void setRefUserId(String refUserId) {
		mRefUserId = refUserId;
	}

	public String getUserId() {
		return mUserId != null ? mUserId : "";
	}

	public void setUserId(String userId) {
		mUserId = userId;
	}
	
	public String getUsername() {
		return mUsername != null ? mUsername : "";
	}

	public void setUsername(String username) {
		mUsername = username;
	}

	/**
	 * 获取 XMPP JabberId
	 */
	public String getJabberId() {
		// Reads the field directly rather than through getUsername, so the user name must be set
		// first; for user name "alice" the result is "alice@" followed by the configured domain.
		return mUsername.concat("@").concat(AppMetadata.getApplicationMetaData("chat_xmpp_server_domain"));
	}
	
	public String getNickname() {
		return mNickname != null ? mNickname : "";
	}

	public void setNickname(String nickname) {
		mNickname = nickname;
	}

	public String getSignature() {
		return mSignature != null ? mSignature : "";
	}

	public void setSignature(String signature) {
		mSignature = signature;
	}

	public String getAvatarThumbnail() {
		return mAvatarThumbnail != null ? mAvatarThumbnail : "";
	}

	public void setAvatarThumbnail(String avatarThumbnail) {
		mAvatarThumbnail = avatarThumbnail;
	}

	public Gender getGender() {
		return mGender != null ? mGender : Gender.UNKNOWN;
	}

	public void setGender(Gender gender) {
		mGender = gender;
	}

	/**
	 * 获取首字母
	 */
	public String getLetterCategory() {
		// Takes the upper-cased first character of the pinyin, so "zhangsan" gives "Z"; null or
		// empty pinyin gives "#".
		return !TextUtils.isEmpty(mPingyin) ? mPingyin.substring(0, 1).toUpperCase() : "#";
	}

	public String getPingyin() {
		return mPingyin != null ? mPingyin : "";
	}

	public void setPingyin(String pingyin) {
		mPingyin = pingyin;
	}
	
	public boolean isInBlackList() {
		return mInBlackList;
	}

	public void setInBlackList(boolean inBlackList) {
		mInBlackList = inBlackList;
	}
	
	public String getUpdateTime() {
		return mUpdateTime != null ? mUpdateTime : "";
	}

	public void setUpdateTime(String updateTime) {
		mUpdateTime = updateTime;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof SimpleRoster) {
			final SimpleRoster otherRoster = (SimpleRoster) o;
			// Both fields of this object must be non-null; a null field on the other object just
			// yields false. Any subclass instance also passes the instanceof check.
			return this.mRefUserId.equals(otherRoster.mRefUserId)
					&& this.mUsername.equals(otherRoster.mUsername);
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Uses the same two fields as equals, so equal contacts share a hash; both fields must be
		// non-null.
		int result = mRefUserId.hashCode();
		result = 37 * result + mUsername.hashCode();
		return result;
	}

}
