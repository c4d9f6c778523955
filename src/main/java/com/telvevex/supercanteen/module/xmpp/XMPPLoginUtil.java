/*
 * Keeps one shared XMPP connection for the whole app and reports its online state to registered
 * listeners. The static initializer registers packet parsers and builds the presence and
 * connection listeners, initConnection lazily builds the connection from app metadata, and login
 * connects, authenticates, fetches offline messages and sends an available presence. A one-permit
 * semaphore keeps login and logout off the connection at the same moment, and logout tears the
 * connection down on a pool thread and then broadcasts a logout intent. Until a connection exists
 * and is authenticated, the query methods return null or false.
 */
package com.telvevex.supercanteen.module.xmpp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.Xml;

import com.telvevex.supercanteen.application.AppMetadata;
import com.telvevex.supercanteen.application.SuperCanteenApplication;
import com.telvevex.supercanteen.common.utils.CommonThreadPool;
import com.telvevex.supercanteen.common.utils.PreferencesWrapper;
import com.telvevex.supercanteen.common.utils.SemaphoreUtil;
import com.telvevex.supercanteen.common.utils.UiUtil;
import com.telvevex.supercanteen.common.utils.reflection.Reflector;
import com.telvevex.supercanteen.common.utils.reflection.invoker.MethodInvoker;
import com.telvevex.supercanteen.module.xmpp.bean.ImAccount;
import com.telvevex.supercanteen.module.xmpp.dao.MessageInfoDao;
import com.telvevex.supercanteen.module.xmpp.extension.MessagePieces;
import com.telvevex.supercanteen.module.xmpp.extension.Typing;
import com.telvevex.supercanteen.module.xmpp.extension.provider.FileIQProvider;
import com.telvevex.supercanteen.module.xmpp.extension.provider.MessagePiecesProvider;
import com.telvevex.supercanteen.module.xmpp.extension.provider.MucRoomInfoProvider;
import com.telvevex.supercanteen.module.xmpp.extension.provider.TypingProvider;
import com.telvevex.supercanteen.module.xmpp.extension.provider.XHTMLExtensionProvider;
import com.telvevex.supercanteen.module.xmpp.message.MessagePiece;
import com.telvevex.supercanteen.module.xmpp.message.TelvevexChatMessage;
import com.telvevex.supercanteen.module.xmpp.message.TelvevexPresence;
import com.telvevex.supercanteen.module.xmpp.message.impl.TextPiece;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Semaphore;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.AndroidConnectionConfiguration;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.SmackAndroid;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.StreamError;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.Base64;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smackx.ping.PingManager;
import org.jivesoftware.smackx.pubsub.PubSubManager;
import org.xmlpull.v1.XmlPullParser;

/**
 * 
 * @description XMPP的登录管理
 */
public class XMPPLoginUtil {

