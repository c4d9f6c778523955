/*
 * Runs location requests one at a time as transactions over one GPSLocationManager in single-shot
 * mode. asyncRequestLocation queues work on CommonThreadPool. Each task takes mAccessLock,
 * registers its callback under a fresh UUID, starts the manager and blocks on mRequireLocationLock
 * until the manager's callback releases it, then stops the manager. initContext must be called
 * before the first getService, since the constructor hands mAppContext to the manager.
 */
package com.telvevex.supercanteen.common.gis.service;

import android.content.Context;
import android.util.Log;

import com.telvevex.supercanteen.common.gis.domain.LocationInfo;
import com.telvevex.supercanteen.common.utils.CommonThreadPool;
import com.telvevex.supercanteen.common.utils.NetworkUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Semaphore;

public class GpsLocationService {
	/**
	 * Marks that no request is active; onResolvedLocation reports a timeout when it sees this
	 * value.
	 */
	private static final String TRANS_INVALID_ID = "--------";
	private static final String SERVICE_TAG = "GpsLocationService";
	private static Context mAppContext;
	private static GpsLocationService mService;
	private GPSLocationManager mLocationManager;
	private final Semaphore mRequireLocationLock;
	/**
	 * mTransactionId goes back to the invalid marker when a request ends, while
	 * mThreadTransactionId keeps the last id as the key for finding its callback.
	 */
	private volatile String mTransactionId;
	private volatile String mThreadTransactionId;
	private Semaphore mAccessLock;
	private Map<String, LocationCallback> mTransactionMap;
	/**
	 * Runs on the pool thread that holds mAccessLock; it chooses a network or offline request,
	 * then waits for a permit that only maybeRelease hands out.
	 */
	private final Runnable mResolveLocationRunnable = new Runnable() {
		public void run() {
			mLocationManager.start();
			if(NetworkUtil.isNetworkAvailable(mAppContext)) {
				mLocationManager.requestLatestLocation();
			} else {
				mLocationManager.requestOfflineLocation();
			}
			try{
				mRequireLocationLock.acquire();
			} catch (InterruptedException e){
				e.printStackTrace();
			}
			mTransactionId = TRANS_INVALID_ID;
			mLocationManager.stop();
		}
	};
	
	public static abstract interface LocationCallback {
		public abstract void onResolvedLocation(LocationInfo locationInfo);

		public abstract void onResolveFailed();
		
		public abstract void onTimeout();
	}

	private GpsLocationService(){
		mTransactionId = TRANS_INVALID_ID;
		mThreadTransactionId = TRANS_INVALID_ID;
		mAccessLock = new Semaphore(1);
		mRequireLocationLock = new Semaphore(0);
		mTransactionMap = new HashMap<String, LocationCallback>();
		mLocationManager = new GPSLocationManager(mAppContext);
		mLocationManager.setRunType(GPSLocationManager.RunType.SINGLEEXECUTE);
		mLocationManager.initLocationClient();
		mLocationManager.setLocationCallback(new SimpleLocationCallback());
	}
	
	private static final class ServiceHolder {
		private static final GpsLocationService serviceInstance = new GpsLocationService();
	}
	
	public static void initContext(Context context){
		mAppContext = context;
	}
	/**
	 * Creates the instance lazily under the class lock, so concurrent first calls still share one
	 * instance.
	 */
	public static synchronized GpsLocationService getService(){
		if(null == mService){
			mService = new GpsLocationService();
		}
		return mService;
	}
	
	/**
	 * The check and the release run under one lock so two callbacks cannot both add a permit; this
	 * keeps the semaphore at one permit at most.
	 */
	private void maybeRelease(){
		synchronized(mRequireLocationLock){
			if(mRequireLocationLock.availablePermits() <= 0) {
				mRequireLocationLock.release();
			}
		}
	}

	private final class SimpleLocationCallback implements GPSLocationManager.LocationCallback{
		public void onResolvedLocation(LocationInfo locationInfo, boolean online){
			Log.d(SERVICE_TAG, "location: longtitude=" + locationInfo.getLongitude() + ", latitude=" + locationInfo.getLatitude());
			// Removing the entry makes the first result win; any later delivery for the same id
			// finds nothing and returns without releasing.
			LocationCallback callback = mTransactionMap.remove(mThreadTransactionId);
			if(null == callback){
				return;
			}
			// A result that arrives after the request was marked finished is reported as onTimeout
			// instead of as a location.
			if(TRANS_INVALID_ID.equals(mTransactionId)){
				callback.onTimeout();
			} else {
				callback.onResolvedLocation(locationInfo);
			}
			maybeRelease();
		}
		
		public void onResolveFailed(){
			LocationCallback callback = mTransactionMap.remove(mThreadTransactionId);
			if(null == callback){
				return;
			}
			callback.onResolveFailed();
			maybeRelease();
		}
	}
	
	public final void asyncRequestLocation(final LocationCallback callback){
		Runnable r = new Runnable() {
			public void run() {
				try {
					mAccessLock.acquire();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// A fresh UUID for each request keys its callback in mTransactionMap until one
				// result removes it.
				mTransactionId = UUID.randomUUID().toString();
				mThreadTransactionId = mTransactionId;
				mTransactionMap.put(mThreadTransactionId, callback);
				// If starting or requesting throws, the callback still gets onResolveFailed unless
				// a result already took it, and finally frees mAccessLock for the next queued
				// request.
				try {
					mResolveLocationRunnable.run();
				} catch(Throwable t) {
					Log.e(SERVICE_TAG, "location request failed", t);
					LocationCallback failed = mTransactionMap.remove(mThreadTransactionId);
					if(null != failed){
						failed.onResolveFailed();
					}
				} finally {
					mTransactionId = TRANS_INVALID_ID;
					mAccessLock.release();
				}
			}
		};
		CommonThreadPool.submit(r);
	}
}
