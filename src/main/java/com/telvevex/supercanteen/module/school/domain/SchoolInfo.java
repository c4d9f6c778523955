package com.telvevex.supercanteen.module.school.domain;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.telvevex.supercanteen.common.Area;

import java.io.Serializable;

/**
 * A school with its location and contact details. mSchoolId is the server key, and 0 means no
 * school; the save service checks for this.
 */
public class SchoolInfo implements Serializable
{
    private static final long    serialVersionUID = -2976226150536810003L;

    /**
     * Shared placeholder with school ID 0. Because callers treat 0 as no school, it never counts
     * as a real selection. Its setters change the one shared instance.
     */
    public static final SchoolInfo EMPTY_SCHOOL  = new SchoolInfo(0, "暂无学校");

    /**
     * Kept separate from the server key mSchoolId.
     */
    private long                 id;

    // 学校ID
    @Expose
    @SerializedName("SCHOOL_ID")
    private long                 mSchoolId;

    // 经度
    @SerializedName("LONGTITUDE")
    private double               mLongtitude;

    // 纬度
    @SerializedName("LATITUDE")
    private double               mLatitude;

    // 学校名称
    @SerializedName("SCHOOL_NAME")
    private String               mSchoolName;

    // 负责人姓名
    @SerializedName("CHARGEMAN")
    private String               mChargeman;

    // 负责人电话
    @SerializedName("CHARGETEL")
    private String               mChargetel;

    // 学校所在位置
    @SerializedName("LOCATION")
    private String               mLocation;

    // 学校所在省
    @SerializedName("PROVINCE")
    private Area                 mProvince;

    // 学校所在市
    @SerializedName("CITY")
    private Area                 mCity;

    // 学校所在区
    @SerializedName("DISTRICT")
    private Area                 mDistrict;

    // 更新时间
    @SerializedName("UPDATETIME")
    private String               mUpdateTime;

    public SchoolInfo()
    {
        super();
    }

    /**
     * Private and used only to build EMPTY_SCHOOL.
     */
    private SchoolInfo(long id, String name)
    {
        this.mSchoolId = id;
        this.mSchoolName = name;
    }

    /**
     * @return the id
     */
    public long getId()
    {
        return id;
    }

    /**
     * @param id
     *            the id to set
     */
    public void setId(long id)
    {
        this.id = id;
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
     * @return the longtitude
     */
    public double getLongtitude()
    {
        return mLongtitude;
    }

    /**
     * @param longtitude
     *            the longtitude to set
     */
    public void setLongtitude(double longtitude)
    {
        this.mLongtitude = longtitude;
    }

    /**
     * @return the latitude
     */
    public double getLatitude()
    {
        return mLatitude;
    }

    /**
     * @param latitude
     *            the latitude to set
     */
    public void setLatitude(double latitude)
    {
        this.mLatitude = latitude;
    }

    /**
     * @return the schoolName
     */
    public String getSchoolName()
    {
        return mSchoolName;
    }

    /**
     * @param schoolName
     *            the schoolName to set
     */
    public void setSchoolName(String schoolName)
    {
        this.mSchoolName = schoolName;
    }

    /**
     * @return the chargeman
     */
    public String getChargeman()
    {
        return mChargeman;
    }

    /**
     * @param chargeman
     *            the chargeman to set
     */
    public void setChargeman(String chargeman)
    {
        this.mChargeman = chargeman;
    }

    /**
     * @return the chargetel
     */
    public String getChargetel()
    {
        return mChargetel;
    }

    /**
     * @param chargetel
     *            the chargetel to set
     */
    public void setChargetel(String chargetel)
    {
        this.mChargetel = chargetel;
    }

    /**
     * @return the location
     */
    public String getLocation()
    {
        return mLocation;
    }

    /**
     * @param location
     *            the location to set
     */
    public void setLocation(String location)
    {
        this.mLocation = location;
    }

    /**
     * @return the province
     */
    public Area getProvince()
    {
        return mProvince;
    }

    /**
     * @param province
     *            the province to set
     */
    public void setProvince(Area province)
    {
        this.mProvince = province;
    }

    /**
     * @return the city
     */
    public Area getCity()
    {
        return mCity;
    }

    /**
     * @param city
     *            the city to set
     */
    public void setCity(Area city)
    {
        this.mCity = city;
    }

    /**
     * @return the district
     */
    public Area getDistrict()
    {
        return mDistrict;
    }

    /**
     * @param district
     *            the district to set
     */
    public void setDistrict(Area district)
    {
        this.mDistrict = district;
    }

    /**
     * @return the updateTime
     */
    public String getUpdateTime()
    {
        return mUpdateTime;
    }

    /**
     * @param updateTime
     *            the updateTime to set
     */
    public void setUpdateTime(String updateTime)
    {
        this.mUpdateTime = updateTime;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof SchoolInfo)
        {
            SchoolInfo diff = (SchoolInfo)obj;
            // Two schools are equal when their school ID and name both match. The name is compared
            // with equals on this object's name, so that name must not be null.
            return mSchoolId == diff.mSchoolId && mSchoolName.equals(diff.mSchoolName);
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        // The cast keeps only the low 32 bits of the ID, so IDs that differ only above bit 31 hash
        // alike. For example, school ID 3 and a name hash of 10 give 37 * 3 + 10 = 121.
        int result = (int)mSchoolId;
        result = 37 * result + mSchoolName.hashCode();
        return result;
    }
}
