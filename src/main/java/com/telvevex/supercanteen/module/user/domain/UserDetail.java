/*
 * Holds a user's extended profile (contacts, school, college, specialty, education, emotion
 * status, tags, balance) as Gson maps it from upper-case JSON keys, with plain accessors over the
 * fields. The one computed value is the age: getAge derives it once from the yyyy-MM-dd birthday
 * string and caches it in mAge. The computation shares two static calendars among all instances,
 * so every use of them goes through one static lock.
 */
package com.telvevex.supercanteen.module.user.domain;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.telvevex.supercanteen.common.utils.DateFormatUtil;
import com.telvevex.supercanteen.module.school.domain.College;
import com.telvevex.supercanteen.module.school.domain.SchoolInfo;
import com.telvevex.supercanteen.module.school.domain.Specialty;

import java.io.Serializable;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class UserDetail implements Serializable {
	private static final long serialVersionUID = 1367069961633450060L;
	private long id;
	@Expose
	@SerializedName("USER_ID")
	private String mUserId;
	@Expose
	@SerializedName("BIRTHDAY")
	private String mBirthday;
	@Expose
	@SerializedName("FACEBOOK")
	private String mFacebook;
	@SerializedName("BALANCE")
	private double mBalance;
	@Expose
	@SerializedName("QQ")
	private String mQq;
	@Expose
	@SerializedName("WEIBO")
	private String mWeibo;
	@Expose
	@SerializedName("SCHOOL")
	private SchoolInfo mSchool;
	@Expose
	@SerializedName("COLLEGE")
	private College mCollege;
	@Expose
	@SerializedName("SPECIALTY")
	private Specialty mSpecialty;
	@Expose
	@SerializedName("ON_SCHOOL_YEAR")
	private String mOnSchoolYear;
	@SerializedName("CLASS_NAME")
	private String mClassName;
	@Expose
	@SerializedName("EMAIL")
	private String mEmail;
	@Expose
	@SerializedName("EMOTION_STATUS")
	private EmotionStatus mEmotionStatus = EmotionStatus.UNKNOWN;
	@Expose
	@SerializedName("EDUCATION")
	private Education mEducation;
	@SerializedName("TAGS")
	private List<String> mTags;
	/**
	 * Cached age where 0 means not yet computed, so getAge recomputes on each call while it stays
	 * 0, including when the age genuinely works out to 0.
	 */
	private int mAge;
	/**
	 * Shared by every UserDetail rather than allocated per call; GregorianCalendar is mutable and
	 * not thread-safe, so these two are touched only inside sCalenderLock.
	 */
	private static GregorianCalendar sNowCalendar = new GregorianCalendar();
	private static GregorianCalendar sBirthdayCalendar = new GregorianCalendar();
	private static final Object sCalenderLock = new Object();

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

	public void setUserId(String userId) {
		mUserId = userId;
	}

	public double getBalance() {
		return mBalance;
	}

	public void setBalance(double balance) {
		this.mBalance = balance;
	}

	/*
	 * @return mClassName
	 */
	public String getClassName() {
		// Returns an empty string in place of a missing class name so callers need no null check.
		return mClassName != null ? mClassName : "";
	}

	/*
	 * @param className
	 */
	public void setClassName(String className) {
		this.mClassName = className;
	}

	public Education getEducation() {
		return mEducation;
	}

	public void setEducation(Education education) {
		this.mEducation = education;
	}

	public List<String> getTags() {
		return mTags;
	}

	public void setTags(List<String> tags) {
		this.mTags = tags;
	}

	public EmotionStatus getEmotionStatus() {
		return mEmotionStatus;
	}

	public void setEmotionStatus(EmotionStatus emotionStatus) {
		this.mEmotionStatus = emotionStatus;
	}

	/*
	 * @return the qq
	 */
	public String getQq() {
		return mQq;
	}

	/*
	 * @param qq the qq to set
	 */
	public void setQq(String qq) {
		mQq = qq;
	}

	/*
	 * @return the weiBo
	 */
	public String getWeibo() {
		return mWeibo;
	}

	/*
	 * @param weiBo the weiBo to set
	 */
	public void setWeibo(String weibo) {
		mWeibo = weibo;
	}

	/*
	 * @return the faceBook
	 */
	public String getFacebook() {
		return mFacebook;
	}

	/*
	 * @param faceBook the faceBook to set
	 */
	public void setFacebook(String faceBook) {
		mFacebook = faceBook;
	}

	/**
	 * @return the email
	 */
	public String getEmail() {
		return mEmail;
	}

	/**
	 * @param email
	 *            the email to set
	 */
	public void setEmail(String email) {
		this.mEmail = email;
	}

	/**
	 * @return the school
	 */
	public SchoolInfo getSchool() {
		return mSchool;
	}

	/**
	 * @param school
	 *            the school to set
	 */
	public void setSchool(SchoolInfo school) {
		this.mSchool = school;
	}

	/**
	 * @return the college
	 */
	public College getCollege() {
		return mCollege;
	}

	/**
	 * @param college
	 *            the college to set
	 */
	public void setCollege(College college) {
		mCollege = college;
	}

	/**
	 * @return the specialty
	 */
	public Specialty getSpecialty() {
		return mSpecialty;
	}

	/**
	 * @param specialty
	 *            the specialty to set
	 */
	public void setSpecialty(Specialty specialty) {
		mSpecialty = specialty;
	}

	/**
	 * @return the birthday
	 */
	public String getBirthday() {
		return mBirthday;
	}

	/**
	 * @param birthday
	 *            the birthday to set
	 */
	public void setBirthday(String birthday) {
		mBirthday = birthday;
	}

	/**
	 * @return the onSchoolYear
	 */
	public String getOnSchoolYear() {
		return mOnSchoolYear;
	}

	/**
	 * @param onSchoolYear
	 *            the onSchoolYear to set
	 */
	public void setOnSchoolYear(String onSchoolYear) {
		this.mOnSchoolYear = onSchoolYear;
	}

	/**
	 * TODO: Stop calculate while mBirthday is invalid.
	 * 
	 * @return the age
	 */
	public int getAge() {
		// Cheap unsynchronised check first; computeAge repeats it under the lock, so a caller that
		// waited on the lock skips the work once another thread has stored a nonzero age.
		if (mAge == 0 && !TextUtils.isEmpty(mBirthday)) {
			computeAge();
		}
		return mAge;
	}

	/**
	 * 计算用户年龄
	 */
	private void computeAge() {
		synchronized (sCalenderLock) {
			if (mAge == 0 && !TextUtils.isEmpty(mBirthday)) {
				// The shared calendar is reset on every call; without this it would keep the time
				// of the previous computation.
				sNowCalendar.setTimeInMillis(System.currentTimeMillis());
				// The birthday string must be in yyyy-MM-dd form, the pattern passed to parseDate.
				sBirthdayCalendar.setTime(DateFormatUtil.parseDate("yyyy-MM-dd", mBirthday));
				// Starts from the plain year difference, then subtracts one if this year's
				// birthday is still ahead: a birth year twenty years back in month 5 on day 12,
				// checked on day 10 of month 5, takes the equal-month branch, finds 10 < 12 and
				// stores 19.
				int age = sNowCalendar.get(Calendar.YEAR) - sBirthdayCalendar.get(Calendar.YEAR);
				// Adding 1 to both months turns Calendar's zero-based months into 1 to 12; the
				// comparison would give the same result without it.
				int month = sNowCalendar.get(Calendar.MONTH) + 1;
				int month2 = sBirthdayCalendar.get(Calendar.MONTH) + 1;
				if (month > month2) {//比当前月小，年龄为当前年份减去出生年份
					mAge = age;
				} else if (month < month2) {//比当前月大， 年龄为当前年份减去出生年份-1
					mAge = age - 1;
				} else {//月份相同，比较day
					int day = sNowCalendar.get(Calendar.DATE);
					int day2 = sBirthdayCalendar.get(Calendar.DATE);
					// On the birthday itself the days are equal, so the full year difference
					// counts.
					if (day >= day2) {
						mAge = age;
					} else {
						mAge = age - 1;
					}
				}
			}
		}
	}
}
