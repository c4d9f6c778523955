/*
 * Installs one shared handler as the process-wide default for uncaught exceptions, keeping the
 * previous default; init must run before any crash so the context is set. On a crash it refills
 * one map with package version, SDK level and every readable static field of Build, shows a toast
 * from a fresh looper thread, writes the map plus the stack trace as JSON into the crash log
 * directory when the SD card is mounted, and starts a service with the crash-log upload action. It
 * then waits, schedules the launcher activity through AlarmManager and kills its own process.
 */
package com.telvevex.supercanteen.common;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.application.Config;
import com.telvevex.supercanteen.common.utils.IOUtils;
import com.telvevex.supercanteen.common.utils.LocalDiskManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * <P>
 * 捕获未知异常，获取设备信息并生成崩溃日志，然后重启程序。
 * </P>
 * <p/>
 * 主要数据结构：{@link #deviceInfoMapping}
 * <p/>
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	public static final String TAG = "CrashHandler";

	/**
	 * Created eagerly when the class loads, so getInstance never returns null and needs no
	 * locking.
	 */
	private static CrashHandler INSTANCE = new CrashHandler();

	/**
	 * The handler that was default before init; it is called only when handleException declines.
	 */
	private Thread.UncaughtExceptionHandler mDefaultHandler;
	private Context mContext;
	/**
	 * Re-read from Config on every crash, so each dump gets the name Config gives at that moment.
	 */
	private String mCrashLogName;

	/**
	 * 存放设备设备信息
	 */
	private Map<String, String> deviceInfoMapping = new HashMap<String, String>();

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		return INSTANCE;
	}

	/**
	 * Must be called once before any crash: uncaughtException and handleException dereference
	 * mContext, which stays null until then.
	 */
	public void init(Context context) {
		mContext = context;
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// handleException returns false only for a null throwable, so the saved handler runs only
		// in that case; for any real exception the code goes straight on to the restart steps.
		if (!handleException(ex) && mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
			Log.e(TAG, "error : ", ex);
		}
		// Together with the 5,000 ms sleep inside handleException, the crashing thread stays alive
		// about 8 s before the process is killed, giving the toast thread and the upload service
		// start time to act.
		try {
            TimeUnit.MILLISECONDS.sleep(3000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
		// The intent is limited to this package with MAIN plus LAUNCHER, so the pending intent
		// reopens this app's launcher entry rather than any other app's.
		Intent intent = new Intent();
		intent.setPackage(mContext.getApplicationContext().getPackageName());
		intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        PendingIntent restartIntent = PendingIntent.getActivity(
                mContext.getApplicationContext(), 0, intent,
                Intent.FLAG_ACTIVITY_NEW_TASK);
        AlarmManager mgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, SystemClock.elapsedRealtime() + 1500, restartIntent);
		// Killing the process after the alarm is set ends the crashed process while leaving the
		// scheduled launch to the alarm service.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	private boolean handleException(Throwable ex) {
		if (ex == null) {
			return false;
		}
		mCrashLogName = Config.getCrashLogName();
		collectDeviceInfo(mContext);
		// A toast needs a thread with a Looper, so a new thread prepares one; Looper.loop() never
		// returns, so that thread lives until the process is killed.
		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				Toast.makeText(mContext, mContext.getString(R.string.app_error), Toast.LENGTH_LONG).show();
				Looper.loop();
			}
		}.start();
		dumpCrashlogFile(ex);
		ex.printStackTrace();
		// 通知服务上传日志
		Intent i = new Intent();
		i.setAction("com.telvevex.supercanteen.action.crashlog.upload");
		i.setPackage(mContext.getPackageName());
		mContext.startService(i);
		try {
			// Blocks the crashing thread for 5,000 ms so the toast can appear and the service
			// start request is delivered before control returns.
			Thread.sleep(5000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return true;
	}

	private void collectDeviceInfo(Context context) {

		/*
		 * 将版本等信息也加入到Map中便于一起生成JSON
		 */
		deviceInfoMapping.clear();

		PackageManager pm = context.getPackageManager();

		try {
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);

			if (pi != null) {
				// An empty or null version name is replaced by a fixed text, so the JSON always
				// has a VERSION_NAME when package info was found.
				String versionName = TextUtils.isEmpty(pi.versionName) ? "Unknown Version" : pi.versionName;
				String versionCode = String.valueOf(pi.versionCode);
				deviceInfoMapping.put("VERSION_NAME", versionName);
				deviceInfoMapping.put("VERSION_CODE", versionCode);
				deviceInfoMapping.put("SDK_INT", String.valueOf(android.os.Build.VERSION.SDK_INT));
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "an error occured when collecting package info", e);
		}

		// field.get(null) works only for static fields; a non-static field or a null value throws,
		// which the catch below logs and skips, so one bad field never stops collection of the
		// rest.
		Field[] fields = Build.class.getDeclaredFields();
		AccessibleObject.setAccessible(fields, true);
		for (Field field : fields) {
			try {
				// 添加到Map中
				deviceInfoMapping.put(field.getName(), field.get(null).toString());
			} catch (Exception e) {
				Log.e(TAG, "an error occured when collect crash info", e);
			}
		}
	}

	/**
	 * @param ex
	 */
	private void dumpCrashlogFile(Throwable ex) {

		// 通过构建StringBuilder将获得的异常信息转换为字符串
		StringBuilder sb = new StringBuilder();

		StringWriter sw = new StringWriter();

		PrintWriter pw = new PrintWriter(sw);
		ex.printStackTrace(pw);
		Throwable cause = ex.getCause();
		// Each cause in the chain is printed after the top exception into the same writer, so the
		// single string holds the whole chain.
		while (cause != null) {
			cause.printStackTrace(pw);
			cause = cause.getCause();
		}
		pw.close();
		String result = sw.toString();
		sb.append(result);

		// Stored in the same map as the device info, so the written JSON holds both the trace and
		// the device details under one object.
		deviceInfoMapping.put("EXCEPTION", sb.toString());

		FileOutputStream fos = null;
		try {
			// When the card is not mounted nothing is written, and this crash leaves no file for
			// the upload service to send.
			if (LocalDiskManager.getInstance().isSDCardMounted()) {
				File dir = LocalDiskManager.getInstance().getCrashLogDir();
				fos = new FileOutputStream(dir.getPath() + "/" + mCrashLogName);
				// The map becomes one JSON object written on a single line in UTF-8;
				// UploadAndroidCrashLogRequest reads the file back and parses it as one JSON
				// value.
				JSONObject json = new JSONObject(deviceInfoMapping);
				fos.write(json.toString().getBytes("UTF-8"));
			}

		} catch (Exception e) {
			Log.e(TAG, "an error occured while writing file...", e);
		} finally {
			// fos stays null if the card check failed or the stream could not be opened, so
			// closing must accept null.
			IOUtils.closeQuietly(fos);
		}
	}

}
