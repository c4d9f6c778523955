/*
 * Wraps a Baidu LocationClient to get positions and report them through a LocationCallback. It
 * also manages a one-time prompt asking the user to turn on GPS. Callers must run
 * initLocationClient before start: it builds the client, applies options chosen from runType and
 * registers the inner listener, so runType must be set before that call. The listener turns each
 * BDLocation into a LocationInfo plus an online flag, or into a failure, and forwards it to the
 * current callback. A small SQLite table records whether the GPS prompt was already shown;
 * shouldOpenGPSSettings reads it and showSystemDialog writes it.
 */
package com.telvevex.supercanteen.common.gis.service;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.Display;
import android.view.WindowManager;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.telvevex.supercanteen.common.gis.domain.LocationInfo;

import java.util.concurrent.TimeUnit;

public class GPSLocationManager {
	private Context context;
	private LocationClient locationClient;
	private BDLocationListener locationListener;
	private LocationCallback locationCallback;
	/**
	 * Read only when initLocationClient applies the options, so a change made after that call has
	 * no effect on the existing client.
	 */
	private RunType runType = RunType.SINGLEEXECUTE;
	private GpsProviderHelper gpsDbHelper;
	public static enum RunType {
		SINGLEEXECUTE,
		PERIODIC,
	}
	
	public static interface LocationCallback{
		public void onResolvedLocation(LocationInfo locationInfo, boolean online);
		public void onResolveFailed();
	}

	public GPSLocationManager(Context context){
		this.context = context;
		// The helper opens lazily: the database file is created on the first read or write in
		// isGpsTipped or updateGpsTipped.
		gpsDbHelper = new GpsProviderHelper(context, "gpsproviderdb", null, 1);
	}

	/**
	 * 判定GPS是否打开
	 */
	public final boolean isGPSEnabled(){
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}
	
