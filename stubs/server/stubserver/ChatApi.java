/*
 * Part of the stand-in backend (see StubServer): the chat-related endpoints (/roster/*,
 * /im/saveImage.action) and the users' XMPP accounts.
 */
package stubserver;

import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Map;

public class ChatApi {

    /** The XMPP server the manifest names (chat_xmpp_domain, chat.xmpp.port). */
    static final String XMPP_HOST = "127.0.0.1";
    static final int XMPP_PORT = 5222;
    static final String XMPP_DOMAIN = "localhost";
    /** The password the app logs every user into XMPP with (AccountManagerService.getActiveImAccount). */
    static final String IM_PASSWORD = "IM_PASSWORD_PLACEHOLDER";

    private static ClassLoader sXmppLoader;

    private final Store mStore;

    public ChatApi(Store store) {
        mStore = store;
    }

    void register(Map<String, StubServer.Endpoint> endpoints) {
    }

    /**
     * Creates the user's XMPP account, as the real backend does when it registers a user. A chat
     * server that can't be reached is logged and leaves the registration as it is. Smack runs in
     * a class loader of its own, as in the backend's own process: in tests the backend shares the
     * JVM with the app, whose ConnectionCreationListeners would take this connection for the
     * app's.
     */
    public static void createXmppAccount(String username) {
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        try {
            ClassLoader loader = xmppLoader();
            thread.setContextClassLoader(loader);
            boolean created = (Boolean) loader.loadClass("stubserver.ChatXmpp")
                    .getMethod("createAccount", String.class, int.class, String.class, String.class, String.class)
                    .invoke(null, XMPP_HOST, XMPP_PORT, XMPP_DOMAIN, username, IM_PASSWORD);
            StubServer.log("xmpp account " + username + "@" + XMPP_DOMAIN + (created ? " created" : " exists"));
        } catch (InvocationTargetException e) {
            StubServer.log("xmpp account " + username + " not created: " + e.getCause());
        } catch (Exception e) {
            StubServer.log("xmpp account " + username + " not created: " + e);
        } finally {
            thread.setContextClassLoader(previous);
        }
    }

    private static synchronized ClassLoader xmppLoader() throws Exception {
        if (sXmppLoader == null) {
            sXmppLoader = new URLClassLoader(new URL[] { root("stubserver/ChatXmpp.class"),
                    root("org/jivesoftware/smack/XMPPConnection.class"),
                    root("org/jivesoftware/smackx/ServiceDiscoveryManager.class") }, ClassLoader.getSystemClassLoader().getParent());
        }
        return sXmppLoader;
    }

    /** The class path entry (folder or jar) that holds the resource. */
    private static URL root(String resource) throws Exception {
        String url = ChatApi.class.getClassLoader().getResource(resource).toString();
        if (url.startsWith("jar:")) {
            return new URL(url.substring(4, url.indexOf("!/")));
        }
        return new URL(url.substring(0, url.length() - resource.length()));
    }
}
