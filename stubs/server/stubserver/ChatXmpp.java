/*
 * Part of the stand-in backend (see StubServer): its side of the chat server. It creates a user's
 * account on the XMPP server (Prosody) by in-band registration (XEP-0077) when the backend
 * registers that user. ChatApi loads this class and Smack in a class loader of their own (see
 * ChatApi.createXmppAccount).
 */
package stubserver;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;

public class ChatXmpp {

    /** Creates the account and returns true; an account that already exists is left as it is (false). */
    public static boolean createAccount(String host, int port, String domain, String username, String password)
            throws XMPPException {
        ConnectionConfiguration config = new ConnectionConfiguration(host, port, domain);
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        config.setSASLAuthenticationEnabled(true);
        config.setReconnectionAllowed(false);
        config.setRosterLoadedAtLogin(false);
        XMPPConnection connection = new XMPPConnection(config);
        connection.connect();
        try {
            connection.getAccountManager().createAccount(username, password);
            return true;
        } catch (XMPPException e) {
            if (e.getXMPPError() == null || !"conflict".equals(e.getXMPPError().getCondition())) {
                throw e;
            }
            return false;
        } finally {
            connection.disconnect();
        }
    }
}
