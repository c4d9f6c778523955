/*
 * Holds one user account as it arrives from the server in JSON and as it is stored locally: Gson
 * fills the fields by the upper-case keys in @SerializedName, and plain getters and setters expose
 * them. A few getters smooth over missing data, returning an empty string or Gender.UNKNOWN in
 * place of null. getJabberId builds a chat address from the username and an app-wide configured
 * domain, and identity rests only on the user id, which equals and hashCode both read.
 */
package com.telvevex.supercanteen.module.user.domain;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.telvevex.supercanteen.application.AppMetadata;

import java.io.Serializable;
import java.util.List;

/**
 * 用户帐号信息.
 * 
 */
public class User implements Serializable {
	private long id;
	@Expose
	@SerializedName("USER_ID")
	private String mUserId;
	@SerializedName("USER_NAME")
	private String mUsername;//注意，该字段存储的只是用户的用户名部分，不包括@domain
	@SerializedName("PASSWORD")
	private String mPassword;
	@Expose
	@SerializedName(value = "REAL_NAME")
	private String mRealname;
	@Expose
	@SerializedName("NICK_NAME")
	private String mNickname;
	@Expose
	@SerializedName("MSISDN")
	private String mMsisdn;
	@Expose
	@SerializedName("SIGNATURE")
	private String mSignature;
	@SerializedName("REG_TIME")
	private String mRegTime;
	@SerializedName("AGE")
	private int mAge;
	@Expose
	@SerializedName("GENDER")
	private Gender mGender = Gender.UNKNOWN;
	@Expose
	@SerializedName("DETAIL")
	private UserDetail mUserDetail;
	@SerializedName("AVATAR_LIST")
	private List<Avatar> mAvatars;
	/**
	 * No setter exists, so outside this class the flag is only set by Gson from IN_ROSTER.
	 */
	@SerializedName("IN_ROSTER")
	private boolean mInRoster;
	private boolean mActive;

	/**
	 * @return the id
	 */
	public long getId() {
		return id;
	}

	/**
	 * @param id
	 *            the id to set
	 */
	public void setId(long id) {
		this.id = id;
	}

	/**
	 * @return the userId
	 */
	public String getUserId() {
		return mUserId;
	}

	/**
	 * @param userId
	 *            the userId to set
	 */
	public void setUserId(String userId) {
		mUserId = userId;
	}

	/**
	 * @return the username
	 */
	public String getUsername() {
		return mUsername;
	}

	/**
	 * @param username
	 *            the username to set
	 */
	public void setUsername(String username) {
		mUsername = username;
	}

	/**
	 * @return the realname
	 */
	public String getRealname() {
		return mRealname;
	}

	/**
	 * @param realname
	 *            the realname to set
	 */
	public void setRealname(String realname) {
		mRealname = realname;
	}

	/*
	 * @return mNickname
	 */
	public String getNickname() {
		// Returns an empty string for a missing nickname so callers can display or concatenate it
		// without a null check; getSignature does the same.
		return mNickname != null ? mNickname : "";
	}

	/*
	 * @param nickname
	 */
	public void setNickname(String nickname) {
		this.mNickname = nickname;
	}

	/*
	 * @return username@xmpp server domain
	 */
	public String getJabberId() {
		// Appends "@" and the value stored under the app metadata key chat_xmpp_server_domain to
		// the bare username, so for username u the result is u@ followed by that domain.
		return mUsername.concat("@").concat(AppMetadata.getApplicationMetaData("chat_xmpp_server_domain"));
	}

	/**
	 * @return the password
	 */
	public String getPassword() {
		return mPassword;
	}

	/**
	 * @param password
	 *            the password to set
	 */
	public void setPassword(String password) {
		this.mPassword = password;
	}

	/**
	 * @return the msisdn
	 */
	public String getMsisdn() {
		return mMsisdn;
	}

	/**
	 * @param msisdn
	 *            the msisdn to set
	 */
	public void setMsisdn(String msisdn) {
		this.mMsisdn = msisdn;
	}

	/**
	 * @return the signature
	 */
	public String getSignature() {
		return mSignature != null ? mSignature : "";
	}

	/**
	 * @param signature
	 *            the signature to set
	 */
	public void setSignature(String signature) {
		this.mSignature = signature;
	}

	/**
	 * @return the regTime
	 */
	public String getRegTime() {
		return mRegTime;
	}

	/**
	 * @param regTime
	 *            the regTime to set
	 */
	public void setRegTime(String regTime) {
		this.mRegTime = regTime;
	}

	/**
	 * @return the active
	 */
	public boolean isActive() {
		return mActive;
	}

	/**
	 * @param active
	 *            the active to set
	 */
	public void setActive(boolean active) {
		this.mActive = active;
	}

	/**
	 * @return the inRoster
	 */
	public boolean isInRoster() {
		return mInRoster;
	}

	/*
	 * @return the age
	 */
	public int getAge() {
		return mAge;
	}

	/*
	 * @param age the age to set
	 */
	public void setAge(int age) {
		mAge = age;
	}

	public Gender getGender() {
		// Gson can still leave this null from an explicit null in the JSON, and setGender accepts
		// null, so the read falls back to UNKNOWN.
		return mGender != null ? mGender : Gender.UNKNOWN;
	}

	public void setGender(Gender gender) {
		this.mGender = gender;
	}

	public UserDetail getUserDetail() {
		return mUserDetail;
	}

	public void setUserDetail(UserDetail userDetail) {
		this.mUserDetail = userDetail;
	}

	public List<Avatar> getAvatars() {
		return mAvatars;
	}

	public void setAvatars(List<Avatar> avatars) {
		mAvatars = avatars;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof User))
			return false;

		User anotherUser = (User) o;
		// Only mUserId is compared, so two objects with the same user id are equal even if their
		// names, details or avatars differ; hashCode hashes the same field, and the two must
		// change together to keep hash-based collections consistent.
		return mUserId.equals(anotherUser.mUserId);
	}

	@Override
	public int hashCode() {
		return mUserId.hashCode();
	}
}
