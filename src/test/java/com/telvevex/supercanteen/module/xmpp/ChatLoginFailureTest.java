/*
 * Checks the login-failure path. The app user logs in normally, and then the same credentials are
 * used through XmppPeer to delete the user's XMPP account. The service intent that LoginUI queued
 * is captured, and a ChatUI is opened before the service is started by hand, so the failure is
 * reported while a chat is on screen. The test waits for the failure toast and checks that
 * XMPPLoginUtil still reports the user offline.
 */
package com.telvevex.supercanteen.module.xmpp;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.telvevex.supercanteen.TestBackend;
import com.telvevex.supercanteen.common.utils.UiUtil;
import com.telvevex.supercanteen.module.xmpp.service.TelvevexChatService;
import com.telvevex.supercanteen.module.xmpp.ui.ChatUI;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChatLoginFailureTest {

    @After
    public void tearDown() throws Exception {
        ChatSession.logoutXmpp();
    }

    /**
     * A user whose chat account the server refuses is told the login failed (the open chat shows
     * it; Smack 3.2.1 words the SASL failure as "SASL authentication PLAIN failed: ...", which the
     * service's check for a wrong password does not match) and stays offline.
     */
    @Test
    public void refusedLoginIsReported() throws Exception {
        Activity login = ChatSession.loginApp("13900800025");
        XmppPeer account = XmppPeer.login("13900800025");
        // Deleting the account over a separate connection makes the service's later login with the
        // same credentials fail.
        account.connection.getAccountManager().deleteAccount();
        account.close();
        Intent loginService = null;
        // Drains every queued started service and keeps the last one aimed at TelvevexChatService,
        // leaving the queue empty.
        for (Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(); i != null;
                i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) {
            if (i.getComponent() != null && TelvevexChatService.class.getName().equals(i.getComponent().getClassName())) {
                loginService = i;
            }
        }
        UiUtil.launchChatUI(login, XmppPeer.jid("13900800026"), "小钱", true);
        Robolectric.buildActivity(ChatUI.class, shadowOf(login).getNextStartedActivity()).setup();

        // Runs the service's start command once, with no flags and start id 1, which attempts the
        // XMPP login.
        Robolectric.buildService(TelvevexChatService.class, loginService).create().startCommand(0, 1);
        TestBackend.idleUntil(() -> "登录失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(XMPPLoginUtil.isLogined());
    }
}
