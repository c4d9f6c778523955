/*
 * Stand-in for the Baidu location SDK, which no registry serves. It acts as the location device:
 * the position comes from a setting, the Java system properties stub.location.latitude and
 * stub.location.longitude (default 30.5165, 114.3510), read at each fix, with a fixed address
 * text. requestLocation() and requestOfflineLocation() report one fix at once, on the calling
 * thread, to every registered listener; with a scan span of 1000 ms or more, start() also reports
 * a fix and then one every span until stop().
 */
package com.baidu.location;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class LocationClient {

    public static final String PROPERTY_LATITUDE = "stub.location.latitude";
    public static final String PROPERTY_LONGITUDE = "stub.location.longitude";
    private static final double DEFAULT_LATITUDE = 30.5165;
    private static final double DEFAULT_LONGITUDE = 114.3510;

    private static final String PROVINCE = "湖北省";
    private static final String CITY = "武汉市";
    private static final String DISTRICT = "洪山区";
    private static final String STREET = "珞喻路";
    private static final String STREET_NUMBER = "129号";
    /** Accuracy reported with each fix, in metres. */
    private static final float RADIUS = 10f;

    private final Context mContext;
    private final List<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
    private LocationClientOption mOption = new LocationClientOption();
    private boolean mStarted;
    private Timer mTimer;

    public LocationClient(Context context) {
        mContext = context;
    }

    public void setLocOption(LocationClientOption option) {
        if (option != null) {
            mOption = option;
        }
    }

    public void registerLocationListener(BDLocationListener listener) {
        synchronized (mListeners) {
            if (listener != null && !mListeners.contains(listener)) {
                mListeners.add(listener);
            }
        }
    }

    public void unRegisterLocationListener(BDLocationListener listener) {
        synchronized (mListeners) {
            mListeners.remove(listener);
        }
    }

    public synchronized boolean isStarted() {
        return mStarted;
    }

    public synchronized void start() {
        if (mStarted) {
            return;
        }
        mStarted = true;
        final int span = mOption.getScanSpan();
        if (span >= 1000) {
            mTimer = new Timer("LocationClient-scan", true);
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    report(onlineType());
                }
            }, 0L, span);
        }
    }

    public synchronized void stop() {
        mStarted = false;
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * Returns 0 when a fix was reported, 1 when the client is not started.
     */
    public int requestLocation() {
        if (!isStarted()) {
            return 1;
        }
        report(onlineType());
        return 0;
    }

    /**
     * Returns 0 when a fix was reported, 1 when the client is not started.
     */
    public int requestOfflineLocation() {
        if (!isStarted()) {
            return 1;
        }
        report(BDLocation.TypeOffLineLocation);
        return 0;
    }

    private int onlineType() {
        return mOption.isOpenGps() ? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation;
    }

    private void report(int locType) {
        BDLocation location = new BDLocation();
        location.setLocType(locType);
        location.setLatitude(readCoordinate(PROPERTY_LATITUDE, DEFAULT_LATITUDE));
        location.setLongitude(readCoordinate(PROPERTY_LONGITUDE, DEFAULT_LONGITUDE));
        location.setRadius(RADIUS);
        location.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
        location.setProvince(PROVINCE);
        location.setCity(CITY);
        location.setDistrict(DISTRICT);
        location.setStreet(STREET);
        location.setStreetNumber(STREET_NUMBER);
        // The address parts are filled in on every fix whatever address type the option holds,
        // while Baidu's client includes them only when the address type is "all".
        location.setAddrStr(PROVINCE + CITY + DISTRICT + STREET + STREET_NUMBER);
        List<BDLocationListener> listeners;
        synchronized (mListeners) {
            listeners = new ArrayList<BDLocationListener>(mListeners);
        }
        for (BDLocationListener listener : listeners) {
            listener.onReceiveLocation(location);
        }
    }

    private static double readCoordinate(String property, double defaultValue) {
        String value = System.getProperty(property);
        if (value == null || value.trim().length() == 0) {
            return defaultValue;
        }
        try {
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
