/*
 * Helpers shared by Robolectric tests that drive the app against a local StubServer. server() must
 * run before any request: it starts the server once per JVM on the port in the app's meta-data. On
 * each new test application it also destroys activities left from the previous test and resets
 * SemaphoreUtil's thread lock and DialogUtil's dialogs. send runs an app request through
 * AbstractAsyncRequest and idles the main looper until its Reply is done, while post sends JSON to
 * the server directly. register, login and openMain build on one another in that order.
 */
package com.telvevex.supercanteen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import com.telvevex.supercanteen.application.AppMetadata;
import com.telvevex.supercanteen.common.Constants;
import com.telvevex.supercanteen.common.http.AbstractAsyncRequest;
import com.telvevex.supercanteen.common.http.AbstractHttpRequest;
import com.telvevex.supercanteen.common.http.HttpRequestCallbackAdapter;
import com.telvevex.supercanteen.common.http.AbstractAsyncRequest.ParseType;
import com.telvevex.supercanteen.module.school.domain.LoadSchoolListRequest;
import com.telvevex.supercanteen.module.user.domain.ObtainVerifyCodeRequest;
import com.telvevex.supercanteen.module.user.domain.RegisterRequest;
import com.telvevex.supercanteen.module.user.domain.RegisterResult;
import com.telvevex.supercanteen.module.user.ui.LoginUI;

import com.google.gson.JsonObject;
import com.telvevex.supercanteen.common.utils.DialogUtil;
import com.telvevex.supercanteen.common.utils.SemaphoreUtil;
import com.google.gson.JsonParser;
import com.telvevex.supercanteen.module.school.domain.SchoolInfo;
import com.telvevex.supercanteen.module.user.service.impl.SchoolProviderManager;
import com.telvevex.supercanteen.module.user.service.impl.UserServiceImpl;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.List;

import stubserver.StubServer;

/** Starts the stand-in backend once, on the port the manifest's meta-data names, and waits for replies. */
public final class TestBackend {

    /**
     * One server for the JVM; every test reuses it and its store.
     */
    private static StubServer sServer;

