/*
 * Android bound Service that answers location requests from clients over the ILocationService AIDL
 * interface. Clients register an ILocationServiceCallback under their package name, then call
 * requireLocation. An AsyncTask then runs locateSelfLocation, which asks GpsLocationService for
 * one fix and blocks until SelfLocateCallback reports. It then sends back a LocationResult of
 * SUCCESS or FAILURE.
 */
package com.telvevex.supercanteen.common.gis.service;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.RemoteException;

import com.telvevex.supercanteen.common.gis.domain.ILocationService;
import com.telvevex.supercanteen.common.gis.domain.ILocationServiceCallback;
import com.telvevex.supercanteen.common.gis.domain.LocationInfo;
import com.telvevex.supercanteen.common.gis.domain.LocationResult;
import com.telvevex.supercanteen.common.utils.ToastUtil;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

public class LocationService extends Service {
	private static LocationService mService;
	private GpsLocationService mLocationService;
	/**
	 * Holds one callback per package name; registering again under the same name replaces the
	 * previous callback.
	 */
	private final ConcurrentHashMap<String, ILocationServiceCallback> mCallbackMapping = new ConcurrentHashMap<String, ILocationServiceCallback>();
	private final ILocationService.Stub mLocationBinder = new ILocationService.Stub() {
		@Override
		public void registerCallback(String pkgname, ILocationServiceCallback cb) throws RemoteException {
			if(null != cb){
				mCallbackMapping.put(pkgname, cb);
			}
		}
		@Override
		public void unregisterCallback(String pkgname, ILocationServiceCallback cb) throws RemoteException {
			// Removal is by package name only; the passed callback just has to be non-null and is
			// not compared.
			if(null != cb){
				mCallbackMapping.remove(pkgname);
			}
		}
		@Override
		public void requireLocation(final String pkgname) throws RemoteException {
			resolveLocation(pkgname);
		}
	};
	
	public void onCreate(){
		super.onCreate();
		// GpsLocationService.initContext must already have been called, since this call may build
		// the singleton.
		mLocationService = GpsLocationService.getService();
		mService = this;
	}
	
	public void onDestroy(){
		super.onDestroy();
		mService = null;
	}

	public IBinder onBind(Intent intent) {
		return mLocationBinder;
	}

	private void resolveLocation(final String pkgname) {
		(new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// Looked up when the task runs; if nothing is registered for the package, the
				// location is still resolved but no result is sent.
				ILocationServiceCallback callback = mCallbackMapping.get(pkgname);
				try {
					locateSelfLocation(callback);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				return null;
			}
		}).execute();
	}
	
	/**
	 * Synchronized, so concurrent requests on this service run one after another, each waiting for
	 * its own result before the next one starts.
	 */
	protected synchronized void locateSelfLocation(ILocationServiceCallback callback)
			throws android.os.RemoteException {
		SelfLocateCallback selfLocationCallback = new SelfLocateCallback();
		mLocationService.asyncRequestLocation(selfLocationCallback);
		try {
			// Waits until one of the three callback methods releases the permit; the semaphore
			// hand-off also makes mResolvedLocation, written on the other thread, visible here.
			selfLocationCallback.mRequireSelfLock.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if (null != callback) {
			LocationInfo currentLocation = selfLocationCallback.mResolvedLocation;
			LocationResult locationResult;
			// A timeout or a failure leaves mResolvedLocation null, which yields FAILURE.
			if (null != currentLocation) {
				locationResult = new LocationResult(LocationResult.ResultType.SUCCESS);
				locationResult.setLocationInfo(currentLocation);
			} else {
				locationResult = new LocationResult(LocationResult.ResultType.FAILURE);
			}
			callback.onLocationResult(locationResult);
		}
	}

	private final class SelfLocateCallback implements
			GpsLocationService.LocationCallback {
		private Semaphore mRequireSelfLock;
		private LocationInfo mResolvedLocation;

		public SelfLocateCallback() {
			mRequireSelfLock = new Semaphore(0);
		}

		/**
		 * Shows a toast first; finally still releases the waiter if the toast throws, and the
		 * result stays a failure.
		 */
		public void onTimeout() {
			try {
				ToastUtil.toast(LocationService.this.getApplicationContext(),
						"定位超时");
			} finally {
				maybeRelease();
			}
		}

		public void onResolvedLocation(LocationInfo locationInfo) {
			mResolvedLocation = locationInfo;
			maybeRelease();
		}

		public void onResolveFailed() {
			maybeRelease();
		}
		
		private void maybeRelease() {
			if (mRequireSelfLock.availablePermits() <= 0) {
				mRequireSelfLock.release();
			}
		}
	}
}
