/*
 * Detects shakes from the accelerometer and reports them to one listener. Each sensor event passes
 * through a low-pass filter that estimates gravity, and the magnitude of what remains is compared
 * with a threshold. A shake is reported only when strong readings continue for at least the
 * trigger delay after the first one, and only if at least 3500 ms have passed since the last
 * report. Calm readings submit a task on a single daemon thread that clears the first-trigger time
 * after 500 ms unless it is cancelled first. Once destroy shuts the executor down, no further
 * clear tasks are submitted.
 */
package com.telvevex.supercanteen.common.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

/**
 * 摇晃监听管理类
 */
public class ShakeManager {
	private static final String TAG = "ShakeManager";
	/**
	 * Lower bound enforced by setTrigerDelayMillis.
	 */
	private static final int MIN_TRIGERDELAY_MILLIS = 150;

	private static final int DEFAULT_TRIGERDELAY_MILLIS = 250;

	/**
	 * 触发时间间隔 
	 */
	private int mTrigerDelayMillis = DEFAULT_TRIGERDELAY_MILLIS;

	/**
	 * 摇晃强度阈值 
	 */
	private int mShakeThreasHold = 6;

	/** 上下文环境*/
	private Context mContext;

	private SensorManager mSensorManager;

	private Sensor mSensor;

	/** 触发摇晃接口监听 */
	private OnShakeListener mShakeListener;

	/** 首次触发的时间 */
	private long mFirstTriggerTime;

	/** 上一次触发的时间 */
	private long mLastTriggerTime;

	/**
	 * Runs at most one clear task at a time and also serves as the lock that keeps task submission
	 * and shutdown from interleaving.
	 */
	private ExecutorService mExecutor;

	/**
	 * Pending clear task; cancel(true) interrupts it, and an interrupted task leaves
	 * mFirstTriggerTime untouched.
	 */
	private Future<?> mClearTriggerTimeHandle;

	/** 自增的Integer*/
	private static AtomicInteger counter = new AtomicInteger();

