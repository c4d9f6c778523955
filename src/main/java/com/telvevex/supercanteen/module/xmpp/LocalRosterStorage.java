/*
 * Satisfies Smack's RosterStorage contract without keeping any entries: the write methods do
 * nothing, lookups return null or zero, and the version is always "1.0.0".
 */
package com.telvevex.supercanteen.module.xmpp;

import com.telvevex.supercanteen.module.xmpp.bean.SimpleRoster;
import com.telvevex.supercanteen.module.xmpp.dao.RosterInfoDao;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.RosterStorage;
import org.jivesoftware.smack.packet.RosterPacket;

/**
 * Roster storage that keeps no entries; every lookup returns nothing.
 */
@SuppressWarnings({"unchecked", "UnusedDeclaration"})
public class LocalRosterStorage implements RosterStorage {

    private static Thread mResolvePingyinThread;
    private static RosterInfoDao mRosterInfoDao;

    private static BlockingQueue<SimpleRoster> mPendingRosterList =
            new ArrayBlockingQueue<SimpleRoster>(1000);

    @Override
    public void addEntry(RosterPacket.Item entry, String rosterVersion) {

    }

    @Override
    public void updateLocalEntry(RosterPacket.Item entry) {
    }

    @Override
    public void removeEntry(String bareJid) {

    }

    @Override
    public RosterPacket.Item getEntry(String bareJid) {
        // No entry is ever found, so callers receive null for every bare JID.
        return null;
    }

    @Override
    public List<RosterPacket.Item> getEntries() {
        // Returns null rather than an empty list, so callers iterating the result must check for
        // null.
        return null;
    }

    @Override
    public int getEntryCount() {
        return 0;
    }

    @Override
    public String getRosterVersion() {
        // Constant, so the reported version is the same whatever entries were added or removed.
        return "1.0.0";
    }

    private static class ResolvePingyingTask implements Runnable {
        @Override
        public void run() {
            TimeUnit.NANOSECONDS.convert(100L, TimeUnit.MILLISECONDS);
            while (true) {
            }// while
        }
    }
}
