package com.telvevex.supercanteen.common.utils;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A basic thread-pool that shared by the whole application. A simple observer
 * will be created to timeout the runnables against their time consuming, and
 * cancel them if we doing a noting meaningful things.
 */
public class CommonThreadPool {

	private static final String TAG = "CommonThreadPool";

	private static ExecutorService executor = Executors
			.newCachedThreadPool(new DefaultThreadFactory());

	/**
	 * Created lazily by whichever scheduling call comes first. submitDelayed sizes it to the
	 * processor count, schedulePeriodicTask to 10.
	 */
	private static ScheduledExecutorService scheduler;

	/*
	 * Helper worker thread for monitoring the timeout of specified resources;
	 */
	private static final TimeoutProcess timeoutMonitor = new TimeoutProcess();

	/*
	 * One-to-One transfer map, key is the unique name of the transfer.
	 */
	private static final Map<String, SynchronousQueue> transferMap = new ConcurrentHashMap<String, SynchronousQueue>();

	/*
	 * UI-Handler;
	 */
	final static Handler UI_HANDLER = new Handler(Looper.getMainLooper());

	static {
		Thread t = new Thread(timeoutMonitor,
				"CommonThreadPool-TimeoutProcess");
		// Daemon, so the monitor never keeps the process alive.
		t.setDaemon(true);
		t.start();
		try {
			// When executeOnExecutor is absent this stays null, and executeAsyncTask falls back to
			// AsyncTask.execute().
			mExecuteOnExecutor = AsyncTask.class.getDeclaredMethod(
					"executeOnExecutor", Executor.class, Object[].class);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
	}

	/****************** Thread Utils ************************/
	public static final Future<?> submit(Runnable r) {
		// Only a fully terminated pool is rebuilt here.
		if (executor.isTerminated()) {
			rebuildThreadPool();
		}
		return executor.submit(r);
	}

	public static final ScheduledFuture<?> submitDelayed(Runnable r,
			long delay, TimeUnit unit) {
		if (scheduler == null || scheduler.isTerminated()) {
			scheduler = Executors.newScheduledThreadPool(Runtime.getRuntime()
					.availableProcessors());
		}
		return scheduler.schedule(r, delay, unit);
	}

	public static final ScheduledFuture<?> schedulePeriodicTask(Runnable r,
			long delay, long period) {
		if (scheduler == null || scheduler.isTerminated()) {
			scheduler = Executors.newScheduledThreadPool(10);
		}
		return scheduler.scheduleAtFixedRate(r, delay, period,
				TimeUnit.MILLISECONDS);
	}

	private static Method mExecuteOnExecutor;

	public static final <Params, Progress, Result> void executeAsyncTask(
			AsyncTask<Params, Progress, Result> task, Params... params) {
		if (mExecuteOnExecutor != null) {
			try {
				mExecuteOnExecutor.invoke(task, executor, params);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		} else {
			task.execute(params);
		}
	}

	/*********** Object Tranfer *******************/
	/**
	 * Transfer an object with this thread-pool.
	 * 
	 * @param obj
	 *            Object which should be transfered.
	 * @return The unique key to fetch the transferred object with.
	 */
	public static final <T> String asyncTransferObject(final T obj) {
		// Prepare transfer mechanism
		final String uniqueKey = UUID.randomUUID().toString();
		// A SynchronousQueue has no capacity; the producer and consumer must meet.
		final SynchronousQueue<T> transferQueue = new SynchronousQueue<T>();
		transferMap.put(uniqueKey, transferQueue);

		// Transfering object asynchronously
		Future<?> future = submit(new Runnable() {
			@Override
			public void run() {
				try {
					// Blocks this pooled thread until a consumer takes the object. After 10 s the
					// monitor cancels the future, which interrupts put, and the object is dropped.
					transferQueue.put(obj);
				} catch (InterruptedException e) {
					Log.d(TAG, "Transfer thread interrupted, because we wait timeout.");
				}
			}
		});
		timeoutMonitor.addResource(future, 10000L);
		return uniqueKey;
	}

	/**
	 * Provide a result consumer, the await thread would be blocked until the
	 * result not produced or timeout.
	 */
	public static final <T> T getTransferedObject(String uniqueKey, long timeout) {
		// Removing the entry makes each key single-use: a second fetch with the same key returns
		// null at once.
		SynchronousQueue<T> transferQueue = transferMap.remove(uniqueKey);
		T result = null;
		if (transferQueue != null) {
			try {
				result = transferQueue.poll(timeout, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				Log.e(TAG, "Interrupted because of timeout.");
			}
		}
		return result;
	}

	/**
	 * Wait for a result on a pooled thread, and pass the result to
	 * {@link ResultReady} on the UI thread.
	 */
	public static final <T> void asyncGetTransferedObject(String uniqueKey,
			ResultReady<T> consumer, long timeout) {
		SynchronousQueue<T> transferQueue = transferMap.remove(uniqueKey);
		if (transferQueue != null) {
			final SynchronousQueue<T> transferQueue_ = transferQueue;
			final ResultReady<T> callback = consumer;
			Future<?> future = submit(new Runnable() {

				@Override
				public void run() {
					try {
						// take has no limit of its own. Only the monitor's cancellation ends the
						// wait, and in that case onTimeout is posted.
						final T result = transferQueue_.take();
						// Notify UI
						UI_HANDLER.post(new Runnable() {
							@Override
							public void run() {
								if (callback != null) {
									if (result != null) {
										callback.onResultReady(result);
									} else {
										callback.onTimeout();
									}
								}
							}
						});
					} catch (InterruptedException e) {
						Log.e(TAG, "Interrupted because of timeout.");
						UI_HANDLER.post(new Runnable() {
							@Override
							public void run() {
								if (callback != null) {
									callback.onTimeout();
								}
							}
						});
					}
				}
			});
			// A negative timeout means 10 s. Zero is passed through, so the wait is cancelled
			// almost at once.
			timeoutMonitor.addResource(future, timeout < 0 ? 10000L : timeout);
		}
	}

	/**
	 * The callback which could be added when accessing thread pool.
	 * 
	 * @param <T>
	 */
	public static interface ResultReady<T> {
		/**
		 * The callback method that is supposed to invoke when there is
		 * something interesting come out.
		 * 
		 * @param result
		 *            The interesting result.
		 */
		public void onResultReady(T result);

		/**
		 * The callback method that is supposed to invoke when the thread we
		 * started timeout.
		 */
		public void onTimeout();
	}

	/**
	 * Shutdown thread pool runtime, it would be only used when the application
	 * quited.
	 */
	public static final void terminate() {
		executor.shutdown();
		try {
			// Waits at most 5 s. Tasks still running after that are not forced to stop.
			executor.awaitTermination(5000L, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Log.e(TAG, "Thread interrupted.");
		}
	}

	/************************ Private definition *************************/
	private static final AtomicInteger counter = new AtomicInteger(0);

	public static final class DefaultThreadFactory implements ThreadFactory {

		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "CommonThreadPool-Pooled-Thread-"
					+ counter.getAndIncrement());
			t.setDaemon(true);
			t.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

				@Override
				public void uncaughtException(final Thread t, final Throwable ex) {
					Log.d(TAG,
							"an uncaughtException occurred at: " + t.getName());
					Thread thread = new Thread() {
						@Override
						public void run() {
							try {
								dumpStackTrace(t, ex);
							} catch (IOException e) {
								Log.e(TAG, "IOException----dump stack trace");
							}
						}
					};
					thread.start();
				}
			});
			return t;
		}

		final void dumpStackTrace(Thread t, Throwable e) throws IOException {
			StackTraceElement[] stackTraces = e.getStackTrace();
			// One file per thread id, so a later crash on a thread with the same id overwrites it.
			File destFile = new File(
					LocalDiskManager.getInstance().getCacheDir("crash"),
					"dump/" + "stacktrace_" + t.getId() + ".txt");
			BufferedWriter br = new BufferedWriter(new FileWriter(destFile));
			try {
				for (StackTraceElement stackTrace : stackTraces) {
					String className = stackTrace.getClassName();
					String methodName = stackTrace.getMethodName();
					int atLine = stackTrace.getLineNumber();
					br.write(String.format(
							"Exception occurred at %s.%s at line %d\n",
							className, methodName, atLine));
				}
			} finally {
				br.close();
			}
		}
	}

