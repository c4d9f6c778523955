/*
 * The stand-in backend's chat-related endpoints (/roster/*) and the XMPP accounts (see StubServer).
 */
package stubserver;

import java.util.Map;

public class ChatApi {

    private final Store mStore;

    public ChatApi(Store store) {
        mStore = store;
    }

    void register(Map<String, StubServer.Endpoint> endpoints) {
    }
}
