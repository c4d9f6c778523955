/*
 * Holds one college as decoded from server JSON, with the SerializedName keys filling the server
 * ID, school, name and update time, plus a separate local id. Equality and hashing rest only on
 * the server ID and the name, so copies that differ in school, update time or local id still
 * compare equal.
 */
package com.telvevex.supercanteen.module.school.domain;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class College implements Serializable
{
    private static final long       serialVersionUID          = 5652424472654832015L;

    /**
     * A single static instance shared by every caller; its setters are public, so changing it
     * changes it everywhere.
     */
    public static final College     EMPTY_COLLEGE             = new College("", "");

    /**
     * Local key kept apart from mCollegeId; neither equals nor hashCode reads it.
     */
    private long                    id;

    // 服务端ID
    @Expose
    @SerializedName("COLLEGE_ID")
    private String                  mCollegeId;

    @SerializedName("SCHOOL_ID")
    private long                    mSchoolId;

    // 名称
    @SerializedName("COLLEGE_NAME")
    private String                  mCollegeName;

    // 更新时间
    @SerializedName("UPDATE_TIME")
    private String                  mUpdateTime;

    public College()
    {
        super();
    }

    public College(String title)
    {
        super();
        mCollegeName = title;
    }

    public College(String id, String title)
    {
        super();
        this.mCollegeId = id;
        this.mCollegeName = title;
    }

    public void setId(long id)
    {
        this.id = id;
    }

    public long getId()
    {
        return this.id;
    }

    /**
     * @return the collegeId, or an empty string if none is set
     */
    public String getCollegeId()
    {
        // Maps a null ID to an empty string so callers need no null check; the field itself can
        // still be null, which equals and hashCode handle on their own.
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
     * @return the schoolId
     */
    public long getSchoolId()
    {
        return mSchoolId;
    }

    /**
     * @param schoolId
     *            the schoolId to set
     */
    public void setSchoolId(long schoolId)
    {
        this.mSchoolId = schoolId;
    }

    /**
     * @return the collegeName
     */
    public String getCollegeName()
    {
        return mCollegeName;
    }

    /**
     * @param collegeName
     *            the collegeName to set
     */
    public void setCollegeName(String collegeName)
    {
        this.mCollegeName = collegeName;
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

    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof College)
        {
            College diff = (College)obj;
            // Null-aware ID match: two null IDs count as equal, while a null against a non-null
            // does not.
            boolean sameId = mCollegeId == null ? diff.mCollegeId == null : mCollegeId.equals(diff.mCollegeId);
            // Both the ID and the name must match; school, update time and local id play no part.
            return sameId && mCollegeName.equals(diff.mCollegeName);
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        // Uses the same two fields as equals, with null taken as 0, so equal objects hash alike;
        // for example ID hash 5 and name hash 2 give 37*5+2 = 187.
        int result = mCollegeId != null ? mCollegeId.hashCode() : 0;
        result = 37 * result + (mCollegeName != null ? mCollegeName.hashCode() : 0);
        return result;
    }
}
