/*
 * Stand-in for the Baidu location SDK, which no registry serves: one location fix as reported by
 * LocationClient.
 */
package com.baidu.location;

public class BDLocation {

    /** A fix from the GPS receiver. */
    public static final int TypeGpsLocation = 61;
    /** A fix from the network location service. */
    public static final int TypeNetWorkLocation = 161;
    /** A fix from the offline location data. */
    public static final int TypeOffLineLocation = 66;
    /** A fix from the offline location data because the network request failed. */
    public static final int TypeOffLineLocationNetworkFail = 68;

    private int mLocType;
    private double mLatitude;
    private double mLongitude;
    private float mRadius;
    private String mTime;
    private String mAddrStr;
    private String mProvince;
    private String mCity;
    private String mDistrict;
    private String mStreet;
    private String mStreetNumber;

    public int getLocType() {
        return mLocType;
    }

    public void setLocType(int locType) {
        mLocType = locType;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public void setLatitude(double latitude) {
        mLatitude = latitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public void setLongitude(double longitude) {
        mLongitude = longitude;
    }

    public float getRadius() {
        return mRadius;
    }

    public void setRadius(float radius) {
        mRadius = radius;
    }

    public String getTime() {
        return mTime;
    }

    public void setTime(String time) {
        mTime = time;
    }

    public String getAddrStr() {
        return mAddrStr;
    }

    public void setAddrStr(String addrStr) {
        mAddrStr = addrStr;
    }

    public String getProvince() {
        return mProvince;
    }

    public void setProvince(String province) {
        mProvince = province;
    }

    public String getCity() {
        return mCity;
    }

    public void setCity(String city) {
        mCity = city;
    }

    public String getDistrict() {
        return mDistrict;
    }

    public void setDistrict(String district) {
        mDistrict = district;
    }

    public String getStreet() {
        return mStreet;
    }

    public void setStreet(String street) {
        mStreet = street;
    }

    public String getStreetNumber() {
        return mStreetNumber;
    }

    public void setStreetNumber(String streetNumber) {
        mStreetNumber = streetNumber;
    }
}