	/** 线程工厂 */
	private static ThreadFactory mDaemonThreadFactory = new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread th = new Thread(r, "ShakeManager-DaemonThread-"
					+ counter.getAndIncrement());
			// A daemon thread does not keep the process's VM from exiting.
			th.setDaemon(true);
			return th;
		}
	};

	/**
	 * 摇晃监听接口
	 */
	public interface OnShakeListener {
		/**
		 * value is the magnitude of the gravity-free acceleration that crossed the threshold.
		 */
		public void onShake(double value);
	}

	public ShakeManager(Context context) {
		// Only the application context is stored, so an activity passed in is not retained by this
		// field.
		this.mContext = context.getApplicationContext();
		mSensorManager = (SensorManager) context
				.getSystemService(Context.SENSOR_SERVICE);
		mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		//单线程的Executor
		mExecutor = Executors.newSingleThreadExecutor(mDaemonThreadFactory);
	}
	
	/**
	 * 设置摇晃强度，默认为6
	 * @param strength
	 */
	public void setShakeStrength(int strength) {
		this.mShakeThreasHold = strength;
	}

	/**
	 * 设置触发时间间隔
	 * @param delayMillis  毫秒
	 */
	public void setTrigerDelayMillis(int delayMillis) {
		// Values at or below the minimum are raised to it: 100 and 150 both give 150, while 300
		// stays 300.
		mTrigerDelayMillis = MIN_TRIGERDELAY_MILLIS >= delayMillis ? MIN_TRIGERDELAY_MILLIS
				: delayMillis;
	}
	/**
	 * 设置摇晃事件
	 * @param listener
	 */
	public void setOnShakeListener(OnShakeListener listener) {
		this.mShakeListener = listener;
	}

	/**
	 * 移除摇晃事件
	 */
	public void removeOnShakeListener() {
		mShakeListener = null;
	}

	/**
	 * 开始触发摇晃监听事件
	 */
	public void startListen() {
		mSensorManager.registerListener(mSensorListener, // listener
				mSensor, // 传感器类型
				SensorManager.SENSOR_DELAY_NORMAL // 传感器事件传递的频度
				);
	}

	/**
	 * 停止触发摇晃监听
	 */
	public void stopListen() {
		mSensorManager.unregisterListener(mSensorListener);
	}

	/**
	 * 释放资源
	 */
	public void destroy() {
		if (mClearTriggerTimeHandle != null) {
			mClearTriggerTimeHandle.cancel(true);
		}
		// Shares a lock with submitClearTriggerTimeTask, so a submit cannot slip in between its
		// shutdown check and this shutdown.
		synchronized (mExecutor) {
			mExecutor.shutdownNow();
		}
	}

	/** 监听摇晃事件 */
	private SensorEventListener mSensorListener = new SensorEventListener() {
		final float alpha = 0.8f;

		// Filter state carried across events. It starts at zero, so early readings count as
		// acceleration: with 9.8 on one axis at rest, the first event gives 7.84 (above the
		// default 6), the second 6.27, and the third 5.02.
		final float[] gravity = new float[3];

		/* 相应触发器的系统回调函数 */
		@Override
		public void onSensorChanged(SensorEvent event) {
			//gravity是经低通滤波得到的重力加速度
			gravity[0] = alpha * gravity[0] + (1 - alpha) * event.values[0];
			gravity[1] = alpha * gravity[1] + (1 - alpha) * event.values[1];
			gravity[2] = alpha * gravity[2] + (1 - alpha) * event.values[2];

			//去除重力之外的实际加速度
			float linearAcceleration[] = new float[3];
			linearAcceleration[0] = event.values[0] - gravity[0];
			linearAcceleration[1] = event.values[1] - gravity[1];
			linearAcceleration[2] = event.values[2] - gravity[2];
			//temp是合加速度
			double temp = Math.sqrt(linearAcceleration[0]
					* linearAcceleration[0] + linearAcceleration[1]
					* linearAcceleration[1] +
					linearAcceleration[2] * linearAcceleration[2]);
			// Only readings above the threshold advance toward a shake; calmer ones go to the
			// clear task.
			if (temp > mShakeThreasHold) {
				if (mFirstTriggerTime == 0L) {
					mFirstTriggerTime = System.currentTimeMillis();
				}

				long currentTimestamp = System.currentTimeMillis();
				// With the default 250 ms and a first strong reading at t=1000, a strong reading
				// at 1200 is dropped and one at 1260 fires.
				if (currentTimestamp - mFirstTriggerTime >= mTrigerDelayMillis) {
					mFirstTriggerTime = 0L; //reset
					if (mClearTriggerTimeHandle != null) {
						// Stops a pending clear task from wiping the window that the next shake
						// will start.
						mClearTriggerTimeHandle.cancel(true);
					}
					// A last-trigger time of 0 means nothing has been reported yet, so the 3500 ms
					// cooldown does not apply.
					if (currentTimestamp - mLastTriggerTime < 3500 && mLastTriggerTime != 0) {
						Log.d(TAG, "dropped the trigger event");
					} else if (mShakeListener != null) {
						Log.d(TAG,
								String.format(
										"triggered onShakeListener, time = %s",
										DateFormatUtil
												.formatDate(
														"yyyy-MM-dd HH:mm:ss",
														new Date(System
																.currentTimeMillis()))));
						mLastTriggerTime = currentTimestamp;
						// Restarts the gravity estimate from zero, as it was at startup.
						Arrays.fill(gravity, 0.0F);
						mShakeListener.onShake(temp);
					}
				} else {
					Log.d(TAG,
							"dropped the trigger event, delay not enough");
				}
			} else {
				// A calm reading only schedules the clear. Strong readings that follow do not
				// cancel it, so the window is still cleared 500 ms after this reading unless a
				// shake fires first.
				submitClearTriggerTimeTask();
			}
		}

		/* 当前的传感器的精度发生变化的回调函数 */
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			Log.d(TAG, "accuracy=" + accuracy);
		}

	};

	/** 提交延时清除首次触发时间的任务 */
	private void submitClearTriggerTimeTask() {
		synchronized (mExecutor) {
			if (mExecutor.isShutdown()) {
				return;
			}
			// Later calm readings do not push the deadline back while a task is still pending.
			if (mClearTriggerTimeHandle == null
					|| mClearTriggerTimeHandle.isCancelled()
					|| mClearTriggerTimeHandle.isDone()) {
				mClearTriggerTimeHandle = mExecutor
						.submit(new ResumeTriggerTimeTask());
			}
		}
	}

	private final class ResumeTriggerTimeTask implements Runnable {

		@Override
		public void run() {
			// parkNanos returns early if the thread is interrupted, for example by cancel(true).
			LockSupport.parkNanos(TimeUnit.NANOSECONDS.convert(500L,
					TimeUnit.MILLISECONDS));
			// interrupted() also clears the flag, so the executor thread starts its next task
			// without it.
			if (!Thread.interrupted()) {
				mFirstTriggerTime = 0L; //reset
			}
		}

	}
}
