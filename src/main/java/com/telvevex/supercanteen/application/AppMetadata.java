/*
 * Reads string values from the application's manifest meta-data. It uses a context that init must
 * store before any lookup, which SuperCanteenApplication.onCreate does.
 */
package com.telvevex.supercanteen.application;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class AppMetadata {

    private static Context sAppContext;
    
    public static void init(Context ctx){
        
        sAppContext = ctx;
    }
    
    public static String getApplicationMetaData(String metaName) {

        PackageManager pm = sAppContext.getPackageManager();
        ApplicationInfo ai = null;
        // Stays "" when the package lookup fails or there is no meta-data bundle; a bundle without
        // the key yields null instead.
        String value = "";
        try {
            ai = pm.getApplicationInfo(sAppContext.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            if (bundle != null) {
                value = bundle.getString(metaName);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return value;
    }
}