    /**
     * The application seen last; a different one means a new test has begun.
     */
    private static android.app.Application sApplication;
    /**
     * An identity set, so activities are tracked by instance, whatever their equals does.
     */
    private static final java.util.Set<android.app.Activity> sLiveActivities =
            java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<android.app.Activity, Boolean>());

    /** Keeps track of the activities of this test that are not destroyed yet. */
    private static final class LiveActivities implements android.app.Application.ActivityLifecycleCallbacks {
        /**
         * Registered on each test's application by server(), so only activities created after that
         * call are tracked.
         */
        public void onActivityCreated(android.app.Activity a, android.os.Bundle b) {
            sLiveActivities.add(a);
        }

        public void onActivityDestroyed(android.app.Activity a) {
            sLiveActivities.remove(a);
        }

        public void onActivityStarted(android.app.Activity a) {
        }

        public void onActivityResumed(android.app.Activity a) {
        }

        public void onActivityPaused(android.app.Activity a) {
        }

        public void onActivityStopped(android.app.Activity a) {
        }

        public void onActivitySaveInstanceState(android.app.Activity a, android.os.Bundle b) {
        }
    }

    public static synchronized StubServer server() {
        // Compared by reference; sApplication starts null, so the first call always takes this
        // branch.
        if (sApplication != RuntimeEnvironment.getApplication()) {
            // A new test is a new process, but Robolectric keeps the earlier test's activities alive
            // (registered in the app's static listeners) and reuses the main thread: destroy them, as
            // the old process would have ended, and drop the lock and progress dialog left bound to
            // the thread.
            for (android.app.Activity activity : new java.util.ArrayList<android.app.Activity>(sLiveActivities)) {
                try {
                    destroy(activity);
                } catch (RuntimeException e) {
                    // An activity that can't be destroyed in the new process is left behind.
                }
            }
            // Cleared even for activities whose destroy threw, so they are not tried again.
            sLiveActivities.clear();
            sApplication = RuntimeEnvironment.getApplication();
            // Each application gets its own callback; the one on the old application stays there.
            sApplication.registerActivityLifecycleCallbacks(new LiveActivities());
            com.telvevex.supercanteen.common.utils.SemaphoreUtil.clearThreadLock();
            com.telvevex.supercanteen.common.utils.DialogUtil.dropDialogs();
        }
        // Started only on first use; a failure to bind becomes an unchecked exception that fails
        // the test.
        if (sServer == null) {
            try {
                // Only the port of the configured base URI is used.
                sServer = StubServer.start(java.net.URI.create(AppMetadata.getApplicationMetaData(
                        Constants.APP_METADATA_SERVER_BASE_URI)).getPort());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return sServer;
    }

    /** Runs the main looper until the condition holds, for at most twenty seconds. */
    public static void idleUntil(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // The condition is checked before any idling, so one that already holds returns at once.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            // Fails the test with "timed out" once twenty seconds have passed.
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            // The short sleep gives background threads time to post their results to the looper.
            Thread.sleep(10);
        }
    }

    /**
     * Waits until no screen has held the main thread's load lock (SemaphoreUtil's thread lock) for
     * 300 ms, as a user waits for the loading to stop before the next tap.
     */
    public static void settle() throws Exception {
        // An array so the lambda can change it; 0 means the lock was busy at the last check.
        long[] freeSince = {0};
        idleUntil(() -> {
            // A failed tryThreadLock means a screen holds the lock, and the 300 ms count starts
            // over.
            if (!SemaphoreUtil.tryThreadLock()) {
                freeSince[0] = 0;
                return false;
            }
            SemaphoreUtil.releaseIfNecessaryForThreadLock();
            if (freeSince[0] == 0) {
                freeSince[0] = System.currentTimeMillis();
            }
            // Done only when the lock has been free at every check for 300 ms in a row.
            return System.currentTimeMillis() - freeSince[0] >= 300;
        });
    }

    /** A callback that records what the request delivered. */
    public static class Reply<T> extends HttpRequestCallbackAdapter<T> {
        /**
         * Volatile, because idleUntil's loop reads it while the callbacks write it.
         */
        public volatile boolean done;
        public T object;
        public List<T> list;
        /**
         * Stays 0 unless notifyTimeout or notifyError sets it; register asserts on this.
         */
        public int errorCode;
        public String errorMessage;

        @Override
        public void notifyPrimitiveResult(String message, T result) {
            object = result;
            done = true;
        }

        @Override
        public void notifySingleObject(T obj) {
            object = obj;
            done = true;
        }

        @Override
        public void notifyObjectList(int page, int pageSize, int totalPages, List<T> objs) {
            list = objs;
            done = true;
        }

        @Override
        public void notifySuccess() {
            done = true;
        }

        @Override
        public void notifyTimeout() {
            // A timeout is recorded as -2, so it differs from the 0 of a success.
            errorCode = -2;
            done = true;
        }

        @Override
        public void notifyError(int code, String message) {
            errorCode = code;
            errorMessage = message;
            done = true;
        }
    }

    /** Sends a request as the app's callers do and waits for its reply. */
    public static <T> Reply<T> send(AbstractHttpRequest<T> request, AbstractAsyncRequest.ParseType type)
            throws Exception {
        // Makes sure the server is running and the previous test's leftovers are gone before the
        // request.
        server();
        final Reply<T> reply = new Reply<T>();
        // Handle, callback and parse type are all set before sendRequest is called.
        AbstractAsyncRequest<?, ?, T> handle = new AbstractAsyncRequest<Object, Object, T>(
                RuntimeEnvironment.getApplication(), request);
        handle.setHttpRequestCallback(reply);
        handle.setParseType(type);
        request.setRequestHandle(handle);
        request.sendRequest();
        // Waits at most twenty seconds; a reply that never comes fails the test.
        idleUntil(() -> reply.done);
        return reply;
    }

    /**
     * Registers a user through the app's requests, with the verify code the backend sent, the first
     * school of the backend's school list (as RegisterUI offers it) and a nickname ("同学" and the
     * number's last four digits; the account screen refuses to change a password without one).
     */
    public static RegisterResult register(String msisdn, String password) throws Exception {
        LoadSchoolListRequest schools = new LoadSchoolListRequest();
        schools.setMaxUpdateTime("");
        // An errored reply leaves list null and an empty one has no first item; either ends the
        // call with an exception.
        return register(msisdn, password, send(schools, ParseType.COLLECTION).list.get(0).getSchoolId());
    }

    /** Registers a user as register(msisdn, password) does, with the given school (0: none). */
    public static RegisterResult register(String msisdn, String password, long schoolId) throws Exception {
        // Reads the server's store directly, without a request.
        stubserver.Store.Student known = server().store.studentsByName.get(msisdn);
        if (known != null) {
            // A test run again after a failure finds its users registered by the first run.
            return new com.google.gson.Gson().fromJson(server().store.userInfo(known), RegisterResult.class);
        }
        // The same random string goes with both the code request and the registration.
        String random = "device-" + msisdn;
        ObtainVerifyCodeRequest codeRequest = new ObtainVerifyCodeRequest();
        codeRequest.setMsisdn(msisdn);
        codeRequest.setRandom(random);
        // A non-zero errorCode means the server refused to send a code.
        assertEquals(0, send(codeRequest, ParseType.PRIMITIVE).errorCode);
        RegisterRequest request = new RegisterRequest();
        request.setUsername(msisdn);
        request.setPassword(password);
        request.setMsisdn(msisdn);
        // The last four digits of the number, e.g. a number ending in 1234 gives 同学1234.
        request.setNickname("同学" + msisdn.substring(msisdn.length() - 4));
        request.setRandom(random);
        // The code is read from the server's store, where it was kept for this number.
        request.setVerifyCode(server().store.lastVerifyCode(msisdn));
        request.setSchoolId(schoolId);
        Reply<RegisterResult> reply = send(request, ParseType.SINGLE_OBJECT);
        // The server's message becomes the assertion text when registration fails.
        assertNull(reply.errorMessage, reply.errorMessage);
        return reply.object;
    }

    /** Types into the login form. */
    public static void fill(LoginUI login, String username, String password) {
        ((EditText) login.findViewById(R.id.username)).setText(username);
        ((EditText) login.findViewById(R.id.password)).setText(password);
    }

    /** School 1 of the backend's seed, as the app keeps it. */
    public static SchoolInfo school() {
        SchoolInfo school = new SchoolInfo();
        school.setId(1);
        school.setSchoolId(1);
        school.setSchoolName("南京大学");
        return school;
    }

    /** The logged-in user's id. */
    public static String userId() {
        // Reads the user the last login stored on the device, not the server.
        return new UserServiceImpl(RuntimeEnvironment.getApplication()).loadActiveUser().getUserId();
    }

    /** Posts JSON to the backend as a raw client would and returns the reply. */
    public static JsonObject post(String path, String json) throws IOException {
        // The base URI from the manifest meta-data plus the path, e.g. /student/setpaypwd.action.
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(
                AppMetadata.getApplicationMetaData(Constants.APP_METADATA_SERVER_BASE_URI) + path).openConnection();
        // With output enabled, writing the body makes the request a POST.
        c.setDoOutput(true);
        c.getOutputStream().write(json.getBytes("UTF-8"));
        // A status of 400 or more makes getInputStream throw; the reply must be a JSON object.
        try (java.io.InputStreamReader in = new java.io.InputStreamReader(c.getInputStream(), "UTF-8")) {
            return new JsonParser().parse(in).getAsJsonObject();
        }
    }

    /** Sets the user's pay password as SetUpToPayThePasswordTwo does. */
    public static void setPayPassword(String userId, String loginPassword, String payPassword) throws IOException {
        // Values go into the JSON text unescaped, so they must hold no quote or backslash;
        // RESULT_CODE "0" means success.
        assertEquals("0", post("/student/setpaypwd.action", "{\"USER_ID\":\"" + userId + "\",\"PAY_PWD\":\""
                + payPassword + "\",\"PASSWORD\":\"" + loginPassword + "\"}").get("RESULT_CODE").getAsString());
    }

    /** Buys a recharge product and pays it as Alipay would, notifying the backend of the payment. */
    public static void recharge(String userId, String productId) throws IOException {
        // The order id comes back as RESULT; the pay-info reply's RESULT is the order string, from
        // which alipayNotify takes the signature.
        String orderId = post("/order/user/addRechargeOrder.action", "{\"ORDER_INFO\":{\"USER\":{\"USER_ID\":\""
                + userId + "\"},\"DETAIL_LIST\":[{\"COUNT\":1,\"COMMODITY\":{\"COMMODITY_ID\":\"" + productId
                + "\"}}]}}").get("RESULT").getAsString();
        alipayNotify(orderId, post("/alipay/payOrderInfo.action", "{\"ORDER_ID\":\"" + orderId + "\"}")
                .get("RESULT").getAsString());
    }

    /** Places an unpaid order of one dish as the cart form does; returns its id. */
    public static String addOrder(String userId, int merchantId, String period, String dishId, int count)
            throws IOException {
        // Places the order with TODAY_OR_TOMORROW 0 and one detail line; here RESULT is an object
        // that holds ORDER_ID.
        return post("/order/user/addDishOrder.action", "{\"TODAY_OR_TOMORROW\":0,\"ORDER_INFO\":{\"USER\":{\"USER_ID\":\""
                + userId + "\"},\"MERCHANT\":{\"MERCHANT_ID\":" + merchantId + "},\"PERIOD\":\"" + period
                + "\",\"DETAIL_LIST\":[{\"COUNT\":" + count + ",\"COMMODITY\":{\"COMMODITY_ID\":\"" + dishId
                + "\"}}]}}").getAsJsonObject("RESULT").get("ORDER_ID").getAsString();
    }

    /** Pays an order from the balance with the pay password, as BalancePay4OrderUI does. */
    public static void payOrder(String userId, String payPassword, String orderId) throws IOException {
        assertEquals("0", post("/balancepay/pay4Order.action", "{\"USER_ID\":\"" + userId + "\",\"PAY_PASSWORD\":\""
                + payPassword + "\",\"ORDER_ID\":\"" + orderId + "\"}").get("RESULT_CODE").getAsString());
    }

    /** Confirms the pick-up of a paid order, as CollarMealUI does. */
    public static void collar(String userId, String orderId) throws IOException {
        assertEquals("0", post("/order/dish/confirmOrder.action", "{\"USER_ID\":\"" + userId + "\",\"ORDER_ID\":\""
                + orderId + "\"}").get("RESULT_CODE").getAsString());
    }

    /** Alipay's notice to the backend that the order string was paid. */
    public static void alipayNotify(String tradeNo, String orderString) throws IOException {
        // 7 is the length of the marker &sign=" and the value runs to the next quote, so
        // ...&sign="abc" gives abc.
        int start = orderString.indexOf("&sign=\"") + 7;
        String sign = orderString.substring(start, orderString.indexOf('"', start));
        // The backend must answer with RESULT "success".
        assertEquals("success", post("/alipay/notify.action", "{\"out_trade_no\":\"" + tradeNo
                + "\",\"trade_status\":\"TRADE_SUCCESS\",\"sign\":\"" + sign + "\"}").get("RESULT").getAsString());
    }

    /** Hands a text message to the app's push receiver as the push service does, and idles. */
    public static void push(String content) {
        android.content.Context app = RuntimeEnvironment.getApplication();
        // The package is set so only this app's receivers get the broadcast.
        android.content.Intent push = new android.content.Intent(
                com.tencent.android.tpush.XGPushBaseReceiver.ACTION_PUSH_MESSAGE).setPackage(app.getPackageName());
        push.putExtra(com.tencent.android.tpush.XGPushBaseReceiver.EXTRA_TYPE,
                com.tencent.android.tpush.XGPushBaseReceiver.TYPE_TEXT_MESSAGE);
        push.putExtra(com.tencent.android.tpush.XGPushBaseReceiver.EXTRA_CONTENT, content);
        app.sendBroadcast(push);
        // Idling the main looper delivers the broadcast and runs whatever the receiver posts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Logs in through LoginUI's form (registering the user first if the backend doesn't know it) and
     * returns the finished LoginUI (its next started activity opens MainUI).
     */
    public static LoginUI login(String username, String password) throws Exception {
        // Registers only names the store lacks.
        if (!server().store.studentsByName.containsKey(username)) {
            register(username, password);
        }
        LoginUI login = org.robolectric.Robolectric.buildActivity(LoginUI.class).setup().get();
        fill(login, username, password);
        // A screen still loading holds the lock the login takes: the tap waits, as a user would.
        settle();
        login.findViewById(R.id.login).performClick();
        // LoginUI finishes itself after a successful login; if it never does, the wait times out
        // and fails the test.
        idleUntil(() -> login.isFinishing());
        // Destroyed so its dialog and listeners do not reach the next test; the returned object
        // still works with shadowOf.
        destroy(login);
        return login;
    }

    /**
     * Destroys a finished activity, as the system does after finish() (Robolectric leaves it alive, and
     * its progress dialog and listeners would outlive it into the next test).
     */
    public static void destroy(android.app.Activity activity) {
        // Read by reflection, because Activity has no public getters for these fields.
        android.app.Instrumentation instrumentation =
                org.robolectric.util.ReflectionHelpers.getField(activity, "mInstrumentation");
        // Pauses only a resumed activity and stops only one not yet stopped, then destroys it,
        // keeping the lifecycle order.
        if (org.robolectric.util.ReflectionHelpers.<Boolean>getField(activity, "mResumed")) {
            instrumentation.callActivityOnPause(activity);
        }
        if (!org.robolectric.util.ReflectionHelpers.<Boolean>getField(activity, "mStopped")) {
            instrumentation.callActivityOnStop(activity);
        }
        instrumentation.callActivityOnDestroy(activity);
    }

    /** Registers a user, logs in through LoginUI and opens the MainUI it forwards to. */
    public static com.telvevex.supercanteen.module.main.ui.MainUI openMain(String msisdn, String password)
            throws Exception {
        // register returns early for a known number, so a repeated test reuses the user.
        register(msisdn, password);
        // The intent LoginUI started; building MainUI from it keeps its extras.
        android.content.Intent intent = shadowOf(login(msisdn, password)).getNextStartedActivity();
        return org.robolectric.Robolectric.buildActivity(com.telvevex.supercanteen.module.main.ui.MainUI.class, intent)
                .setup().get();
    }

    private TestBackend() {
    }
}
