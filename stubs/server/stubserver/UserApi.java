/*
 * The stand-in backend's user profile, school, upload, update and misc endpoints (see StubServer).
 */
package stubserver;

import java.util.Map;

public class UserApi {

    private final Store mStore;

    public UserApi(Store store) {
        mStore = store;
    }

    void register(Map<String, StubServer.Endpoint> endpoints) {
    }
}
