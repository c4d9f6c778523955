package com.telvevex.supercanteen.module.school.domain;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A specialty within a college, linked to it by the string COLLEGE_ID. It does not override equals
 * or hashCode, so instances compare by identity.
 */
public class Specialty implements Serializable
{
    private static final long serialVersionUID   = 8037954058282750891L;

    /**
     * Shared placeholder with an empty id and name. Its setters change the one shared instance.
     */
    public static final Specialty EMPTY_SPECIALTY = new Specialty("", "");

    /**
     * A boxed Long, so unlike College's id it can be null until it is set.
     */
    private Long                 id;

    // 服务端ID
    @Expose
    @SerializedName("SPECIALTY_ID")
    private String               mSpecialtyId;

    // 所属的学院ID
    @SerializedName("COLLEGE_ID")
    private String               mCollegeId;

    // 专业名称
    @SerializedName("SPECIALTY_NAME")
    private String               mSpecialtyName;

    // 更新时间
    @SerializedName("UPDATE_TIME")
    private String               mUpdateTime;

    public Specialty()
    {
        super();
    }

    public Specialty(String id, String specialtyName)
    {
        super();
        this.mSpecialtyId = id;
        this.mSpecialtyName = specialtyName;
    }

    public Long getId()
    {
        return id;
    }

    public void setId(Long id)
    {
        this.id = id;
    }

    /**
     * @return the specialtyId, or an empty string if none is set
     */
    public String getSpecialtyId()
    {
        return mSpecialtyId != null ? mSpecialtyId : "";
    }

    /**
     * @param specialtyId
     *            the specialtyId to set
     */
    public void setSpecialtyId(String specialtyId)
    {
        this.mSpecialtyId = specialtyId;
    }

    /**
     * @return the collegeId
     */
    public String getCollegeId()
    {
        // Like getSpecialtyId, this returns an empty string instead of null.
        return mCollegeId != null ? mCollegeId : "";
    }

    /**
     * @param collegeId
     *            the collegeId to set
     */
    public void setCollegeId(String collegeId)
    {
        this.mCollegeId = collegeId;
    }

    /**
     * @return the specialtyName
     */
    public String getSpecialtyName()
    {
        return mSpecialtyName;
    }

    /**
     * @param specialtyName
     *            the specialtyName to set
     */
    public void setSpecialtyName(String specialtyName)
    {
        this.mSpecialtyName = specialtyName;
    }

    /**
     * @return the mUpdateTime
     */
    public String getUpdateTime()
    {
        return mUpdateTime;
    }

    /**
     * @param updateTime
     *            the mUpdateTime to set
     */
    public void setUpdateTime(String updateTime)
    {
        this.mUpdateTime = updateTime;
    }
}
