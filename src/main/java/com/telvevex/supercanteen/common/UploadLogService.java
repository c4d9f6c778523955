/*
 * Background service that sends stored crash logs. A start command with the crash-log upload
 * action submits a task to a shared thread pool; the task waits on its class monitor until the SD
 * card is mounted, woken by a receiver for media-mounted broadcasts. It then takes a semaphore
 * tagged with this service, lists the .log files in the crash log directory and posts one upload
 * per file to the service's handler, deleting a file once the server replies.
 */
package com.telvevex.supercanteen.common;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.telvevex.supercanteen.common.http.AbstractAsyncRequest;
import com.telvevex.supercanteen.common.http.HttpRequestCallbackAdapter;
import com.telvevex.supercanteen.common.utils.CommonThreadPool;
import com.telvevex.supercanteen.common.utils.LocalDiskManager;
import com.telvevex.supercanteen.common.utils.SemaphoreUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

public class UploadLogService extends Service {

	/**
	 * Bound to the looper of the thread that creates the service, which for an Android service is
	 * the main thread, so every upload is built and sent there.
	 */
	private Handler mHandler = new Handler(Looper.myLooper());

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		registerReceiver(sdcardStatusReceiver, filter);
	}

	@Override
	public void onDestroy() {
		// Unregistering here matches the registration in onCreate; skipping it leaks the receiver
		// after the service is destroyed.
		unregisterReceiver(sdcardStatusReceiver);
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// With START_STICKY the system may restart the service with a null intent; then no task is
		// submitted.
		if (intent != null) {
			if ("com.telvevex.supercanteen.action.crashlog.upload".equals(intent.getAction())) {
				CommonThreadPool.submit(new UploadCrashLogTask());
			}
		}
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

	private final BroadcastReceiver sdcardStatusReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction())) {
				// 存储卡已挂载，唤醒等待上传的任务
				synchronized (UploadCrashLogTask.class) {
					// Wakes every upload task blocked in wait() on this same class monitor so each
					// re-checks whether the card is mounted.
					UploadCrashLogTask.class.notifyAll();
				}
			}
		}
	};

	private final class UploadCrashLogTask implements Runnable {

		private void uploadLogImpl(final File file) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					UploadAndroidCrashLogRequest request = new UploadAndroidCrashLogRequest(file);
					AbstractAsyncRequest<?, ?, String> requestHandle = new AbstractAsyncRequest<Object, Object, String>(
							UploadLogService.this, request);
					requestHandle.setHttpRequestCallback(new HttpRequestCallbackAdapter<String>() {
						@Override
						public void notifyPrimitiveResult(String message, String result) {
							// The file is removed only after a successful reply; if deletion fails
							// it is marked for deletion when the virtual machine exits.
							if (!file.delete())
								file.deleteOnExit();
						}

						@Override
						public void notifyError(int code, String desc) {
						}

						@Override
						public void notifyTimeout() {
						}
					});
					request.setRequestHandle(requestHandle);
					requestHandle.setParseType(AbstractAsyncRequest.ParseType.PRIMITIVE);
					request.sendRequest();
				}
			});
		}

		@Override
		public void run() {
			synchronized (UploadCrashLogTask.class) {
				// The loop re-checks the mount state after every wake-up, since a notify or
				// spurious wake does not prove the card is ready; an interrupt is printed and
				// waiting resumes.
				while (!LocalDiskManager.getInstance().isSDCardMounted()) {
					try {
						UploadCrashLogTask.class.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			try {
				// If the acquire is interrupted the task still lists and uploads files; the
				// finally block calls the release variant that only releases when needed.
				SemaphoreUtil.acquireLockForTag(UploadLogService.this);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			try {
				File logdir = LocalDiskManager.getInstance().getCrashLogDir();
				// Only names ending in ".log" are picked; a file whose name lacks that ending is
				// never uploaded or deleted here.
				File[] logFiles = logdir.listFiles(new FilenameFilter() {
					@Override
					public boolean accept(File dir, String filename) {
						return filename.endsWith(".log");
					}
				});
				// listFiles returns null when the directory cannot be listed, so null and empty
				// both skip the loop.
				if (logFiles != null && logFiles.length > 0) {
					// 循环处理
					for (File file : logFiles) {
						uploadLogImpl(file);
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Uploads are only posted to the handler at this point, so the semaphore is
				// released before any request has finished.
				SemaphoreUtil.releaseIfNecessaryForTag(UploadLogService.this);
			}
		}

	}

}
