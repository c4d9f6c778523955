/*
 * Account endpoints of the stand-in backend (see StubServer): /student/*.action.
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class AccountApi {

    static final int ERR_MISSING = 1000;
    static final int ERR_USERNAME_TAKEN = 1001;
    static final int ERR_VERIFY_CODE = 1002;
    static final int ERR_LOGIN = 1003;
    static final int ERR_NO_USER = 1004;
    static final int ERR_PASSWORD = 1005;
    /** The most dishes one order may hold (DISH_THRESHOLD_PER_ORDER). */
    static final int DISH_THRESHOLD_PER_ORDER = 10;

    private final Store mStore;

    public AccountApi(Store store) {
        mStore = store;
    }

    void register(Map<String, StubServer.Endpoint> endpoints) {
        endpoints.put("/student/usernamecheck.action", new StubServer.Endpoint() {
            public Object handle(JsonObject req) throws StubServer.ApiError {
                String name = required(req, "USERNAME");
                synchronized (mStore) {
                    if (mStore.studentsByName.containsKey(name)) {
                        throw new StubServer.ApiError(ERR_USERNAME_TAKEN, "用户名已被注册");
                    }
                }
                return "ok";
            }
        });
        endpoints.put("/student/getVerifyCode.action", new StubServer.Endpoint() {
            public Object handle(JsonObject req) throws StubServer.ApiError {
                mStore.newVerifyCode(required(req, "MSISDN"), required(req, "RANDOM"));
                return "sent";
            }
        });
        endpoints.put("/student/register.action", new StubServer.Endpoint() {
            public Object handle(JsonObject req) throws StubServer.ApiError {
                String name = required(req, "USER_NAME");
                String password = required(req, "PASSWORD");
                String msisdn = required(req, "MSISDN");
                synchronized (mStore) {
                    if (mStore.studentsByName.containsKey(name)) {
                        throw new StubServer.ApiError(ERR_USERNAME_TAKEN, "用户名已被注册");
                    }
                    long schoolId = req.has("SCHOOL_ID") ? req.get("SCHOOL_ID").getAsLong() : 0;
                    if (schoolId != 0 && mStore.school(schoolId) == null) {
                        throw new StubServer.ApiError(UserApi.ERR_NO_SCHOOL, "学校不存在");
                    }
                    if (!mStore.useVerifyCode(msisdn, string(req, "RANDOM"), string(req, "VERIFY_CODE"))) {
                        throw new StubServer.ApiError(ERR_VERIFY_CODE, "验证码错误");
                    }
                    Store.Student s = new Store.Student();
                    s.USER_ID = mStore.nextUserId();
                    s.USER_NAME = name;
                    s.password = password;
                    s.MSISDN = msisdn;
                    s.NICK_NAME = string(req, "NICK_NAME");
                    if (req.has("GENDER") && !req.get("GENDER").isJsonNull()) {
                        s.GENDER = req.get("GENDER").getAsString();
                    }
                    s.SCHOOL_ID = schoolId;
                    s.REG_TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                    mStore.studentsByName.put(name, s);
                    ChatApi.createXmppAccount(name);
                    JsonObject result = new JsonObject();
                    result.addProperty("USER_ID", s.USER_ID);
                    result.addProperty("DISH_THRESHOLD_PER_ORDER", DISH_THRESHOLD_PER_ORDER);
                    return result;
                }
            }
        });
        endpoints.put("/student/login.action", new StubServer.Endpoint() {
            public Object handle(JsonObject req) throws StubServer.ApiError {
                Store.Student s;
                synchronized (mStore) {
                    s = mStore.studentsByName.get(required(req, "USER_NAME"));
                }
                if (s == null || !s.password.equals(required(req, "PASSWORD"))) {
                    throw new StubServer.ApiError(ERR_LOGIN, "用户名或密码错误");
                }
                JsonObject result = new JsonObject();
                result.add("USER_INFO", mStore.userInfo(s));
                result.addProperty("DISH_THRESHOLD_PER_ORDER", DISH_THRESHOLD_PER_ORDER);
                return result;
            }
        });
        endpoints.put("/student/updatePassword.action", new StubServer.Endpoint() {
            public Object handle(JsonObject req) throws StubServer.ApiError {
                String msisdn = required(req, "MSISDN");
                synchronized (mStore) {
                    Store.Student s = mStore.findByMsisdn(msisdn);
                    if (s == null) {
                        throw new StubServer.ApiError(ERR_NO_USER, "该手机号未注册");
                    }
                    if (!mStore.useVerifyCode(msisdn, string(req, "RANDOM"), string(req, "VERIFY_CODE"))) {
                        throw new StubServer.ApiError(ERR_VERIFY_CODE, "验证码错误");
                    }
                    s.password = required(req, "PASSWORD");
                }
                return "ok";
            }
        });
        endpoints.put("/student/resetPassword.action", new StubServer.Endpoint() {
            public Object handle(JsonObject req) throws StubServer.ApiError {
                synchronized (mStore) {
                    Store.Student s = mStore.findById(required(req, "USER_ID"));
                    if (s == null) {
                        throw new StubServer.ApiError(ERR_NO_USER, "用户不存在");
                    }
                    if (!s.password.equals(string(req, "OLD_PASSWORD"))) {
                        throw new StubServer.ApiError(ERR_PASSWORD, "原密码错误");
                    }
                    s.password = required(req, "PASSWORD");
                }
                return "ok";
            }
        });
    }

    static String string(JsonObject req, String key) {
        JsonElement e = req.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static String required(JsonObject req, String key) throws StubServer.ApiError {
        String value = string(req, key);
        if (value == null || value.length() == 0) {
            throw new StubServer.ApiError(ERR_MISSING, "缺少参数" + key);
        }
        return value;
    }
}
