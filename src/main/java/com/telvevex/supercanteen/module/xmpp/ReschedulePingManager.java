/*
 * Keeps the XMPP link alive with Smack ping and recovers when a ping fails. The static initializer
 * adds a creation listener, so only connections created after the class loads get the ping
 * settings and the failure listener. On a ping failure, a worker thread logs out and makes sure of
 * a fresh login. A partial CPU wake lock is held while online or after a successful reconnect. It
 * is released when the user goes offline, the connection closes, or reconnection fails. A
 * one-permit semaphore stops recoveries from overlapping.
 */
package com.telvevex.supercanteen.module.xmpp;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

import com.telvevex.supercanteen.application.SuperCanteenApplication;
import com.telvevex.supercanteen.common.utils.CommonThreadPool;
import com.telvevex.supercanteen.common.utils.UiUtil;

import java.util.concurrent.Semaphore;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smackx.ping.PingFailedListener;
import org.jivesoftware.smackx.ping.PingManager;

public class ReschedulePingManager {
	private static final String TAG = "ReschedulePingManager";
	
	private static PowerManager.WakeLock mCpuWakeLock;
	
	/**
	 * The first ping failure takes the single permit. It comes back only in the logout callback,
	 * after login has been ensured, so failures that arrive in between are dropped.
	 */
	static Semaphore mSemaphore = new Semaphore(1);
	
	static PingFailedListener PING_FAILED_LISTENER = new PingFailedListener() {

		@Override
		public void pingFailed() {
			Log.d(TAG, "pingFailed");
			if (!mSemaphore.tryAcquire()) {
				Log.d(TAG, "acquire lock failed");
				return;
			}
			CommonThreadPool.submit(new Runnable() {
				@Override
				public void run() {
					XMPPLoginUtil.logout(new XMPPLoginUtil.LogoutCallback() {
						@Override
						public void logout() {
							UiUtil.ensureXmppLogin(SuperCanteenApplication.getApplication());
							// Releasing only when no permit is left keeps the count at one or
							// fewer.
							if (mSemaphore.availablePermits() <= 0) {
								mSemaphore.release();
							}
						}
					}, false);
				}
			});
		}
	};
	
	private static XMPPLoginUtil.OnlineStateListener mOnlineStatusListener = 
				new XMPPLoginUtil.OnlineStateListener() {
		
		public void progress(String message, int remainSeconds) {};
		
		public void online() {
			acquireWakeLock();
		};
		
		public void offline(String reason) {
			releaseWakeLock();
		};

	};
	
	static {
		XMPPLoginUtil.addOnlineStateListener(mOnlineStatusListener);
		
		Connection.addConnectionCreationListener(new ConnectionCreationListener() {
			
			@Override
			public void connectionCreated(Connection connection) {
				// PingManager is per connection, so settings and listener registration are done
				// again for each new connection.
				final PingManager manager = PingManager.getInstanceFor(connection);
				connection.addConnectionListener(new ConnectionListener() {
					
					@Override
					public void reconnectionSuccessful() {
						acquireWakeLock();
						// Re-registers because a close or a failed reconnect unregisters the
						// listener.
						manager.registerPingFailedListener(PING_FAILED_LISTENER);
					}
					
					@Override
					public void reconnectionFailed(Exception e) {
						releaseWakeLock();
						manager.unregisterPingFailedListener(PING_FAILED_LISTENER);
					}
					
					@Override
					public void reconnectingIn(int seconds) {
					}
					
					@Override
					public void connectionClosedOnError(Exception e) {
						releaseWakeLock();
						manager.unregisterPingFailedListener(PING_FAILED_LISTENER);
					}
					
					@Override
					public void connectionClosed() {
						releaseWakeLock();
						manager.unregisterPingFailedListener(PING_FAILED_LISTENER);
					}
				});
				manager.setPingIntervall(1200);
				manager.setPingMinimumInterval(100);
				manager.registerPingFailedListener(PING_FAILED_LISTENER);
			}
		});
	}
	
	static void acquireWakeLock() {
		if (mCpuWakeLock == null) {
			PowerManager pwrm = (PowerManager) SuperCanteenApplication.getApplication()
						.getSystemService(Context.POWER_SERVICE);
			mCpuWakeLock = pwrm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ReschedulePingManager-WakeLock");
		}
		// Wake locks are reference-counted by default, so the isHeld check stops repeated online
		// events from stacking acquisitions that a single release would not undo.
		if (!mCpuWakeLock.isHeld()) {
			mCpuWakeLock.acquire();
		}
	}

	static void releaseWakeLock() {
		if (mCpuWakeLock != null) {
			if (mCpuWakeLock.isHeld()) {
				mCpuWakeLock.release();
				// The lock is dropped after release, so the next acquire creates a new one; a lock
				// that is not held is left untouched.
				mCpuWakeLock = null;
			}
		}
	}
}
