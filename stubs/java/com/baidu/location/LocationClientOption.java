/*
 * Stand-in for the Baidu location SDK, which no registry serves: the options of a
 * LocationClient. The setters store their values; LocationClient reads the ones it uses.
 */
package com.baidu.location;

public class LocationClientOption {

    /** Priority: try the GPS receiver first. */
    public static final int GpsFirst = 1;

    private boolean mOpenGps;
    private String mCoorType;
    private int mPriority;
    private String mProdName;
    private String mServiceName;
    private boolean mPoiExtraInfo;
    private String mAddrType;
    private int mPoiNumber;
    private boolean mDisableCache;
    private int mScanSpan;

    public void setOpenGps(boolean openGps) {
        mOpenGps = openGps;
    }

    public boolean isOpenGps() {
        return mOpenGps;
    }

    /**
     * The coordinate type is stored only, so LocationClient reports the configured latitude and
     * longitude unchanged, while Baidu's client converts each fix to the requested system, such as
     * bd09ll or gcj02.
     */
    public void setCoorType(String coorType) {
        mCoorType = coorType;
    }

    public void setPriority(int priority) {
        mPriority = priority;
    }

    public void setProdName(String prodName) {
        mProdName = prodName;
    }

    public void setServiceName(String serviceName) {
        mServiceName = serviceName;
    }

    public void setPoiExtraInfo(boolean poiExtraInfo) {
        mPoiExtraInfo = poiExtraInfo;
    }

    public void setAddrType(String addrType) {
        mAddrType = addrType;
    }

    public void setPoiNumber(int poiNumber) {
        mPoiNumber = poiNumber;
    }

    public void disableCache(boolean disableCache) {
        mDisableCache = disableCache;
    }

    /** Interval between fixes in milliseconds; below 1000 the client locates only on request. */
    public void setScanSpan(int scanSpan) {
        mScanSpan = scanSpan;
    }

    public int getScanSpan() {
        return mScanSpan;
    }
}
