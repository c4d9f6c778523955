/*
 * Fetches the newest app package over HTTP on a worker thread, writes it under one fixed file name
 * and, once the stream ends, passes it to the system installer on the main thread. Either
 * startService, through onStartCommand, or a bound client calling DownloadBinder.start drives it;
 * both show the notification first and then call startDownload. The download thread and the binder
 * share the cancelled and progress fields. Notification changes from that thread travel as
 * messages through handler, so they run on the thread that created the service.
 */
package com.telvevex.supercanteen.module.main.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.common.utils.UriUtil;
import com.telvevex.supercanteen.module.main.ui.MainUI;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

/**
 * Downloads the update package to the app's own files folder, shows its progress in notification NOTIFY_ID,
 * and opens the installer only for a package with the same name and signatures as this app.
 */
public class UpdateAPKService extends Service {
	/**
	 * One id shared by initNotification, updateNotification and every cancel call, so they all
	 * replace or remove the same notification.
	 */
	private final static int NOTIFY_ID = 1004;
	/**
	 * The download loop checks this before each read; DownloadBinder.cancel and onDestroy set it,
	 * and every startDownload resets it to false.
	 */
	private boolean cancelled;
	private int progress;

	private Notification mNotification;
	private NotificationManager mNotificationManager;
	private NotificationCompat.Builder builder;

	private Context mContext = this;
	private final String APKNAME = "supercanteen.apk";

	/**
	 * Percentage shown in the notification and owned by handler: it starts at 1, grows by one per
	 * progress message, stops at 100 and is not reset between downloads of the same service
	 * instance.
	 */
	private int rate = 1;
	private DownloadBinder binder = new DownloadBinder();

	public class DownloadBinder extends Binder {

		/**
		 * Shows the notification before the download thread starts, so it exists by the time the
		 * first progress message arrives.
		 */
		public void start() {
			progress = 0;

			initNotification();

			new Thread() {
				@Override
				public void run() {
					startDownload(UriUtil.formatUri("/update/android/student/downloadLastVerJump.action"));
				}
			}.start();
		}

		public int getProgress() {
			return progress;
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

	}

