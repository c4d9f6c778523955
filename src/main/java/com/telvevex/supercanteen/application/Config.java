/*
 * Holds device and version values in static fields that are set once at start, and builds crash
 * log names from them. getCrashLogName reads whatever has been set so far, so a value not yet set
 * shows up in the name as "null" or 0.
 */
package com.telvevex.supercanteen.application;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Device and version info, filled by the Application at start.
 */
public class Config {

    private static int sLocalVersionCode;
    private static int sServerVersionCode;
    private static String sLocalVersionName;
    private static String sDeviceName;
    private static String sDeviceMac;

    public static void setLocalVersionCode(int versionCode) {
        sLocalVersionCode = versionCode;
    }

    public static void setServerVersionCode(int versionCode) {
        sServerVersionCode = versionCode;
    }

    public static void setLocalVersionName(String versionName) {
        sLocalVersionName = versionName;
    }

    public static void setDeviceName(String deviceName) {
        sDeviceName = deviceName;
    }

    public static void setDeviceMac(String deviceMac) {
        sDeviceMac = deviceMac;
    }

    /**
     * A new crash log file name on each call: version, device and time, ending in ".log" (the
     * upload service picks up only those).
     */
    public static String getCrashLogName() {
        // A fixed locale keeps the time stamp's digits ASCII whatever the device language is.
        String time = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date());
        // The nanoTime suffix lowers the chance that two names made in the same millisecond are
        // equal, but does not rule it out.
        return "crash_" + sLocalVersionName + "_" + sLocalVersionCode + "_" + sDeviceName + "_" + time
                + "_" + (System.nanoTime() % 1000) + ".log";
    }
}
