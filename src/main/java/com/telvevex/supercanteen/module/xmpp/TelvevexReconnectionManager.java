/*
 * The static creation listener builds one instance for each Smack connection and registers it as
 * that connection's listener. A close on error starts one daemon thread. It counts down, waits for
 * the network if needed, and calls XMPPLoginUtil.connect. It repeats until the connection reports
 * connected, a logout broadcast clears it, or it closes normally. While it runs, every listener of
 * the connection hears the countdown through reconnectingIn and failures through
 * reconnectionFailed. Each instance also registers a connectivity receiver with the application
 * context and a logout receiver with the local broadcast manager.
 */
package com.telvevex.supercanteen.module.xmpp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.telvevex.supercanteen.application.SuperCanteenApplication;
import com.telvevex.supercanteen.common.utils.NetworkUtil;
import com.telvevex.supercanteen.common.utils.reflection.Reflector;

import java.util.Collection;
import java.util.Random;
import java.util.concurrent.Semaphore;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.StreamError;

/**
 * Reconnects a connection closed on error. Each attempt waits a delay based on a random
 * base (extracted at construction) that grows with the number of attempts. While the network
 * is unreachable, the attempt waits for a permit released when the network becomes available.
 */
public class TelvevexReconnectionManager implements ConnectionListener {
	
	/**
	 * nextInt(11) yields 0 to 10, so the base is 5 to 15 seconds and stays fixed for this
	 * instance.
	 */
	private int randomBase = new Random().nextInt(11) + 5;
	
	private Connection connection;
	
	private Thread reconnectionThread;
	
	boolean done = false;
	
	/**
	 * Starts with no permits, so an offline reconnect thread blocks in acquire until a broadcast
	 * reports the network available.
	 */
	private Semaphore mSignal = new Semaphore(0);
	
	private final BroadcastReceiver mNetworkStateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null && ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
				boolean isAvailable = NetworkUtil.isNetworkAvailable(context);
				
