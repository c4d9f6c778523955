/*
 * A Gson-mapped user search result, with GENDER mapped onto the Gender type and an IN_ROSTERS
 * flag. Only the avatar thumbnail and the roster flag have setters; the other fields are set only
 * by parsing. equals and hashCode depend on mUserId alone, which must be non-null. getJabberId
 * appends @ and the chat_xmpp_server_domain metadata value to the username.
 */
package com.telvevex.supercanteen.module.xmpp.bean;

import com.google.gson.annotations.SerializedName;
import com.telvevex.supercanteen.application.AppMetadata;
import com.telvevex.supercanteen.module.user.domain.Gender;

public class SearchUser {
	
    @SerializedName("USER_ID")
    private String mUserId;
    
    @SerializedName("USER_NAME")
    private String mUsername;
    
    @SerializedName("NICK_NAME")
    private String mNickname;

    @SerializedName("PINYIN")
    private String mPinyin;
    @SerializedName("SIGNATURE")
    private String mSignature;
    @SerializedName("AVATAR_THUMBNAIL")
    private String mAvatarThumbnail;
    @SerializedName("GENDER")
    private Gender mGender;
    /**
     * setInRosters can change this after parsing, and equality ignores it.
     */
    @SerializedName("IN_ROSTERS")
    private boolean mInRosters;
    @SerializedName("UPDATE_TIME")
    private String mUpdateTime;
    
    public SearchUser() {
    	
    }
    
    public String getUserId() {
        return mUserId;
    }

    public String getUsername() {
        return mUsername;
    }

    public String getNickname() {
        return mNickname;
    }
    
    public String getPinyin() {
        return mPinyin;
    }

    public String getSignature() {
        return mSignature;
    }

    public String getAvatarThumbnail() {
        return mAvatarThumbnail;
    }

    public void setAvatarThumbnail(String avatarThumbnail) {
        this.mAvatarThumbnail = avatarThumbnail;
    }

    public Gender getGender() {
        return mGender;
    }

    public String getJabberId() {
        // Needs a non-null username, or concat throws NullPointerException.
        return mUsername.concat("@").concat(AppMetadata.getApplicationMetaData("chat_xmpp_server_domain"));
    }
    
    public boolean isInRosters() {
    	return mInRosters;
    }
    
    public void setInRosters(boolean inrosters) {
    	this.mInRosters = inrosters;
    }

    public String getUpdateTime() {
		return mUpdateTime;
	}

	@Override
    public boolean equals(Object o) {
        boolean result = o instanceof SearchUser;
        if (result) {
            SearchUser pu = (SearchUser) o;
            result = mUserId.equals(pu.getUserId());
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Matches equals, which compares only the id, so search results with the same id collapse
        // in hash sets.
        return mUserId.hashCode();
    }
}
