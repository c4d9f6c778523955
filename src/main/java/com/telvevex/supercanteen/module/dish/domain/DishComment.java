/*
 * Holds one user's comment on a dish, mapped from JSON keys such as USER_ID, DISH_ID, COMMENT and
 * LEVEL, with a plain getter and setter for each field. It implements Serializable. Equality uses
 * the id, user id and dish id together, while the hash depends on the id alone.
 */
package com.telvevex.supercanteen.module.dish.domain;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class DishComment implements Serializable {
	@Expose
	@SerializedName("ID")
	private int mId;
	@Expose
	@SerializedName("USER_ID")
	private String mUserId;
	@Expose
	@SerializedName("AVATAR_THUMBNAIL")
	private String mAvatarThumbnail;
	@Expose
	@SerializedName("USER_NAME")
	private String mUsername;
	@Expose
	@SerializedName("NICK_NAME")
	private String mNickname;
	@Expose
	@SerializedName("DISH_ID")
	private String mDishId;
	@Expose
	@SerializedName("COMMENT")
	private String mComment;
	@Expose
	@SerializedName("LEVEL")
	private int mLevel;
	@Expose
	@SerializedName("UPDATE_TIME")
	private String mUpdateTime;
	
	public int getId() {
		return mId;
	}
	public void setId(int id) {
		mId = id;
	}
	public String getUserId() {
		return mUserId;
	}
	public void setUserId(String userId) {
		mUserId = userId;
	}
	public String getAvatarThumbnail() {
		return mAvatarThumbnail;
	}
	public void setAvatarThumbnail(String avatarThumbnail) {
		mAvatarThumbnail = avatarThumbnail;
	}
	public String getUsername() {
		return mUsername;
	}
	public void setUsername(String username) {
		mUsername = username;
	}
	public String getNickname() {
		return mNickname;
	}
	public void setNickname(String nickname) {
		mNickname = nickname;
	}
	public String getDishId() {
		return mDishId;
	}
	public void setDishId(String dishId) {
		mDishId = dishId;
	}
	public String getComment() {
		return mComment;
	}
	public void setComment(String comment) {
		mComment = comment;
	}
	public int getLevel() {
		return mLevel;
	}
	public void setLevel(int level) {
		mLevel = level;
	}
	public String getUpdateTime() {
		return mUpdateTime;
	}
	public void setUpdateTime(String updateTime) {
		mUpdateTime = updateTime;
	}
	
	@Override
	public boolean equals(Object o) {
		if (o instanceof DishComment) {
			DishComment comment = (DishComment) o;
			// This comment's user and dish ids must be non-null, since equals is called on them
			// directly. If the other comment's ids are null, String.equals returns false and the
			// comments compare unequal.
			return this.mId == comment.mId
					&& mUserId.equals(comment.mUserId)
					&& mDishId.equals(comment.mDishId);
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		// Equal comments share mId, so the final mId * 37 stays consistent with equals; for
		// example, id 3 hashes to 111. mUserId must still be non-null because it is hashed first.
		int result = mUserId.hashCode();
		result = 37 * result + mDishId.hashCode();
		// only the id contributes to the final hash
		result = mId * 37;
		return result;
	}
}
