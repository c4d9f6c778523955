/*
 * State of the stand-in backend (see StubServer), kept in memory.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Store {

    /** A student account. Field names are the JSON names the app reads (User). */
    public static class Student {
        String USER_ID;
        String USER_NAME;
        transient String password;
        String NICK_NAME;
        String REAL_NAME;
        String MSISDN;
        String SIGNATURE;
        String GENDER = "UNKNOWN";
        String REG_TIME;
        transient long SCHOOL_ID;
        transient String collegeId;
        transient String specialtyId;
        /** The rest of the DETAIL as the app sends it (BIRTHDAY, EMOTION_STATUS, QQ...). */
        transient JsonObject detail = new JsonObject();
        transient double balance;
        /** The avatars (Avatar JSON), the default one last. */
        transient List<JsonObject> avatars = new ArrayList<JsonObject>();
    }

    /** A student as the app reads it (User), with its DETAIL (UserDetail) and AVATAR_LIST. */
    public synchronized JsonObject userInfo(Student s) {
        JsonObject user = mGson.toJsonTree(s).getAsJsonObject();
        JsonObject detail = new JsonObject();
        for (Map.Entry<String, JsonElement> e : s.detail.entrySet()) {
            detail.add(e.getKey(), e.getValue());
        }
        detail.addProperty("USER_ID", s.USER_ID);
        detail.addProperty("BALANCE", s.balance);
        if (!detail.has("BIRTHDAY")) {
            detail.addProperty("BIRTHDAY", "");
        }
        if (!detail.has("ON_SCHOOL_YEAR")) {
            detail.addProperty("ON_SCHOOL_YEAR", "");
        }
        JsonObject school = school(s.SCHOOL_ID);
        if (school != null) {
            detail.add("SCHOOL", school);
            JsonObject college = college(s.SCHOOL_ID, s.collegeId);
            if (college != null) {
                detail.add("COLLEGE", college);
                JsonObject specialty = specialty(college, s.specialtyId);
                if (specialty != null) {
                    detail.add("SPECIALTY", specialty);
                }
            }
        }
        user.add("DETAIL", detail);
        JsonArray avatars = new JsonArray();
        for (JsonObject avatar : s.avatars) {
            avatars.add(avatar);
        }
        user.add("AVATAR_LIST", avatars);
        return user;
    }

    /** The schools with their COLLEGES and their SPECIALTIES, from schools.json beside this class. */
    public final List<JsonObject> schools = new ArrayList<JsonObject>();

    private void loadSchools() {
        try {
            File source = new File("stubs/server/stubserver/schools.json");
            InputStream in = source.exists() ? new FileInputStream(source)
                    : Store.class.getResourceAsStream("schools.json");
            try {
                for (JsonElement e : new JsonParser().parse(new InputStreamReader(in, "UTF-8")).getAsJsonArray()) {
                    JsonObject school = e.getAsJsonObject();
                    for (JsonElement c : school.getAsJsonArray("COLLEGES")) {
                        JsonObject college = c.getAsJsonObject();
                        college.add("SCHOOL_ID", school.get("SCHOOL_ID"));
                        college.add("UPDATE_TIME", school.get("UPDATETIME"));
                        for (JsonElement sp : college.getAsJsonArray("SPECIALTIES")) {
                            sp.getAsJsonObject().add("COLLEGE_ID", college.get("COLLEGE_ID"));
                            sp.getAsJsonObject().add("UPDATE_TIME", school.get("UPDATETIME"));
                        }
                    }
                    schools.add(school);
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A school as the app reads it (SchoolInfo), without its colleges; null if there is none. */
    public synchronized JsonObject school(long schoolId) {
        for (JsonObject school : schools) {
            if (school.get("SCHOOL_ID").getAsLong() == schoolId) {
                JsonObject copy = new JsonObject();
                for (Map.Entry<String, JsonElement> e : school.entrySet()) {
                    if (!e.getKey().equals("COLLEGES")) {
                        copy.add(e.getKey(), e.getValue());
                    }
                }
                return copy;
            }
        }
        return null;
    }

    /** The colleges of a school (College JSON with SPECIALTIES); empty if there is no such school. */
    public synchronized List<JsonObject> colleges(long schoolId) {
        List<JsonObject> colleges = new ArrayList<JsonObject>();
        for (JsonObject school : schools) {
            if (school.get("SCHOOL_ID").getAsLong() == schoolId) {
                for (JsonElement c : school.getAsJsonArray("COLLEGES")) {
                    colleges.add(c.getAsJsonObject());
                }
            }
        }
        return colleges;
    }

    /** A college of the school (College JSON, without its specialties); null if it is not one of its. */
    public synchronized JsonObject college(long schoolId, String collegeId) {
        for (JsonObject college : colleges(schoolId)) {
            if (college.get("COLLEGE_ID").getAsString().equals(collegeId)) {
                JsonObject copy = new JsonObject();
                for (Map.Entry<String, JsonElement> e : college.entrySet()) {
                    if (!e.getKey().equals("SPECIALTIES")) {
                        copy.add(e.getKey(), e.getValue());
                    }
                }
                return copy;
            }
        }
        return null;
    }

    /** A specialty of the college (Specialty JSON); null if it is not one of its. */
    public synchronized JsonObject specialty(JsonObject college, String specialtyId) {
        for (JsonObject c : colleges(college.get("SCHOOL_ID").getAsLong())) {
            if (c.get("COLLEGE_ID").equals(college.get("COLLEGE_ID"))) {
                for (JsonElement sp : c.getAsJsonArray("SPECIALTIES")) {
                    if (sp.getAsJsonObject().get("SPECIALTY_ID").getAsString().equals(specialtyId)) {
                        return sp.getAsJsonObject();
                    }
                }
            }
        }
        return null;
    }

    /** Uploaded images by id, served back at imageUri(id). */
    private final Map<String, byte[]> mImages = new LinkedHashMap<String, byte[]>();
    private long mNextImageId = 1;

    /** Keeps an image and returns the URI (relative to the base URI) that serves it. */
    public synchronized String saveImage(byte[] bytes) {
        String id = String.valueOf(mNextImageId++);
        mImages.put(id, bytes);
        return "/imagesrv/image.action?ID=" + id;
    }

    public synchronized byte[] image(String id) {
        return mImages.get(id);
    }

    /** What the app sent: feedback (FEEBACK), crash logs (CRASH_LOG), user bindings. */
    public final List<JsonObject> feedbacks = java.util.Collections.synchronizedList(new ArrayList<JsonObject>());
    public final List<JsonObject> crashLogs = java.util.Collections.synchronizedList(new ArrayList<JsonObject>());
    public final List<JsonObject> userBindings = java.util.Collections.synchronizedList(new ArrayList<JsonObject>());

    /** Each user's contacts (by user id): the contact's user name and the time it was added (ChatApi). */
    public final Map<String, Map<String, String>> rosters = new LinkedHashMap<String, Map<String, String>>();

    /** The newest app release the update check reports. */
    public volatile String latestVersionName = "1.0";
    public volatile int latestVersionCode = 1;

    public Store() {
        loadSchools();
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
