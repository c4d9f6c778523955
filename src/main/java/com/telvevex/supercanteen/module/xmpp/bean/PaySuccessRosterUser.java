/*
 * A Gson-mapped user record whose JSON keys come from the SerializedName annotations, including a
 * friend flag and a list of named dishes. Identity is the user id alone: equals and hashCode use
 * only mUserId, so it must be set before either is called. Two records with the same id but
 * different names compare equal. getJabberId joins the username with the chat_xmpp_server_domain
 * metadata value.
 */
package com.telvevex.supercanteen.module.xmpp.bean;

import com.google.gson.annotations.SerializedName;
import com.telvevex.supercanteen.application.AppMetadata;

import java.util.List;

public class PaySuccessRosterUser{
    
    @SerializedName("USER_ID")
    private String mUserId;
    
    @SerializedName("USERNAME")
    private String mUsername;
    
    @SerializedName("NICK_NAME")
    private String mNickname;

    @SerializedName("THUMBNAIL")
    private String mThumbnail;
    
    @SerializedName("GENDER")
    private int mGender;
    
	@SerializedName("UPDATE_TIME")
	private String mUpdateTime;
	
    /**
     * Read from the IS_FRIEND key. setInRosters can change it afterwards, and equality ignores it.
     */
    @SerializedName("IS_FRIEND")
    private boolean mInRosters;
    
    @SerializedName("DISHES")
    private List<Dish> dishes;
    
    public PaySuccessRosterUser() {
    	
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

    public String getJabberId() {
        // Needs a non-null username. For example, username bob gives bob@ followed by the
        // configured server domain.
        return mUsername.concat("@").concat(AppMetadata.getApplicationMetaData("chat_xmpp_server_domain"));
    }
    
    public boolean isInRosters() {
    	return mInRosters;
    }
    
    public void setInRosters(boolean inrosters) {
    	this.mInRosters = inrosters;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = o instanceof PaySuccessRosterUser;
        if (result) {
            PaySuccessRosterUser pu = (PaySuccessRosterUser) o;
            // Throws NullPointerException if this record's id is null. A null id on the other
            // record just gives false.
            result = mUserId.equals(pu.getUserId());
        }
        return result;
    }

    @Override
    public int hashCode() {
        return mUserId.hashCode();
    }

    public void setUserId(String mUserId) {
        this.mUserId = mUserId;
    }

    public void setUsername(String mUsername) {
        this.mUsername = mUsername;
    }

    public void setNickname(String mNickname) {
        this.mNickname = mNickname;
    }

	public String getThumbnail() {
		return mThumbnail;
	}

	public void setThumbnail(String mThumbnail) {
		this.mThumbnail = mThumbnail;
	}

	public void setGender(int mGender) {
		this.mGender = mGender;
	}

	public List<Dish> getDishes() {
		return dishes;
	}

	public void setDishes(List<Dish> dishes) {
		this.dishes = dishes;
	}

	public String getUpdateTime() {
		return mUpdateTime;
	}

	public void setUpdateTime(String mUpdateTime) {
		this.mUpdateTime = mUpdateTime;
	}
	
	public int getGender() {
		return mGender;
	}

	/**
	 * A non-static inner class, so each Dish is tied to an enclosing record. It holds only the
	 * NAME value.
	 */
	public class Dish {

		@SerializedName("NAME")
		private String name;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

	}
}
