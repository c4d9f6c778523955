/*
 * XmppPeer connects a second account to the local XMPP server and queues every Message it
 * receives. With it, tests can send chat texts and images as another phone would and wait for
 * replies. The connect step first takes the app's connection-creation listeners out of Smack's
 * static set and puts them back afterwards. That way the app's classes never bind to this
 * connection. The message listener is added before login, so messages the server sends right after
 * login are not lost. nextText and nextWith read the queue and throw away what they skip.
 */
package com.telvevex.supercanteen.module.xmpp;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;

/**
 * A second chat user on its own Smack connection to Prosody, standing for another phone. The app's
 * classes keep the last connection made in the JVM (static ConnectionCreationListeners), so this
 * one is made while those listeners are set aside.
 */
final class XmppPeer {

    /**
     * Service name of the server, used for every JID built by jid().
     */
    static final String DOMAIN = "localhost";
    /**
     * Every peer logs in to XMPP with this one password, whatever password the account was
     * registered with in the backend.
     */
    static final String IM_PASSWORD = "IM_PASSWORD_PLACEHOLDER";

    final XMPPConnection connection;
    /**
     * Filled by the listener set up in the constructor, in arrival order; nextText and nextWith
     * take messages out and drop those they skip.
     */
    final BlockingQueue<Message> messages = new LinkedBlockingQueue<Message>();

    private XmppPeer(String username, String resource) throws Exception {
        // Plain TCP to the local server on port 5222, with TLS turned off on the next line.
        ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", 5222, DOMAIN);
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        // Login then sends an available presence, so the server treats the peer as online and
        // sends it messages.
        config.setSendPresence(true);
        connection = new XMPPConnection(config);
        // Connects before the listener and the login below; see connectUnseen for why not
        // connection.connect() directly.
        connectUnseen(connection);
        // The filter only lets Message stanzas through, so the cast below cannot fail.
        connection.addPacketListener(new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                messages.add((Message) packet);
            }
        }, new PacketTypeFilter(Message.class));
        // Logs in only after the listener is in place, so messages the server sends right after
        // login, such as stored ones, reach the queue.
        connection.login(username, IM_PASSWORD, resource);
    }

    static XmppPeer login(String username) throws Exception {
        // Uses the resource "peer", so the peer does not collide with another session of the same
        // account.
        return new XmppPeer(username, "peer");
    }

    /**
     * Lets a test choose the resource, for example to log the same account in as a second device.
     */
    static XmppPeer login(String username, String resource) throws Exception {
        return new XmppPeer(username, resource);
    }

    static String jid(String username) {
        return username + "@" + DOMAIN;
    }

    void sendText(String username, String text) {
        sendText(username, text, null);
    }

    /** Sends a chat text, in the conversation with that thread id when it is not null. */
    void sendText(String username, String text, String thread) {
        Message message = new Message(jid(username), Message.Type.chat);
        message.setBody(text);
        // With a null thread the message is sent with no thread element.
        message.setThread(thread);
        connection.sendPacket(message);
    }

    /**
     * Sends a chat image as the app writes it (a &lt;pieces&gt; extension with an &lt;image/&gt;), in the
     * conversation with that thread id when it is not null.
     */
    void sendImage(String username, final String src, String thread) {
        Message message = new Message(jid(username), Message.Type.chat);
        message.setThread(thread);
        message.addExtension(new PacketExtension() {
            public String getElementName() {
                return "pieces";
            }

            public String getNamespace() {
                return "telvevex:message:pieces";
            }

            public String toXML() {
                // Each call writes a new random uid; the image size is always 120 by 90 and alt is
                // empty.
                return "<pieces xmlns=\"telvevex:message:pieces\" uid=\"" + java.util.UUID.randomUUID()
                        + "\"><image src=\"" + src + "\" width=\"120\" height=\"90\" alt=\"\" /></pieces>";
            }
        });
        connection.sendPacket(message);
    }

    /** The next message with an extension of that namespace, or null after ten seconds. */
    Message nextWith(String namespace) throws InterruptedException {
        // Messages without the extension are taken from the queue and lost. Math.max keeps each
        // wait at 1 ms or more, so once the ten seconds are over the loop stops as soon as the
        // queue is empty.
        long end = System.currentTimeMillis() + 10000;
        Message message;
        do {
            message = messages.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
        } while (message != null && message.getExtension(namespace) == null);
        return message;
    }

    /** The next message with a body, waiting ten seconds at most. */
    Message nextText() throws InterruptedException {
        return nextText(10000);
    }

    /** The next message with a body, or null after that many milliseconds. */
    Message nextText(long timeoutMillis) throws InterruptedException {
        // For example, with 10000 ms and a body-less message arriving at 9.9 s, the message is
        // dropped, and the next poll waits about 100 ms before giving null.
        long end = System.currentTimeMillis() + timeoutMillis;
        Message message;
        do {
            message = messages.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
        } while (message != null && message.getBody() == null);
        return message;
    }

    void close() {
        // Used from test tearDown methods.
        connection.disconnect();
    }

    @SuppressWarnings("unchecked")
    private static synchronized void connectUnseen(XMPPConnection connection) throws Exception {
        Field field = Connection.class.getDeclaredField("connectionEstablishedListeners");
        field.setAccessible(true);
        Set<ConnectionCreationListener> listeners = (Set<ConnectionCreationListener>) field.get(null);
        List<ConnectionCreationListener> appListeners = new ArrayList<ConnectionCreationListener>();
        for (ConnectionCreationListener listener : listeners) {
            if (listener.getClass().getName().startsWith("com.telvevex.")) {
                appListeners.add(listener);
            }
        }
        listeners.removeAll(appListeners);
        try {
            connection.connect();
        } finally {
            listeners.addAll(appListeners);
        }
    }
}
