/*
 * Request that sends a user id and an avatar URI string to the add-avatar path and reads back one
 * Avatar object.
 */
package com.telvevex.supercanteen.module.user.domain;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.telvevex.supercanteen.common.http.AbstractJsonHttpRequest;

import java.lang.reflect.Type;

public class UploadAvatarRequest extends AbstractJsonHttpRequest<Avatar> {

	@Expose @SerializedName(value = "USER_ID")
	private String mUserId;
	/**
	 * Sent as a plain string under AVATAR_URI; this class sends no image bytes.
	 */
	@Expose @SerializedName(value = "AVATAR_URI")
	private String mAvatarUri;

	public void setAvatarUri(String avatarUri) {
		mAvatarUri = avatarUri;
	}
	
	public void setUserId(String userId) {
		mUserId = userId;
	}
	
	@Override
	protected String getRequestUri() {
		return "/student/addAvatar.action";
	}

	@Override
	protected Type singleResultType() {
		return Avatar.class;
	}

	
}
