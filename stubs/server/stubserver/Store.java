/*
 * State of the stand-in backend (see StubServer), kept in memory.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;

public class Store {

    /** A student account. Field names are the JSON names the app reads (User). */
    public static class Student {
        String USER_ID;
        String USER_NAME;
        transient String password;
        String NICK_NAME;
        String MSISDN;
        String GENDER = "UNKNOWN";
        String REG_TIME;
        long SCHOOL_ID;
        transient double balance;
    }

    /** A student as the app reads it (User), with its DETAIL (UserDetail). */
    public synchronized JsonObject userInfo(Student s) {
        JsonObject user = mGson.toJsonTree(s).getAsJsonObject();
        JsonObject detail = new JsonObject();
        detail.addProperty("USER_ID", s.USER_ID);
        detail.addProperty("BALANCE", s.balance);
        user.add("DETAIL", detail);
        return user;
    }

    public final Map<String, Student> studentsByName = new LinkedHashMap<String, Student>();
    /** Verify codes by MSISDN + "|" + RANDOM, as the SMS gateway would send them. */
    private final Map<String, String> mVerifyCodes = new LinkedHashMap<String, String>();
    private final SecureRandom mRandom = new SecureRandom();
    private final Gson mGson = new Gson();
    private long mNextUserId = 10001;

    public synchronized String newVerifyCode(String msisdn, String random) {
        String code = String.format("%06d", mRandom.nextInt(1000000));
        mVerifyCodes.put(msisdn + "|" + random, code);
        StubServer.log("verify code for " + msisdn + ": " + code);
        return code;
    }

    /** The last code sent to this number, as the phone would show it. */
    public synchronized String lastVerifyCode(String msisdn) {
        String last = null;
        for (Map.Entry<String, String> e : mVerifyCodes.entrySet()) {
            if (e.getKey().startsWith(msisdn + "|")) {
                last = e.getValue();
            }
        }
        return last;
    }

    /** A code is good once: it is removed when it matches. */
    public synchronized boolean useVerifyCode(String msisdn, String random, String code) {
        String key = msisdn + "|" + random;
        if (code != null && code.equals(mVerifyCodes.get(key))) {
            mVerifyCodes.remove(key);
            return true;
        }
        return false;
    }

    public synchronized String nextUserId() {
        return String.valueOf(mNextUserId++);
    }

    public synchronized Student findByMsisdn(String msisdn) {
        for (Student s : studentsByName.values()) {
            if (msisdn != null && msisdn.equals(s.MSISDN)) {
                return s;
            }
        }
        return null;
    }

    public synchronized Student findById(String userId) {
        for (Student s : studentsByName.values()) {
            if (s.USER_ID.equals(userId)) {
                return s;
            }
        }
        return null;
    }
}
