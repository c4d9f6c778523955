/*
 * Keeps weak references to activities so the whole set can be finished at once without holding
 * them in memory. addToStack queues each reference on a shared ReferenceQueue, and a daemon
 * monitor thread started by the constructor blocks on that queue. When a reference is enqueued,
 * the thread drops it from the list. Every access to mActivityList, from callers or from the
 * monitor thread, locks on the list itself.
 */
package com.telvevex.supercanteen.application;

import android.app.Activity;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ActivityManagerStack {

    private List<Reference<Activity>> mActivityList = new ArrayList<Reference<Activity>>();
    
    private ReferenceQueue<Activity> mReferenceQueue = new ReferenceQueue<Activity>();
    
    /**
     * Runs for the life of the process: remove() blocks until a reference is enqueued, and only an
     * interrupt ends the loop.
     */
    private Thread mMonitorThread = new Thread(new Runnable() {
        
        @Override
        public void run() {
            
            try {
                while(true){
                    Reference<? extends Activity> reference = mReferenceQueue.remove();
                    if(reference == null){
                        continue;
                    }
                    // Same lock as addToStack and destroyAllActivities, so removal never overlaps
                    // their iteration.
                    synchronized (mActivityList) {
                        mActivityList.remove(reference);
                    }
                    Activity activity = reference.get();
                    if(activity != null){
                        activity.finish();
                    }
                    reference.clear();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        
    }, "ActivityManagerStack-monitor");

    /**
     * Package-private; SuperCanteenApplication.onCreate creates the single instance and starts the
     * monitor here.
     */
    ActivityManagerStack() {

        // Daemon, so this never-ending thread does not keep the process alive.
        mMonitorThread.setDaemon(true);
        mMonitorThread.start();
    }

    public void addToStack(Activity aty) {

        synchronized (mActivityList) {
            mActivityList.add(new WeakReference<Activity>(aty, mReferenceQueue));
        }
    }

    /**
     * Finishes each activity that is still reachable and clears its reference, leaving the list
     * entries in place.
     */
    public void destroyAllActivities() {

        synchronized (mActivityList) {
            Iterator<Reference<Activity>> iterator = mActivityList.iterator();
            
            Reference<Activity> reference = null;
            Activity activity = null;
            while (iterator.hasNext()) {
                reference = iterator.next();
                activity = reference != null ? reference.get() : null;
                if (activity != null) {
                    activity.finish();
                }
                if(reference != null){
                    reference.clear();
                }
            }
        }
    }
}