	/**
	 * Rebuild the thread pool once it has been terminated.
	 */
	private static final void rebuildThreadPool() {
		executor.shutdownNow();
		// The rebuilt pool has no core threads and at most 20 threads per processor (4 cores gives
		// 80). Idle threads are kept 60 s, and tasks are handed off directly. Once all threads are
		// busy, further submissions are rejected.
		executor = new ThreadPoolExecutor(0, Runtime.getRuntime()
				.availableProcessors() * 20, 60L, TimeUnit.SECONDS,
				new SynchronousQueue<Runnable>(), new DefaultThreadFactory());
	}

	private static final class TimeoutProcess implements Runnable {
		private DelayQueue<TimeoutSupport> resources = new DelayQueue<TimeoutSupport>();

		private final void addResource(Future<?> future, long delay) {
			TimeoutSupport item = new TimeoutSupport(future, delay);
			this.resources.add(item);
		}

		@Override
		public void run() {
			while (true) {
				TimeoutSupport delayedItem = null;
				try {
					// Waits until the earliest deadline passes. An interrupt is only logged, and
					// the loop keeps running.
					delayedItem = resources.take();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (delayedItem != null) {
					delayedItem.timeout();
				}
			}
		}
	}

	private static final class TimeoutSupport implements Delayed {
		private Future<?> future;
		private long delay;
		private long MILLI_ORIGINE = System.currentTimeMillis();

		private TimeoutSupport(Future<?> future, long delay) {
			this.future = future;
			this.delay = delay;
		}

		@Override
		public int compareTo(Delayed another) {
			return (int) (this.getDelay(TimeUnit.MILLISECONDS) - another
					.getDelay(TimeUnit.MILLISECONDS));
		}

		@Override
		public long getDelay(TimeUnit unit) {
			// Created at t=1000 with delay 10000, this returns 7000 ms at t=4000 and goes negative
			// once the deadline passes.
			long leftDelay = MILLI_ORIGINE + this.delay
					- System.currentTimeMillis();
			return unit.convert(leftDelay, TimeUnit.MILLISECONDS);
		}

		private void timeout() {
			// Cancel relied future now.
			if (this.future != null && !this.future.isDone()) {
				// cancel(true) interrupts the running thread. This is what ends a blocked put or
				// take.
				this.future.cancel(true);
			}
		}
	}
}