				if (isAvailable) {
					// A permit is released only when none is left, so repeated connectivity
					// broadcasts cannot pile up permits that would let a later wait pass while
					// offline.
					if (mSignal.availablePermits() <= 0) {
						mSignal.release();
					}
				} else {
					// Takes back the single permit, if there is one, so a permit left from an
					// earlier online broadcast cannot let a later offline wait pass.
					mSignal.tryAcquire();
				}
			}
		}
	};

	static {
		Connection.addConnectionCreationListener(new ConnectionCreationListener() {
			public void connectionCreated(final Connection connection) {
				connection.addConnectionListener(new TelvevexReconnectionManager(connection));
			}
		});
	}
	
	private TelvevexReconnectionManager(Connection connection) {
		this.connection = connection;
		
		registerNetworkStateListener();
		registerLoginStateReceiver();
	}
	
	private void registerNetworkStateListener() {
		SuperCanteenApplication.getApplication().registerReceiver(mNetworkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}
	
	private void registerLoginStateReceiver() {
		LocalBroadcastManager.getInstance(SuperCanteenApplication.getApplication())
				.registerReceiver(new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						if (intent != null && "com.telvevex.android.intent.action.logout".equals(intent.getAction())) {
							// A null connection makes isReconnectionAllowed false, which ends a
							// running thread's loop at its next check and silences notifications.
							connection = null;
						}
					}
				}, new IntentFilter("com.telvevex.android.intent.action.logout"));
	}

	private boolean isReconnectionAllowed() {
		// Reconnection needs three things: no normal close, a connection that has not been cleared
		// by logout, and that connection not currently connected.
		return !done && connection != null && !connection.isConnected();
	}
	
	protected synchronized void reconnect() {
	    // synchronized together with the alive check means at most one reconnection thread runs
	    // per instance at a time.
	    if (this.isReconnectionAllowed() && (reconnectionThread == null || !reconnectionThread.isAlive())) {
	        reconnectionThread = new Thread() {
	        	
	        	private int attempts = 0;
	        	
	        	/**
	        	 * Delay in seconds: the random base for the first 7 attempts, six times it up to
	        	 * the 13th attempt, thirty times it afterwards.
	        	 */
	        	private int timeDelay(){
	        		attempts++;
	        		// With a base of 10: attempts 1 to 7 wait 10 s, attempts 8 to 13 wait 60 s,
	        		// and attempt 14 onward waits 300 s.
	        		return (attempts > 13) ? (randomBase * 6 * 5) : (attempts > 7) ? (randomBase * 6) : randomBase;
	        	}

	            public void run() {
	                while (isReconnectionAllowed()) {
	                	int remainingSeconds = timeDelay();
	                    // Counts down one second at a time and rechecks the conditions, so a
	                    // logout, a normal close or a restored connection stops the wait within
	                    // about a second; listeners get 9, 8 and so on down to 0.
	                    while (isReconnectionAllowed() && remainingSeconds > 0) {
	                        try {
								Thread.sleep(1000);
								remainingSeconds--;
								notifyAttemptToReconnectIn(remainingSeconds);
							} catch (InterruptedException e1) {
								e1.printStackTrace();
								notifyReconnectionFailed(e1);
							}
	                    }
	                    try {
	                        if (isReconnectionAllowed()) {
	                        	// Synchronize with network status
	                        	if (!NetworkUtil.isNetworkAvailable(SuperCanteenApplication.getApplication())) {
									try {
										// Blocks until the connectivity receiver releases a
										// permit, and uses that permit up.
										mSignal.acquire();
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
	                            XMPPLoginUtil.connect();
	                        }
	                    }
	                    catch (XMPPException e) {
	                        // The failure is reported and the outer loop goes on with the next,
	                        // possibly longer, delay while reconnection is still allowed; runtime
	                        // exceptions are only printed.
	                        notifyReconnectionFailed(e);
	                    } catch (RuntimeException e) {
	                    	e.printStackTrace();
	                    }
	                }
	            }
	        };
	        reconnectionThread.setName("Smack Reconnection Manager");
	        reconnectionThread.setDaemon(true);
	        reconnectionThread.start();
	    }
	}
	
	protected void notifyReconnectionFailed(Exception exception) {
        if (this.isReconnectionAllowed()) {
        	try {
        		// getConnectionListeners is looked up through Reflector and invoked on the current
        		// connection. A missing method or a runtime error is only printed, so this
        		// notification is best effort. The same holds for notifyAttemptToReconnectIn.
        		Collection<ConnectionListener> connectionListeners
					= (Collection<ConnectionListener>) Reflector
						.getMethodInvoker("getConnectionListeners", Connection.class, null)
						.invoke(connection, null);
				for (ConnectionListener listener : connectionListeners) {
				    listener.reconnectionFailed(exception);
				}
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
        }
    }

    protected void notifyAttemptToReconnectIn(int seconds) {
        if (this.isReconnectionAllowed()) {
        	try {
        		Collection<ConnectionListener> connectionListeners
        			= (Collection<ConnectionListener>) Reflector
        				.getMethodInvoker("getConnectionListeners", Connection.class, null)
        				.invoke(connection, null);
    			for (ConnectionListener listener : connectionListeners) {
    			    listener.reconnectingIn(seconds);
    			}
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
        }
    }
    
    public void reconnectionSuccessful() {
        
    }


    public void connectionClosed() {
        // A normal close stops a running thread at its next check and blocks new threads.
        done = true;
    }


    public void connectionClosedOnError(Exception e) {
        // Cleared so that an error close after an earlier normal close can still reconnect.
        done = false;
        if (e instanceof XMPPException) {
            XMPPException xmppEx = (XMPPException) e;
            StreamError error = xmppEx.getStreamError();
            if (error != null) {
                String reason = error.getCode();
                // A conflict stream error means another session has taken this resource, so no
                // reconnection is started.
                if ("conflict".equals(reason)) {
                	return;
                }
            }
        }
        if(this.isReconnectionAllowed()) {
            reconnect();
        }
    }

    public void reconnectingIn(int seconds){
    	
    }
    
    public void reconnectionFailed(Exception e){
    	
    }
}
