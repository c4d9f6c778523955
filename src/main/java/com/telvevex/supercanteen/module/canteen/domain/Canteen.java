/*
 * Serializable canteen record whose fields Gson maps from the upper-case keys in @SerializedName.
 * Two canteens are equal when both the id and the name match, and this equality drives duplicate
 * checks in list adapters.
 */
package com.telvevex.supercanteen.module.canteen.domain;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.telvevex.supercanteen.module.school.domain.SchoolInfo;

import java.io.Serializable;

public class Canteen implements Serializable {

	private static final long serialVersionUID = 3317316753371327715L;
	
	//食堂ID
	@Expose
	@SerializedName("CANTEEN_ID")
	private int mCanteenId;

	//食堂等级
	@Expose
	@SerializedName("LEVEL")
	private int mLevel;

	//食堂名称
	@Expose
	@SerializedName("CANTEEN_NAME")
	private String mCanteenName;

	//更新时间
	@Expose
	@SerializedName("UPDATE_TIME")
	private String mUpdateTime;
	
	//所属学校
	@Expose
	@SerializedName("SCHOOL")
	private SchoolInfo school;
	
	public Canteen() {
		
	}
	
	public Canteen(int canteenId, String canteenName) {
		mCanteenId = canteenId;
		mCanteenName = canteenName;
	}

	public int getCanteenId() {
		return mCanteenId;
	}

	public void setCanteenId(int canteenId) {
		this.mCanteenId = canteenId;
	}

	public int getLevel() {
		return mLevel;
	}

	public void setLevel(int level) {
		this.mLevel = level;
	}

	public String getCanteenName() {
		return mCanteenName;
	}

	public void setCanteenName(String canteenName) {
		this.mCanteenName = canteenName;
	}

	public String getUpdateTime() {
		return mUpdateTime;
	}

	public void setUpdateTime(String updateTime) {
		this.mUpdateTime = updateTime;
	}

	public SchoolInfo getSchool() {
		return school;
	}

	public void setSchool(SchoolInfo school) {
		this.school = school;
	}

	@Override
	public boolean equals(Object o) {
		boolean b = false;
		if (o instanceof Canteen) {
			Canteen other = (Canteen) o;
			// The name is dereferenced without a null check, so a canteen with a null name throws
			// here. The same applies in hashCode.
			b = mCanteenId == other.mCanteenId && mCanteenName.equals(other.mCanteenName);
		}
		return b;
	}

	@Override
	public int hashCode() {
		// Combines id and name in the same way equals compares them. For example, id 5 gives 37*5
		// + nameHash = 185 + nameHash.
		int result = mCanteenId;
		result = 37 * result + mCanteenName.hashCode();
		return result;
	}
}
