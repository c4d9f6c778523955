/*
 * The stand-in backend's forum endpoints (/forum/*) (see StubServer).
 */
package stubserver;

import java.util.Map;

public class ForumApi {

    private final Store mStore;

    public ForumApi(Store store) {
        mStore = store;
    }

    void register(Map<String, StubServer.Endpoint> endpoints) {
    }
}
