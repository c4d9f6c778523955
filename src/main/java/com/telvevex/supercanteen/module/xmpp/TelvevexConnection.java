/*
 * Smack connection subclass that converts incoming Message and Presence packets to the app's own
 * types before any listener or collector sees them. Listeners are wrapped when registered, and a
 * map from each original to its wrapper lets removal find what was really registered. Collectors
 * are created as subclasses that convert each packet in processPacket. Other packet types pass
 * through unchanged.
 */
package com.telvevex.supercanteen.module.xmpp;

import com.telvevex.supercanteen.module.xmpp.message.TelvevexChatMessage;
import com.telvevex.supercanteen.module.xmpp.message.TelvevexPresence;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;

/**
 * <em>XMPPConnection whose listeners and collectors receive incoming messages as
 * TelvevexChatMessage and presences as TelvevexPresence.</em> Smack's packet reader builds plain
 * Message and Presence objects; each listener (ChatManager, MultiUserChat, the roster, ...) and
 * each collector (OfflineMessageManager, ...) gets them converted here.
 */
public class TelvevexConnection extends XMPPConnection {

    /**
     * A ConcurrentHashMap allows registration and removal from any thread without outside locking.
     * Adding the same listener again replaces its entry with the newer wrapper.
     */
    private final Map<PacketListener, PacketListener> mListenerWrappers =
            new ConcurrentHashMap<PacketListener, PacketListener>();

    public TelvevexConnection(ConnectionConfiguration config) {
        super(config);
    }

    /**
     * Message is checked before Presence. Anything else, such as an IQ packet, is returned as it
     * is.
     */
    private static Packet convert(Packet packet) {
        if (packet instanceof Message) {
            return TelvevexChatMessage.valueOf((Message) packet);
        } else if (packet instanceof Presence) {
            return TelvevexPresence.valueOf((Presence) packet);
        }
        return packet;
    }

    @Override
    public void addPacketListener(final PacketListener packetListener, PacketFilter packetFilter) {
        PacketListener wrapper = new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                packetListener.processPacket(convert(packet));
            }
        };
        mListenerWrappers.put(packetListener, wrapper);
        // The superclass receives the wrapper, not the caller's listener, which is why removal
        // must look the wrapper up.
        super.addPacketListener(wrapper, packetFilter);
    }

    @Override
    public void removePacketListener(PacketListener packetListener) {
        PacketListener wrapper = mListenerWrappers.remove(packetListener);
        // A listener never added through this class has no wrapper and is passed on unchanged.
        super.removePacketListener(wrapper != null ? wrapper : packetListener);
    }

    @Override
    public PacketCollector createPacketCollector(PacketFilter packetFilter) {
        PacketCollector collector = new PacketCollector(this, packetFilter) {
            @Override
            protected synchronized void processPacket(Packet packet) {
                super.processPacket(convert(packet));
            }
        };
        // This method never calls super.createPacketCollector, so it must add the collector to the
        // connection's collectors list itself; without that step the collector would receive no
        // packets.
        collectors.add(collector);
        return collector;
    }
}
