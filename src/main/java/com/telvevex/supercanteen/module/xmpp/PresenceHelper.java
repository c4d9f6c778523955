/*
 * Changes the user's presence on the XMPP server from a CommonThreadPool worker and reports the
 * result to a Handler. Going available while logged out starts TelvevexChatService with the login
 * action and defers sending to a one-shot online listener. Going offline while logged out only
 * reports to the handler. In the remaining cases the packet is sent on the active connection and
 * then reported.
 */
package com.telvevex.supercanteen.module.xmpp;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.telvevex.supercanteen.application.SuperCanteenApplication;
import com.telvevex.supercanteen.common.utils.CommonThreadPool;
import com.telvevex.supercanteen.module.xmpp.service.TelvevexChatService;

import org.jivesoftware.smack.packet.Presence;

/**
 * switch user's presence in xmpp server
 * notify the handler to update ui
 */
@SuppressWarnings({"UnusedDeclaration"})
public class PresenceHelper {

    private static final String LOG_TAG = "PresenceHelper";

    // Sent as the Message's what value, with the Presence as its obj.
    public static final int MSG_PRESENCE_UPDATED = 0x00;

    public static final void updatePresence(final Presence presence, final Handler handler) {
        CommonThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    if (Presence.Type.available == presence.getType()) { // online
                        if (!XMPPLoginUtil.isLogined()) { // goto wakeup chat service and update
                            XMPPLoginUtil.OnlineStateListener localOnlineStateListener =
                                    new XMPPLoginUtil.OnlineStateListener() {
                                        @Override
                                        public void progress(String action, int remaining) {

                                        }

                                        @Override
                                        public void online() {
                                            // The listener removes itself first so it fires once;
                                            // in this path only the packet is sent and the handler
                                            // is not told.
                                            XMPPLoginUtil.removeOnlineStateListener(this);
                                            XMPPLoginUtil.activeConnection().sendPacket(presence);
                                        }

                                        @Override
                                        public void offline(String reason) {
                                            // A failed login drops the listener without sending
                                            // the presence.
                                            XMPPLoginUtil.removeOnlineStateListener(this);
                                        }
                                    };
                            // Registered before the service starts, so an online event raised
                            // during login is not missed.
                            XMPPLoginUtil.addOnlineStateListener(localOnlineStateListener);

                            Context context = SuperCanteenApplication.getApplication().getApplicationContext();
                            Intent intent = new Intent(context, TelvevexChatService.class);
                            intent.setAction("android.intent.action.login");
                            context.startService(intent);

                            // the presence is sent by the listener once we are online
                            return;
                        }
                    } else { // offline
                        if (!XMPPLoginUtil.isLogined()) {
                            // Nothing is sent, since there is no session to leave; the handler
                            // still receives the presence.
                            Message.obtain(handler, MSG_PRESENCE_UPDATED, presence).sendToTarget();
                            return;
                        }
                    }

                    // update presence
                    XMPPLoginUtil.activeConnection().sendPacket(presence);
                    Message.obtain(handler, MSG_PRESENCE_UPDATED, presence).sendToTarget();
                } catch (Exception e) {
                    // On any exception the handler receives nothing; only this log line records
                    // the failure.
                    Log.e(LOG_TAG, "Error updating user presence:" + presence.getType());
                }
            }
        });
    }

}
