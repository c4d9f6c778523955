/*
 * The stand-in backend's canteen, merchant, dish, order, payment, carry-task, stone and share endpoints (see StubServer).
 */
package stubserver;

import java.util.Map;

public class OrderApi {

    private final Store mStore;

    public OrderApi(Store store) {
        mStore = store;
    }

    void register(Map<String, StubServer.Endpoint> endpoints) {
    }
}
