/*
 * Stand-in for RosterStorage, an interface of the Android port of Smack that Smack 3.2.1 (the
 * served library) lacks: a local store of the roster's entries and its version, so that a
 * versioned roster need not be fetched whole at each login.
 */
package org.jivesoftware.smack;

import org.jivesoftware.smack.packet.RosterPacket;

import java.util.List;

public interface RosterStorage {

    /** Adds or replaces an entry, and records the roster version that came with it. */
    void addEntry(RosterPacket.Item entry, String rosterVersion);

    /** Replaces an entry without changing the roster version. */
    void updateLocalEntry(RosterPacket.Item entry);

    void removeEntry(String bareJid);

    RosterPacket.Item getEntry(String bareJid);

    List<RosterPacket.Item> getEntries();

    int getEntryCount();

    String getRosterVersion();
}
