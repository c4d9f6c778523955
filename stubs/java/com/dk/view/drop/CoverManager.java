/*
 * Stand-in for the DropCover library (com.dk.view.drop), which no registry serves. That library
 * lets a badge be dragged off and burst; here the manager only keeps its settings, and no badge
 * can be dragged.
 */
package com.dk.view.drop;

import android.app.Activity;

import java.lang.ref.WeakReference;

public class CoverManager {

    private static final CoverManager INSTANCE = new CoverManager();

    private WeakReference<Activity> mActivityRef;
    private int mMaxDragDistance;
    private int mExplosionTime;

    private CoverManager() {
    }

    public static CoverManager getInstance() {
        return INSTANCE;
    }

    /** Binds the manager to the activity whose window would hold the dragged badge. */
    public void init(Activity activity) {
        mActivityRef = new WeakReference<Activity>(activity);
    }

    public void setMaxDragDistance(int distance) {
        mMaxDragDistance = distance;
    }

    public void setExplosionTime(int time) {
        mExplosionTime = time;
    }
}