	/**
	 * Opens the system location settings screen; FLAG_ACTIVITY_NEW_TASK is needed to start an
	 * activity from a non-Activity context such as a Service.
	 */
	public final void openGPSSetting(){
		Intent intent = new Intent();
		intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	
	/**
	 * True until showSystemDialog has recorded the prompt; an empty table also counts as not yet
	 * prompted.
	 */
	public final boolean shouldOpenGPSSettings(){
		return !gpsDbHelper.isGpsTipped();
	}
	
	/**
	 * Shows a yes/no dialog on a new thread that runs its own Looper, so it can be called from any
	 * thread. The flag is saved right after the thread starts, whatever the user then picks.
	 */
	public final void showSystemDialog(){
		Thread thread = new Thread(){
			private Looper currentLooper;

			private void exitUIThread(){
				(new Thread(){
					@Override
					public void run() {
						try {
							TimeUnit.SECONDS.sleep(1);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						currentLooper.quit();
					}
				}).start();
			}
			
			@Override
			public void run() {
				// Looper.prepare must come before the dialog is built, since a dialog needs a
				// Looper on the thread that creates it.
				Looper.prepare();
				currentLooper = Looper.myLooper();
				AlertDialog.Builder builder = new AlertDialog.Builder(context)
						.setMessage("是否需要打开GPS?")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								GPSLocationManager.this.openGPSSetting();
								dialog.dismiss();
								exitUIThread();
							}
						})
						.setNegativeButton("取消", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								exitUIThread();
							}
						});
				AlertDialog dialog = builder.create();
				// A system alert window type lets the dialog appear without an Activity window
				// token; it needs the system alert window permission on the app.
				dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
				dialog.show();
				WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
				WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
				Display display = wm.getDefaultDisplay();
				// Portrait screens get the full width and landscape screens get half; a 1080x1920
				// display gives 1080, and a 1920x1080 display gives 960.
				if(display.getHeight() > display.getWidth()) {
					lp.width   = (int) (display.getWidth() * 1.0);// 设置宽度
				} else {
					lp.width   = (int) (display.getWidth() * 0.5);// 设置宽度
				}
				dialog.getWindow().setAttributes(lp);
				// Blocks here handling dialog events until exitUIThread quits this Looper.
				Looper.loop();
			}
		};
		thread.setName("Alarm-GPSSetting-Thread");
		thread.start();
		gpsDbHelper.updateGpsTipped(true);
	}
	
	public final void setLocationCallback(LocationCallback locationCallback) {
		this.locationCallback = locationCallback;
	}
	
	public final LocationCallback getLocationCallback() {
		return locationCallback;
	}
	
	public final void setRunType(RunType runType) {
		this.runType = runType;
	}
	
	/**
	 * Builds the options from the current runType and must run after locationClient exists, which
	 * is how initLocationClient calls it.
	 */
	private void setLocationClientOptions() {
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true); 			//开启gps 
		option.setCoorType("bd09ll"); 		//设置坐标类型 
		option.setPriority(LocationClientOption.GpsFirst);
		option.setProdName("wireless_police");
		option.setServiceName("com.baidu.location.service_v2.6");
		option.setPoiExtraInfo(true);
		option.setAddrType("all");
		option.setPoiNumber(10);
		option.disableCache(true);
		// SINGLEEXECUTE uses a 10 ms scan span and PERIODIC uses 30 s; a null runType leaves the
		// span unset.
		if(RunType.SINGLEEXECUTE == this.runType){
			option.setScanSpan(10);
		} else if (RunType.PERIODIC == this.runType){
			int checkDelay = 30*1000;
			option.setScanSpan(checkDelay);
		}
		locationClient.setLocOption(option);
	}
	
	/**
	 * Unlike stop, this does not check for null, so initLocationClient must have run first.
	 */
	public final void start() {
		if(!locationClient.isStarted()) {
			locationClient.start();
		}
	}
	
	public final void stop() {
		if(null != locationClient) {
			if(locationClient.isStarted()) {
				locationClient.stop();
			}
		}
	}
	
	/**
	 * Stops the client, detaches the listener and drops the callback so no later result reaches
	 * it; initLocationClient must run again before results can arrive.
	 */
	public final void terminate() {
		if(null != locationClient) {
			locationClient.stop();
			locationClient.unRegisterLocationListener(locationListener);
		}
		this.locationCallback = null;
	}
	
	/**
	 * Starts the client if needed, then asks for a position without network access;
	 * GpsLocationService picks this path when the network is down.
	 */
	public final void requestOfflineLocation() {
		if(null != locationClient) {
			if(!locationClient.isStarted()) {
				locationClient.start();
			}
			locationClient.requestOfflineLocation();
		}
	}
	
	public final void requestLatestLocation() {
		if(null != locationClient) {
			if(!locationClient.isStarted()) {
				locationClient.start();
			}
			locationClient.requestLocation();
		}
	}
	
	/**
	 * Each call replaces the client and the listener; the options are set before the listener is
	 * registered.
	 */
	public final void initLocationClient() {
		locationClient = new LocationClient(this.context);
		locationListener = new SimpleLocationListener();
		this.setLocationClientOptions();
		locationClient.registerLocationListener(locationListener);
	}
	
	/**
	 * Turns each delivery into exactly one callback call: onResolvedLocation for the four resolved
	 * location types, onResolveFailed otherwise, and nothing when no callback is set.
	 */
	private class SimpleLocationListener implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			LocationInfo locationInfo = null;
			int locationType = 0;
			boolean online = false;
			boolean resolvedLocation = false;
			// With a null location resolvedLocation is still false, so this branch always ends in
			// onResolveFailed.
			if (location == null){
				if(null != locationCallback) {
					if(resolvedLocation){
						if(BDLocation.TypeOffLineLocation == locationType || BDLocation.TypeOffLineLocationNetworkFail == locationType){
							online = false;
						} else {
							online = true;
						}
						locationCallback.onResolvedLocation(locationInfo, online);
					} else {
						locationCallback.onResolveFailed();
					}
				}
				return;
			}
			try{
				locationType = location.getLocType();
				// Any locType other than these four leaves resolvedLocation false, which ends in
				// onResolveFailed.
				switch (locationType){
					case BDLocation.TypeGpsLocation:
					case BDLocation.TypeNetWorkLocation:
					case BDLocation.TypeOffLineLocationNetworkFail:
					case BDLocation.TypeOffLineLocation:
						resolvedLocation = true;
						locationInfo = new LocationInfo();
						locationInfo.setLatitude(location.getLatitude());
						locationInfo.setLongitude(location.getLongitude());
						locationInfo.setStreet(location.getStreet());
						locationInfo.setTime(location.getTime());
						locationInfo.setLocationType(locationType);
						// The radius is stored as text; for example, a radius of 35.0f becomes
						// "35.0".
						locationInfo.setRadius(String.valueOf(location.getRadius()));
						locationInfo.setFullAddress(location.getAddrStr());
						locationInfo.setAddress(location.getAddrStr());
						locationInfo.setCity(location.getCity());
						locationInfo.setDistrict(location.getDistrict());
						locationInfo.setProvince(location.getProvince());
						locationInfo.setStreetNumber(location.getStreetNumber());
						break;
				}
			} finally {
				// Runs in finally so the callback still gets an answer even if a getter above
				// throws; that answer is a failure when resolvedLocation is false, and the
				// exception still propagates afterwards.
				if(null != locationCallback) {
					if(resolvedLocation){
						// Both offline types mark the result as offline; GPS and network fixes
						// count as online.
						if(BDLocation.TypeOffLineLocation == locationType || BDLocation.TypeOffLineLocationNetworkFail == locationType){
							online = false;
						} else{
							online = true;
						}
						locationCallback.onResolvedLocation(locationInfo, online);
					} else {
						locationCallback.onResolveFailed();
					}
				}
			}
		}
		
		@Override
		public void onReceivePoi(BDLocation poiLocation) { 
			// POI results go through the same conversion and callback path as ordinary locations.
			onReceiveLocation(poiLocation);
		}
	}

	/**
	 * Stores a single GPS_TIPPED flag: updateGpsTipped updates every row and inserts only when no
	 * row was updated, so writes through it keep the table at one row at most.
	 */
	private static final class GpsProviderHelper extends SQLiteOpenHelper {
		private static final String TABLE_NAME = "gpsprovider";
		private static final String CREATE_TABLE = String.format("CREATE TABLE IF NOT EXISTS %s (_ID INTEGER PRIMARY KEY AUTOINCREMENT,GPS_TIPPED SMALLINT)", TABLE_NAME);
		private static final String DB_NAME = "gpsproviderdb";
		private static final int DB_VERSION = 1;

		public GpsProviderHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATE_TABLE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// An upgrade drops the table, so the recorded flag is lost and the prompt can be shown
			// again.
			db.execSQL("DROP TABLE IF EXISTS ".concat(TABLE_NAME));
			onCreate(db);
		}
		
		private boolean isGpsTipped(){
			boolean gpsTipped = false;
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = db.rawQuery("select GPS_TIPPED from ".concat(TABLE_NAME), null);
			if(null != cursor){
				// Only the first row is read; no row, or any value other than 1, means false.
				boolean found = cursor.moveToFirst();
				if(found){
					int gpsTippedValue = cursor.getInt(0);
					if(1 == gpsTippedValue){
						gpsTipped = true;
					} else {
						gpsTipped = false;
					}
				}
				cursor.close();
			}
			return gpsTipped;
		}
		
		private void updateGpsTipped(boolean gpsTipped) {
			SQLiteDatabase db = this.getWritableDatabase();
			ContentValues value = new ContentValues();
			value.put("GPS_TIPPED", gpsTipped ? 1 : 0);
			int updated = db.update(TABLE_NAME, value, null, null);
			if(updated <= 0){
				db.insert(TABLE_NAME, null, value);
			}
		}
	}
}
