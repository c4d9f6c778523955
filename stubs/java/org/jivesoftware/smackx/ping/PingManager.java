/*
 * Stand-in for PingManager, a class of the Android port of Smack that Smack 3.2.1 (the served
 * library) lacks: XMPP Ping (XEP-0199, namespace urn:xmpp:ping) for one connection. While the
 * connection is logged in, it sends a ping IQ to the server every ping interval and tells each
 * PingFailedListener when no answer (a result or an error) comes within Smack's packet reply
 * timeout. It also answers the pings the server sends, ignoring those that come closer together
 * than the minimum interval unless that flood protection is disabled. Loading the class gives
 * every connection made afterwards its PingManager.
 */
package org.jivesoftware.smackx.ping;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class PingManager {

    private static final String ELEMENT = "ping";
    private static final String NAMESPACE = "urn:xmpp:ping";

    /** Seconds between two pings until setPingIntervall says otherwise. */
    private static int sDefaultPingInterval = 1800;

    private static final Map<Connection, PingManager> INSTANCES = new WeakHashMap<Connection, PingManager>();

    private static final ScheduledExecutorService EXECUTOR = Executors.newSingleThreadScheduledExecutor(
            new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r, "Smack Ping");
                    thread.setDaemon(true);
                    return thread;
                }
            });

    static {
        ProviderManager.getInstance().addIQProvider(ELEMENT, NAMESPACE, new PingProvider());
        Connection.addConnectionCreationListener(new ConnectionCreationListener() {
            @Override
            public void connectionCreated(Connection connection) {
                getInstanceFor(connection);
            }
        });
    }

    private final WeakReference<Connection> mConnectionRef;
    private final Set<PingFailedListener> mPingFailedListeners = new CopyOnWriteArraySet<PingFailedListener>();
    private int mPingInterval = sDefaultPingInterval;
    /** Milliseconds; an incoming ping sooner than this after the last one answered is ignored. */
    private volatile long mPingMinDelta = 100;
    private long mLastIncomingPing;
    private ScheduledFuture<?> mPingTask;

    private PingManager(Connection connection) {
        mConnectionRef = new WeakReference<Connection>(connection);
        // Smack's PingManager also adds urn:xmpp:ping to the connection's service discovery
        // features; this stub only answers pings, so a disco#info query does not show ping
        // support.
        connection.addPacketListener(new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                answerPing((Ping) packet);
            }
        }, new PacketFilter() {
            @Override
            public boolean accept(Packet packet) {
                return packet instanceof Ping && ((Ping) packet).getType() == IQ.Type.GET;
            }
        });
        schedulePings();
    }

    /** The interval in seconds of the managers made from now on. */
    public static void setDefaultPingInterval(int pingInterval) {
        sDefaultPingInterval = pingInterval;
    }

    public static PingManager getInstanceFor(Connection connection) {
        synchronized (INSTANCES) {
            PingManager manager = INSTANCES.get(connection);
            if (manager == null) {
                manager = new PingManager(connection);
                INSTANCES.put(connection, manager);
            }
            return manager;
        }
    }

    /** Seconds between two pings to the server; 0 or less stops the pings. */
    public void setPingIntervall(int pingInterval) {
        synchronized (this) {
            mPingInterval = pingInterval;
        }
        schedulePings();
    }

    /** Milliseconds that must pass between two answered pings from the server. */
    public void setPingMinimumInterval(long pingMinDelta) {
        mPingMinDelta = pingMinDelta;
    }

    /** Answers every ping from the server, however close together they come. */
    public void disablePingFloodProtection() {
        setPingMinimumInterval(-1);
    }

    public void registerPingFailedListener(PingFailedListener listener) {
        mPingFailedListeners.add(listener);
    }

    public void unregisterPingFailedListener(PingFailedListener listener) {
        mPingFailedListeners.remove(listener);
    }

    private synchronized void schedulePings() {
        if (mPingTask != null) {
            mPingTask.cancel(false);
            mPingTask = null;
        }
        if (mPingInterval > 0) {
            mPingTask = EXECUTOR.scheduleWithFixedDelay(new PingTask(this), mPingInterval, mPingInterval,
                    TimeUnit.SECONDS);
        }
    }

    private synchronized void stopPings() {
        if (mPingTask != null) {
            mPingTask.cancel(false);
            mPingTask = null;
        }
    }

    /** Sends one ping to the server and tells the listeners when no answer comes. */
    private void pingServer() {
        Connection connection = mConnectionRef.get();
        if (connection == null) {
            stopPings();
            return;
        }
        if (!connection.isAuthenticated()) {
            return;
        }
        Ping ping = new Ping();
        ping.setType(IQ.Type.GET);
        ping.setTo(connection.getServiceName());
        PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(ping.getPacketID()));
        Packet reply;
        try {
            connection.sendPacket(ping);
            reply = collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
        } finally {
            collector.cancel();
        }
        if (reply == null) {
            for (PingFailedListener listener : mPingFailedListeners) {
                listener.pingFailed();
            }
        }
    }

    private void answerPing(Ping ping) {
        Connection connection = mConnectionRef.get();
        if (connection == null) {
            return;
        }
        long minDelta = mPingMinDelta;
        synchronized (this) {
            long now = System.currentTimeMillis();
            if (minDelta > 0 && now - mLastIncomingPing < minDelta) {
                return;
            }
            mLastIncomingPing = now;
        }
        connection.sendPacket(IQ.createResultIQ(ping));
    }

    /** Holds its manager weakly, so a dropped connection stops its own pings. */
    private static final class PingTask implements Runnable {

        private final WeakReference<PingManager> mManagerRef;

        PingTask(PingManager manager) {
            mManagerRef = new WeakReference<PingManager>(manager);
        }

        @Override
        public void run() {
            PingManager manager = mManagerRef.get();
            if (manager == null) {
                // An exception ends a fixed-delay schedule.
                throw new IllegalStateException("ping manager gone");
            }
            try {
                manager.pingServer();
            } catch (RuntimeException e) {
                // a failed send is seen by the connection's own listeners; keep pinging
            }
        }
    }

    /** The ping IQ: <ping xmlns='urn:xmpp:ping'/>. */
    private static final class Ping extends IQ {

        @Override
        public String getChildElementXML() {
            return "<" + ELEMENT + " xmlns='" + NAMESPACE + "'/>";
        }
    }

    private static final class PingProvider implements IQProvider {

        @Override
        public IQ parseIQ(XmlPullParser parser) throws Exception {
            int depth = parser.getDepth();
            int event = parser.getEventType();
            while (!(event == XmlPullParser.END_TAG && parser.getDepth() == depth)
                    && event != XmlPullParser.END_DOCUMENT) {
                event = parser.next();
            }
            return new Ping();
        }
    }
}