	static {
		// Runs once when the class loads. The two listener fields declared further down have no
		// initializers, so the values assigned here survive. stateListeners is read only inside
		// callbacks, which cannot run before class initialization has finished.
		SmackAndroid.init(SuperCanteenApplication.getApplication());
		// In manual mode the roster neither accepts nor rejects subscription requests on its own,
		// so friend requests are left for the app to answer.
		Roster.setDefaultSubscriptionMode(Roster.SubscriptionMode.manual);
		// Providers are registered before any connection exists, so incoming stanzas carrying
		// these elements are parsed into the custom extension and IQ types from the first packet.
		ProviderManager providerManager = ProviderManager.getInstance();
		providerManager.addExtensionProvider(MessagePieces.ELEMENT_NAME, MessagePieces.NAMESPACE, new MessagePiecesProvider());
		providerManager.addExtensionProvider("typing", Typing.NAMESPACE, new TypingProvider());
		providerManager.addExtensionProvider("html", "http://jabber.org/protocol/xhtml-im", new XHTMLExtensionProvider());
		// Both IQ providers use the element name "x" and are told apart only by their namespace.
		providerManager.addIQProvider("x", "oceansoft:iq:file", new FileIQProvider());
		providerManager.addIQProvider("x", "oceansoft:iq:room", new MucRoomInfoProvider());

		// This receiver is registered once for the life of the process and no reference to it is
		// kept. Any local broadcast of the conflict action logs the user off.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.telvevex.android.intent.action.im_conflict");
		LocalBroadcastManager.getInstance(SuperCanteenApplication.getApplication())
				.registerReceiver(new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						UiUtil.logoff(SuperCanteenApplication.getApplication(), true, null);
					}
				}, intentFilter);

		// Catching every exception means a failed cast or an error in processing cannot escape
		// into the connection's packet-reader thread.
		mPresencePacketListener = new PacketListener() {

			@Override
			public void processPacket(Packet packet) {
				try {
					TelvevexPresence presence = (TelvevexPresence) packet;
					processPresence(presence);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		// Turns Smack connection lifecycle events into calls on the registered OnlineStateListener
		// set.
		mConnectionListener = new ConnectionListener() {

			@Override
			public void connectionClosed() {
				notifyOffline("连接关闭");
			}

			@Override
			public void connectionClosedOnError(Exception e) {
				// A "conflict" stream error means the server ended this session because another
				// one replaced it. That case shows the account-conflict UI first, and every error
				// then falls through to the generic offline notice.
				if (e instanceof XMPPException) {
					XMPPException xmppEx = (XMPPException) e;
					StreamError streamError = xmppEx.getStreamError();
					if (streamError != null) {
						String reason = streamError.getCode();
						if ("conflict".equals(reason)) {
							UiUtil.showAccountConflict();
						}
					}
				}
				notifyOffline("连接异常关闭");
			}

			@Override
			public void reconnectingIn(int seconds) {
				// For seconds = 5, listeners get a text with 5 formatted into it plus the number 5
				// itself.
				notifyReconnectionInProgress(String.format("%d秒后重新登录", seconds), seconds);
			}

			@Override
			public void reconnectionFailed(Exception e) {
				e.printStackTrace();
				notifyOffline("重新登录失败");
			}

			@Override
			public void reconnectionSuccessful() {
				notifyOnline();
			}
		};
	}

	public static final void addOnlineStateListener(OnlineStateListener listener) {
		// The set is thread-safe already. Taking its lock just makes an add wait while a
		// notification loop holds that same lock. A listener added twice is stored once.
		synchronized (stateListeners) {
			stateListeners.add(listener);
		}

	}

	public static final void removeOnlineStateListener(OnlineStateListener listener) {
		stateListeners.remove(listener);
	}

	/**
	 * activeConnection returns null until authentication, so calling this before a successful
	 * login throws a NullPointerException.
	 */
	private static void sendOnlinePresence() {
		Presence presence = new Presence(Presence.Type.available);
		activeConnection().sendPacket(presence);
	}

	private static void sendOfflinePresence() {
		Presence presence = new Presence(Presence.Type.unavailable);
		// The collector is created before the packet is sent, so a reply with the same packet ID
		// cannot arrive unseen. nextResult waits at most the global reply timeout, and a null
		// result is ignored.
		PacketCollector collector = activeConnection().createPacketCollector(
				new PacketIDFilter(presence.getPacketID()));
		activeConnection().sendPacket(presence);
		collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
		collector.cancel();
	}

	public static void notifyOffline(final String desc) {
		// Posting to COMMON_HANDLER runs the listeners on that handler's thread rather than on the
		// thread of the connection callback.
		UiUtil.COMMON_HANDLER.post(new Runnable() {

			@Override
			public void run() {
				synchronized (stateListeners) {
					for (OnlineStateListener listener : stateListeners) {
						listener.offline(desc);
					}
				}

			}
		});
	}

	public static void notifyOnline() {
		UiUtil.COMMON_HANDLER.post(new Runnable() {

			@Override
			public void run() {
				synchronized (stateListeners) {
					for (OnlineStateListener listener : stateListeners) {
						listener.online();
					}
				}

			}
		});
	}

	/**
	 * Unlike notifyOnline and notifyOffline, this calls listeners directly on the caller's thread.
	 */
	public static void notifyReconnectionInProgress(String nextAttemptDesc, int seconds) {
		synchronized (stateListeners) {
			for (OnlineStateListener listener : stateListeners) {
				listener.progress(nextAttemptDesc, seconds);
			}
		}
	}

	/**
	 * 监听所有的PresencePacket
	 */
	private static PacketListener mPresencePacketListener;

	/**
	 * Added in login only after connect() succeeds.
	 */
	private static ConnectionListener mConnectionListener;

	/** 写锁,防止两个线程同时使用 XMPPConnection */
	private static Semaphore mSemaphore = new Semaphore(1);

	/**
	 * Null until initConnection builds it, and set back to null by logout so the next login starts
	 * with a fresh connection.
	 */
	private static XMPPConnection mConnection;

	/**
	 * Copy-on-write, so every loop iterates over a snapshot and a listener may remove itself
	 * during a callback.
	 */
	private static Set<OnlineStateListener> stateListeners = new CopyOnWriteArraySet<OnlineStateListener>();

	/** 操作SharedPreferences的接口 */
	private static PreferencesWrapper mPreferences = new PreferencesWrapper(SuperCanteenApplication.getApplication());

	/** 操作Chat的数据库接口 */
	private static MessageInfoDao mMessageInfoDao = SuperCanteenApplication.getApplication().getDaoMaster().newSession()
			.getMessageInfoDao();

	/**
	 * @description 在线状态的监听类
	 * 
	 */
	public interface OnlineStateListener {

		public void online();

		public void offline(String reason);

		public void progress(String reason, int seconds);
	}

	/**
	 * @description 登出xmpp的回调
	 * 
	 */
	public interface LogoutCallback {
		public void logout();
	}

	/**
	 * Does nothing if a connection already exists. The port metadata has its "port:" prefix
	 * removed before parsing, so "port:5222" becomes 5222. An unparsable port is caught here and
	 * leaves mConnection null.
	 */
	private static void initConnection() throws XMPPException {
		XMPPConnection connection = mConnection;

		try {
			if (connection == null) {
				AndroidConnectionConfiguration config = new AndroidConnectionConfiguration(
						AppMetadata.getApplicationMetaData("chat_xmpp_domain"), Integer
								.parseInt(AppMetadata.getApplicationMetaData("chat.xmpp.port").replaceFirst(
										"port:", "")), AppMetadata.getApplicationMetaData("chat_xmpp_domain"));
				config.setCompressionEnabled(false);
				config.setDebuggerEnabled(false);
				config.setExpiredCertificatesCheckEnabled(false);
				config.setReconnectionAllowed(false);
				config.setRosterLoadedAtLogin(true);
				config.setSASLAuthenticationEnabled(true);
				config.setSecurityMode(ConnectionConfiguration.SecurityMode.enabled);
				// No presence is sent automatically at login, because login sends its own
				// available presence after offline messages have been fetched.
				config.setSendPresence(false);

				try {
					// Looked up by reflection, so a Smack build without this setter only prints a
					// stack trace and keeps the default.
					MethodInvoker methodInvoker = Reflector.getMethodInvoker("setRosterVersioningAvailable",
							ConnectionConfiguration.class, new Class<?>[] { boolean.class });
					methodInvoker.invoke(config, new Object[] { true });
				} catch (NoSuchMethodException nsme) {
					nsme.printStackTrace();
				}

				SASLAuthentication.supportSASLMechanism("PLAIN");
				mConnection = new TelvevexConnection(config);
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses the credentials of the currently active IM account.
	 */
	public static void connect() throws XMPPException {
		ImAccount account = AccountManagerService.getActiveImAccount();
		login(account.getUsername(), account.getPassword());
	}

	/**
	 * 登录xmpp服务器
	 * 
	 * @param username
	 * @param password
	 * @throws XMPPException
	 */
	public static void login(String username, String password) throws XMPPException {
		// Non-blocking. If another login, or a logout, holds the permit, this returns quietly
		// without connecting or throwing.
		if (!mSemaphore.tryAcquire()) {
			Log.d("XMPPLoginUtil", "acquire lock failed");
			return;
		}

		initConnection();

		// The second initConnection runs only if the first one left the connection null, and it
		// runs under the class lock.
		synchronized (XMPPLoginUtil.class) {
			if (mConnection == null) {
				initConnection();
			}
		}

		synchronized (mConnection) {
			try {
				if (!mConnection.isAuthenticated()) {
					// Sets Smack's global reply timeout to 10 * 1000 = 10,000 ms, which also
					// affects every later request on any connection.
					SmackConfiguration.setPacketReplyTimeout(10 * 1000);
					if (!mConnection.isConnected()) {
						// 如果还没有连接上，先连接服务器，然后注册ConnectionListener，最后注册PacketListener
						mConnection.connect();
						mConnection.addConnectionListener(mConnectionListener);
						mConnection.addPacketListener(mPresencePacketListener, new PacketTypeFilter(Presence.class));
					} else {
						mConnection.addConnectionListener(mConnectionListener);
					}
					// 在connect和login方法内部调用时候，防止再次调用authenticated
					if (!mConnection.isAuthenticated()) {
						mConnection.login(username, password, "android");
					}
					try {
						// A RuntimeException while fetching offline messages is printed and does
						// not abort the login.
						OfflineMessageResolver.retrieveOfflineMesssages(mConnection);
					} catch (RuntimeException e) {
						e.printStackTrace();
					}

					// Stores the service name the server reported under the same key as the domain
					// metadata.
					mPreferences.setPreferencesStringValue("chat_xmpp_domain", mConnection.getServiceName());

					sendOnlinePresence();

					notifyOnline();
				} else {
					// Already authenticated: this only re-announces availability and does not
					// notify listeners.
					sendOnlinePresence();
				}
			} finally {
				// The permit is released only when none is available, so the count never rises
				// above one even on paths that never took it.
				if (mSemaphore.availablePermits() <= 0) {
					mSemaphore.release();
				}
			}
		}
	}

	/**
	 * 注销xmpp服务器
	 * 
	 * @param callback
	 * @param disableReLogin
	 */
	public static void logout(final LogoutCallback callback, final boolean disableReLogin) {
		if (mConnection != null) {
			// Done on the caller's thread, before the asynchronous teardown starts.
			PingManager pingManager = PingManager.getInstanceFor(mConnection);
			pingManager.disablePingFloodProtection();
		}

		CommonThreadPool.submit(new Runnable() {

			@Override
			public void run() {
				// Clears the login-required flag while holding the shared common semaphore, so
				// other users of that semaphore cannot interleave with the change.
				if (disableReLogin) {
					try {
						SemaphoreUtil.getCommonSemaphore().acquire();
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					disableLogin();
					if (SemaphoreUtil.getCommonSemaphore().availablePermits() <= 0) {
						SemaphoreUtil.getCommonSemaphore().release();
					}
				}

				try {
					// Blocking acquire: logout waits for a running login to finish, whereas login
					// gives up at once when logout holds the permit.
					mSemaphore.acquire();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				try {
					if (mConnection != null && mConnection.isAuthenticated()) {
						// Only an authenticated connection gets an explicit unavailable presence
						// and a disconnect. Any failure is printed and teardown continues.
						mConnection.disconnect(new Presence(Presence.Type.unavailable));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				mConnection = null;
				// Receivers of this local broadcast hear about it only after mConnection has been
				// cleared.
				Intent logoutIntent = new Intent("com.telvevex.android.intent.action.logout");
				LocalBroadcastManager.getInstance(SuperCanteenApplication.getApplication()).sendBroadcast(logoutIntent);
				if (mSemaphore.availablePermits() <= 0) {
					mSemaphore.release();
				}

				// Runs on the pool thread after the semaphore has been released.
				if (callback != null) {
					callback.logout();
				}
			}
		});

	}

	public static void enableLogin() {
		mPreferences.setPreferencesBooleanValue("com.telvevex.xmpplogin.required", true);
	}

	public static void disableLogin() {
		mPreferences.setPreferencesBooleanValue("com.telvevex.xmpplogin.required", false);
	}

	/**
	 * Defaults to false, so automatic login stays off until enableLogin has been called once.
	 */
	public static boolean isLoginEnabled() {
		return mPreferences.getPreferencesBooleanValue("com.telvevex.xmpplogin.required", false);
	}

	// ************查询登录状态*****************

	public static boolean isLogined() {
		// True only when a connection exists and is authenticated. A connected but unauthenticated
		// connection counts as not logged in.
		return mConnection != null ? mConnection.isAuthenticated() : false;
	}

	public static AccountManager getAccountManager() {
		// Unlike getChatManager, this needs only a connection to exist, not authentication.
		return mConnection != null ? mConnection.getAccountManager() : null;
	}

	public static ChatManager getChatManager() {
		return mConnection != null && mConnection.isAuthenticated() ? mConnection.getChatManager() : null;
	}

	public static XMPPConnection activeConnection() {
		return isLogined() ? mConnection : null;
	}

	private static PubSubManager pubsubManager;

	/**
	 * initConnection runs first so the manager can be bound to a connection. Double-checked
	 * locking on the class creates one instance, tied to whichever connection existed when it was
	 * first requested.
	 */
	public static PubSubManager getPubSubManager() throws XMPPException {
		initConnection();
		if (pubsubManager == null) {
			synchronized (XMPPLoginUtil.class) {
				if (pubsubManager == null) {
					pubsubManager = new PubSubManager(mConnection);
				}
			}
		}
		return pubsubManager;
	}

	// ************查询登录状态*****************

	/**
	 * 处理各种presence，包括好友申请
	 * 
	 * @param message
	 */
	public static void processFriendsApplyPresence(TelvevexChatMessage message) {
		// Only normal-type messages that carry pieces are examined. The summary of each text piece
		// is treated as a Base64-encoded presence stanza.
		if (Message.Type.normal == message.getType() && message.getMessagePieces() != null) {
			for (MessagePiece piece : message.getMessagePieces()) {
				if (piece instanceof TextPiece) {
					TextPiece textPiece = (TextPiece) piece;
					String presenceContent = textPiece.getMessageSummary().toString();
					byte[] contents = null;
					try {
						// A decode failure is logged and leaves contents null, so that piece is
						// skipped.
						contents = Base64.decode(presenceContent, 8);
					} catch (Exception e) {
						Log.e("XMPPLoginUtil", "base64消息解析失败");
					}
					if (contents != null) {
						Reader reader = null;
						try {
							XmlPullParser forepartPresenceParser = null;
							// The decoded bytes are read as UTF-8 XML with namespace processing
							// on, and nextTag moves to the root element before Smack parses it as
							// a presence.
							reader = new InputStreamReader(new ByteArrayInputStream(contents), "UTF-8");
							forepartPresenceParser = Xml.newPullParser();
							forepartPresenceParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
							forepartPresenceParser.setInput(reader);
							forepartPresenceParser.nextTag();
							TelvevexPresence presence = TelvevexPresence.valueOf(PacketParserUtils
									.parsePresence(forepartPresenceParser));
							processPresence(presence);
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							// The reader is closed on both success and failure, and a close error
							// is only printed.
							if (reader != null) {
								try {
									reader.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Both the live presence listener and processFriendsApplyPresence hand their presences here,
	 * and the body does nothing with them.
	 */
	private static void processPresence(TelvevexPresence presence) {
	}
}
