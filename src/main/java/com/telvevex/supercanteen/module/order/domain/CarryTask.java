/*
 * Holds one carry task as exchanged with the server, with Gson mapping each annotated field by its
 * upper-case key, nested User, Gender, Avatar and CarryTaskStatus values included. Serializable
 * lets the whole task be written by Java serialization, provided the nested field types are
 * serializable too. A task's identity comes from its task id, order id and publishing user, which
 * equals and hashCode both use.
 */
package com.telvevex.supercanteen.module.order.domain;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.telvevex.supercanteen.module.user.domain.Avatar;
import com.telvevex.supercanteen.module.user.domain.Gender;
import com.telvevex.supercanteen.module.user.domain.User;

import java.io.Serializable;

/**
 * 配送任务类
 * 
 */
public class CarryTask implements Serializable {

	/**
	 * Fixed serial version, so a serialized task stays readable after compatible class changes;
	 * changing the value makes earlier serialized forms fail to load.
	 */
	private static final long serialVersionUID = 3553449254326412975L;

	@Expose
	@SerializedName("TASK_ID")
	private String mTaskId;

	@Expose
	@SerializedName("CANTEEN_ID")
	private int mCanteenId;

	@Expose()
	@SerializedName("ORDER_ID")
	private String mOrderId;

	@Expose()
	@SerializedName("PUBLISH_USER")
	private User mPubUser;

	@Expose()
	@SerializedName("GRAB_USER")
	private User mGrabUser;

	@Expose
	@SerializedName("ADDRESS")
	private String mAddress;

	@Expose
	@SerializedName("CANTEEN_NAME")
	private String mCanteenName;

	@Expose()
	@SerializedName("MSISDN")
	private String mMsisdn;

	@Expose
	@SerializedName("WORDS")
	private String mWords;

	@Expose
	@SerializedName("STONE")
	private int mStones;

	/**
	 * Only a getter exists, so this value arrives solely through deserialization.
	 */
	@Expose
	@SerializedName("EXTRA_FEES")
	private int mExtraFees;

	@Expose
	@SerializedName("STATUS")
	private CarryTaskStatus mStatus;

	@Expose
	@SerializedName("UPDATE_TIME")
	private String mUpdateTime;

	@SerializedName("COLLAR_TIME")
	@Expose
	private String mCollarTime;

	@SerializedName("REQUIRE_GENDER")
	@Expose
	private Gender requireGender;

	@SerializedName("PUBLISH_USER_AVATAR")
	private Avatar mPublishUserAvatar;

	@SerializedName("GRAB_USER_AVATAR")
	private Avatar mGrabUserAvatar;

	public String getTaskId() {
		return mTaskId;
	}

	public void setTaskId(String taskId) {
		mTaskId = taskId;
	}

	public int getCanteenId() {
		return mCanteenId;
	}

	public void setCanteenId(int canteenId) {
		mCanteenId = canteenId;
	}

	public String getOrderId() {
		return mOrderId;
	}

	public void setOrderId(String orderId) {
		mOrderId = orderId;
	}

	public User getPubUser() {
		return mPubUser;
	}

	public void setPubUser(User pubUser) {
		this.mPubUser = pubUser;
	}

	public User getGrabUser() {
		return mGrabUser;
	}

	public void setGrabUser(User grabUser) {
		this.mGrabUser = grabUser;
	}

	public void setAddress(String address) {
		mAddress = address;
	}

	public String getAddress() {
		return mAddress;
	}

	public String getCanteenName() {
		return mCanteenName;
	}

	public void setCanteenName(String canteenName) {
		this.mCanteenName = canteenName;
	}

	public void setMsisdn(String msisdn) {
		this.mMsisdn = msisdn;
	}

	public String getMsisdn() {
		return mMsisdn;
	}

	public void setWords(String words) {
		this.mWords = words;
	}

	public String getWords() {
		return mWords;
	}

	public void setStones(int stones) {
		this.mStones = stones;
	}

	public int getStones() {
		return mStones;
	}

	public int getExtraFees() {
		return mExtraFees;
	}

	public Gender getRequireGender() {
		return requireGender;
	}

	public void setRequireGender(Gender requireGender) {
		this.requireGender = requireGender;
	}

	/**
	 * Returns an empty string instead of null when no collar time is set, so callers can display
	 * or concatenate it without a null check.
	 */
	public String getCollarTime() {
		return mCollarTime != null ? mCollarTime : "";
	}

	public void setCollarTime(String mCollarTime) {
		this.mCollarTime = mCollarTime;
	}

	public String getUpdateTime() {
		return mUpdateTime;
	}

	public void setUpdateTime(String mUpdateTime) {
		this.mUpdateTime = mUpdateTime;
	}

	public CarryTaskStatus getStatus() {
		return mStatus;
	}

	public void setStatus(CarryTaskStatus status) {
		mStatus = status;
	}

	public Avatar getPublishUserAvatar() {
		return mPublishUserAvatar;
	}

	public void setPublishUserAvatar(Avatar mPublishUserAvatar) {
		this.mPublishUserAvatar = mPublishUserAvatar;
	}

	public Avatar getGrabUserAvatar() {
		return mGrabUserAvatar;
	}

	public void setGrabUserAvatar(Avatar mGrabUserAvatar) {
		this.mGrabUserAvatar = mGrabUserAvatar;
	}

	/**
	 * Two tasks are equal when task id, order id and publishing user all match; null or any
	 * non-CarryTask is unequal. This object's three fields are dereferenced directly, so they must
	 * be non-null.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof CarryTask) {
			CarryTask otherTask = (CarryTask) o;
			return mTaskId.equals(otherTask.mTaskId) && mOrderId.equals(otherTask.mOrderId) && mPubUser.equals(otherTask.mPubUser);
		}

		return false;
	}

	/**
	 * Uses the same three fields as equals, so equal tasks hash alike. With hash codes a, b and c,
	 * the result is (37*a + b)*37 + c, and int overflow simply wraps.
	 */
	@Override
	public int hashCode() {
		int hashcode = mTaskId.hashCode();
		hashcode = 37 * hashcode + mOrderId.hashCode();
		hashcode = 37 * hashcode + mPubUser.hashCode();

		return hashcode;
	}

}