	/**
	 * Message 0 removes the notification. Message 1 ignores arg1 and advances rate by one, so the
	 * bar counts messages: from 1, ninety-nine messages reach 100 and later ones change nothing.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
				case 0:
					mNotificationManager.cancel(NOTIFY_ID);
					break;

				case 1:
					if (rate < 100) {
						rate++;
						updateNotification(rate);
					}
					break;

				default:
					break;
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		cancelled = true;

	}

	//初始化通知栏
	private void initNotification() {

		builder = new NotificationCompat.Builder(mContext).setSmallIcon(android.R.drawable.stat_sys_download).setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.app_icon)).setTicker(getPackageName() + "开始下载")

		.setContentText("正在下载+0%").setWhen(System.currentTimeMillis()).setAutoCancel(false).setProgress(100, 0, false);
		mNotification = builder.build();

		// Assigning replaces every flag the builder set with the ongoing flag alone, which keeps
		// the notification from being swiped away during the download.
		mNotification.flags = Notification.FLAG_ONGOING_EVENT;
		Intent intent = new Intent(this, MainUI.class);
		PendingIntent contentItent = PendingIntent.getActivity(this, 0, intent, 0);
		mNotification.contentIntent = contentItent;
		//将下载任务添加到任务栏中
		mNotificationManager.notify(NOTIFY_ID, mNotification);

	}

	/**
	 * The network work runs on its own thread, so start and onStartCommand return at once.
	 */
	private void startDownload(final String url) {
		cancelled = false;
		if (cancelled) {
			Message msg = handler.obtainMessage();
			msg.what = 0;
			handler.sendMessage(msg);
		}

		new Thread() {
			@Override
			public void run() {
				BasicHttpParams httpParams = new BasicHttpParams();
				// Connect and read waits are each capped at 10 seconds; running past either ends
				// in the IOException branch below.
				HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
				HttpConnectionParams.setSoTimeout(httpParams, 10000);
				// 将参数传递给客户端实例.
				HttpClient client = new DefaultHttpClient(httpParams);

				final String formatUrl = UriUtil.formatUri(url);
				HttpGet get = new HttpGet(formatUrl);
				HttpResponse response = null;
				try {
					response = client.execute(get);
					HttpEntity entity = response.getEntity();
					// If the server sends no length this is -1, so the threshold lengthOfFile /
					// 100 is 0 and every read that returns data sends a progress message.
					long lengthOfFile = entity.getContentLength(); //获得文件的长度  
					InputStream is = entity.getContent();
					if (is != null) {
						// Fixed name in the app's own files folder, so each download truncates and
						// overwrites the previous package. Other apps may read it, for the
						// installer, but only this app can write it.
						File file = getFileStreamPath(APKNAME);
						if (!file.exists()) {
							file.createNewFile();
						}
						FileOutputStream fileOutputStream = openFileOutput(APKNAME, Context.MODE_WORLD_READABLE);
						int time = 0;
						while (true) {
							time++;
							//为了知道比例   
							byte[] buf = new byte[1024];
							int ch = -1;
							int count = 0;
							int rate = 1;
							// Reads 1024-byte chunks until the stream ends or cancelled is set;
							// the flag is tested first, so a cancel takes effect before the next
							// read.
							while (!cancelled && (ch = is.read(buf)) != -1) {
								Log.i("-------ch", ch + "");
								fileOutputStream.write(buf, 0, ch);
								count += ch;
								// With a 2,000,000-byte package the threshold is 20,000, so a
								// message goes out after about every 20 chunks, roughly 100
								// messages for the whole file.
								if (count > lengthOfFile / 100) {
									count = 0;
									Message msg = handler.obtainMessage();
									msg.what = 1;
									msg.arg1 = rate;
									handler.sendMessage(msg);
									progress = rate;
								}
							}
							fileOutputStream.flush();
							if (fileOutputStream != null) {
								fileOutputStream.close();
							}
							// A cancelled download removes the notification and stops the service
							// without installing; the partly written file stays in place.
							if (cancelled) {
								mNotificationManager.cancel(NOTIFY_ID);
								UpdateAPKService.this.stopSelf();
								break;
							}

							// the stream is already at its end, so another pass only re-checks the length
							if (file.length() != lengthOfFile && time < 5) {
								continue;
							}
							// Reached on the first pass whose file length matches, or on the fifth
							// pass whatever the length.
							downFinish();
							break;
						}
					}
				} catch (ClientProtocolException e) {
					UpdateAPKService.this.stopSelf();
					mNotificationManager.cancel(NOTIFY_ID);
					e.printStackTrace();
				} catch (IOException e) {
					UpdateAPKService.this.stopSelf();
					mNotificationManager.cancel(NOTIFY_ID);
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Posting to handler makes update, which starts an activity, run on the main thread; the stop
	 * request follows right after posting.
	 */
	void downFinish() {
		handler.post(new Runnable() {//execute the task  
					public void run() {
						update();
					}
				});
		this.stopSelf();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		initNotification();
		// Started this way, the service fetches from the downloadLastVer path, while
		// DownloadBinder.start uses the downloadLastVerJump path.
		startDownload(UriUtil.formatUri("/update/android/student/downloadLastVer.action"));
		return super.onStartCommand(intent, flags, startId);
	}

	//下载完成时，执行的操作，自动安装  
	void update() {
		//关闭通知栏  
		mNotificationManager.cancel(NOTIFY_ID);
		// 转到安装界面  
		File apkfile = getFileStreamPath(APKNAME);

		if (apkfile.exists()) {
			Log.i("-------local length", apkfile.length() + "");
			// A package that fails the check is deleted and the installer is not opened.
			if (!isSignedLikeThisApp(apkfile)) {
				Log.w("UpdateAPKService", "downloaded package does not match the installed application");
				apkfile.delete();
				return;
			}
			Intent installIntent = new Intent(Intent.ACTION_VIEW);
			installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// The installer reads the package through a plain file URI, which relies on the
			// world-readable mode used when the file was written.
			installIntent.setDataAndType(Uri.parse("file://" + apkfile.toString()), "application/vnd.android.package-archive");
			startActivity(installIntent);
		}

	}

	/**
	 * Rejects the archive when it cannot be parsed, carries no signatures or names another
	 * package. Otherwise Arrays.equals requires the installed app to have the same number of
	 * signatures, in the same order, each equal.
	 */
	private boolean isSignedLikeThisApp(File apk) {
		PackageManager pm = getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null || archive.signatures.length == 0 || !getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			return installed.signatures != null && Arrays.equals(installed.signatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Rebuilds from the shared builder and posts under NOTIFY_ID, so the new text and bar replace
	 * the current notification.
	 */
	private void updateNotification(int rate) {
		builder.setContentText("正在下载" + rate + "%").setProgress(100, rate, false);
		mNotificationManager.notify(NOTIFY_ID, builder.build());
	}

}
