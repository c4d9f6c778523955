/*
 * Lets app code get a location in one call. requireLocation binds to the location service inside
 * this app's own package, registers an ILocationServiceCallback and asks for a location. It passes
 * the result to the caller's LocationCallback, then unbinds.
 */
package com.telvevex.supercanteen.common.gis.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.telvevex.supercanteen.common.gis.domain.ILocationService;
import com.telvevex.supercanteen.common.gis.domain.ILocationServiceCallback;
import com.telvevex.supercanteen.common.gis.domain.LocationCallback;
import com.telvevex.supercanteen.common.gis.domain.LocationResult;

public class LocationUtils {
	
	public static void requireLocation(final Context context, final LocationCallback callback){
		final Intent intent = new Intent();
		intent.setAction("android.intent.action.telvevex.REQUIRE_LOCATION");
		// Setting the package limits the implicit action to a service in this same app.
		intent.setPackage(context.getPackageName());
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		// A one-element array lets the callback defined below reach the connection, which is
		// created afterwards.
		final ServiceConnection conns[] = new ServiceConnection[1];
		
		final ILocationServiceCallback iCallback = new ILocationServiceCallback.Stub() {
			@Override
			public void onLocationResult(LocationResult result)
					throws RemoteException {
				callback.onLocationResult(result);
				// Unbinding follows each delivered result, so one binding serves one result.
				context.unbindService(conns[0]);
			}
		};
		
		conns[0] = new ServiceConnection() {
			private ILocationService mService;
			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}
			
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				String pkgname = context.getPackageName();
				mService = ILocationService.Stub.asInterface(service);
				try {
					mService.registerCallback(pkgname, iCallback);
					// Registration must come first, because the service looks up the callback by
					// package name when it runs the request; a RemoteException here is only
					// printed, and no result follows.
					mService.requireLocation(pkgname);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		};
		
		context.bindService(intent, conns[0], Context.BIND_AUTO_CREATE);
	}
}
