/*
 * Holds a user's card details for offline use through plain getters and setters. Only the nickname
 * and avatar getters handle null: the nickname falls back to "", and each avatar getter runs a
 * stored value through UriUtil.formatUri or returns "" when unset; the rest return fields as
 * stored, null included.
 */
package com.telvevex.supercanteen.module.xmpp.bean;

import com.telvevex.supercanteen.common.utils.UriUtil;
import com.telvevex.supercanteen.module.user.domain.Gender;

/**
 * 实体类：离线版本的VCard
 */
public class SimpleVCard {
	
	private String mJabberId;
	private String mUsername;
	/** 用户昵称 */
	private String mNickname;
	/** 签名 */
	private String mSignature;
	private String mAvatarUri;
	private String mAvatarThumbnailUri;
	private Gender mGender;
	
	public String getJabberId() {
		return mJabberId;
	}
	
	public void setJabberId(String jabberId) {
		this.mJabberId = jabberId;
	}
	
	public String getUsername() {
		return mUsername;
	}

	public void setUsername(String username) {
		this.mUsername = username;
	}

	public String getNickname() {
		return mNickname != null ? mNickname : "";
	}
	
	public void setNickname(String nickname) {
		this.mNickname = nickname;
	}
	
	public String getSignature() {
		return mSignature;
	}

	public void setSignature(String signature) {
		this.mSignature = signature;
	}

	public String getAvatarUri() {
		// The stored string stays unformatted; formatting is redone on each read.
		return mAvatarUri != null ? UriUtil.formatUri(mAvatarUri) : "";
	}
	
	public void setAvatarUri(String avatarUri) {
		this.mAvatarUri = avatarUri;
	}
	
	public String getAvatarThumbnailUri() {
		return mAvatarThumbnailUri != null ? UriUtil.formatUri(mAvatarThumbnailUri) : "";
	}
	
	public void setAvatarThumbnailUri(String thumbnail) {
		this.mAvatarThumbnailUri = thumbnail;
	}

	public Gender getGender() {
		// May return null, as no default is applied here.
		return mGender;
	}

	public void setGender(Gender gender) {
		this.mGender = gender;
	}
	
}
