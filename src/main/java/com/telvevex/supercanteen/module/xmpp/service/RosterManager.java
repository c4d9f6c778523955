/*
 * Gives static access to the logged-in user's roster: contact lookups, adding and removing
 * contacts, and roster listeners. The roster is obtained when XMPPLoginUtil reports the user
 * online, through a listener registered in the static initializer. Until then, lookups return
 * false, null, zero or an empty collection. Listeners added before that moment are held in a set
 * and moved onto the roster in online().
 */
package com.telvevex.supercanteen.module.xmpp.service;

import android.util.Log;

import com.telvevex.supercanteen.module.xmpp.XMPPLoginUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.XMPPException;

public class RosterManager {
    private static final String TAG = "RosterManager";
    /**
     * Null until the first online() call. After that it is replaced only when an
     * IllegalStateException occurs in online() while the user is still logged in.
     */
    private static Roster mRoster;
    /*
     * mRoster 生成前添加的 Listener 先缓存于此，待 mRoster 生成后再注册进去
     */
    private static Set<RosterListener> offlineRosterListeners = new CopyOnWriteArraySet<RosterListener>();
    private static final XMPPLoginUtil.OnlineStateListener mOnlineStatusListener = new XMPPLoginUtil.OnlineStateListener() {

        @Override
        public void online() {
            try {
                // The roster is fetched only once. Later online() calls reuse it and just reload
                // it.
                if (null == mRoster) {
                    mRoster = XMPPLoginUtil.activeConnection().getRoster();
                }
                // Pending listeners are attached before the reload runs. The cache is then cleared
                // so they are not attached twice.
                if (!offlineRosterListeners.isEmpty()) {
                    for (RosterListener listener : offlineRosterListeners) {
                        mRoster.addRosterListener(listener);
                    }
                    offlineRosterListeners.clear();
                }

                mRoster.reload();
            } catch (IllegalStateException e) {

                // On IllegalStateException, if the user is still logged in, the roster is taken
                // again from the active connection and reloaded.
                if (XMPPLoginUtil.isLogined()) {
                    try {
                        mRoster = XMPPLoginUtil.activeConnection().getRoster();
                        mRoster.reload();
                    } catch (RuntimeException e1) {
                        e1.printStackTrace();
                    }
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
            }

        }

        @Override
        public void offline(String tips) {
        }

        @Override
        public void progress(String tips, int level) {
        }

    };

    static {
        Connection.addConnectionCreationListener(new ConnectionCreationListener() {
            @Override
            public void connectionCreated(Connection connection) {
            }
        });
        XMPPLoginUtil.addOnlineStateListener(mOnlineStatusListener);
    }

    public static void addRosterListener(RosterListener rosterListener) {
        if (rosterListener == null) {
            return;
        }
        // Listeners added before the roster exists are queued, and the set ignores duplicates.
        if (mRoster != null) {
            mRoster.addRosterListener(rosterListener);
        } else {
            offlineRosterListeners.add(rosterListener);
        }
    }

    public static void removeRosterListener(RosterListener rosterListener) {
        // Removing from both places covers a listener added either before or after the roster
        // existed.
        offlineRosterListeners.remove(rosterListener);
        if (mRoster != null) {
            mRoster.removeRosterListener(rosterListener);
        }
    }

    public static boolean hasUser(String userJid) {
        if (null == mRoster) {
            return false;
        }
        return mRoster.contains(userJid);
    }

    public static RosterEntry getRosterEntry(String jid) {
        if (null != mRoster) {
            return mRoster.getEntry(jid);
        }

        return null;
    }

    public static int getRosterEntryCount() {
        if (null != mRoster) {
            return mRoster.getEntryCount();
        }
        return 0;
    }

    public static Collection<RosterEntry> getRosterEntries() {
        if (null != mRoster) {
            return mRoster.getEntries();
        } else {
            return Collections.emptyList();
        }
    }
    
    /**
     * Adds userJid to the roster with the given nickname and no groups. A contact already present
     * counts as success. False is returned when not logged in or when creation throws, and the
     * exception is only printed.
     */
    public static boolean payAttention(String userJid, String nickname) {
        boolean result = false;

        if (!XMPPLoginUtil.isLogined()) {
            Log.d(TAG, "关注用户" + userJid + "失败，XMPP 未登录");
        } else if (mRoster.contains(userJid)) {
            result = true;
        } else {
            try {
                mRoster.createEntry(userJid, nickname, null);
                result = true;
            } catch (XMPPException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
    
    /**
     * A jid that is not in the roster counts as already removed and returns true.
     */
    public static boolean cancelPayAttention(String userJid) {
        boolean result = false;

        if (!XMPPLoginUtil.isLogined()) {
            Log.d(TAG, "取消关注用户" + userJid + "失败，XMPP 未登录");
        } else if (!mRoster.contains(userJid)) {
            result = true;
        } else {
            try {
                mRoster.removeEntry(mRoster.getEntry(userJid));
                result = true;
            } catch (XMPPException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }

        return result;
    }
}
