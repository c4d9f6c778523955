/*
 * The stand-in backend's user profile, school, upload, update and misc endpoints (see StubServer).
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class UserApi {

    static final int ERR_NO_SCHOOL = 1101;
    static final int ERR_NO_COLLEGE = 1102;
    static final int ERR_NO_SPECIALTY = 1103;
    static final int ERR_BAD_VALUE = 1104;
    static final int ERR_NO_IMAGE = 1105;
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final List<String> GENDERS = Arrays.asList("MALE", "FEMALE", "UNKNOWN");
    /** The DETAIL fields a student edits, as the app sends them. */
    private static final List<String> DETAIL_FIELDS = Arrays.asList("BIRTHDAY", "ON_SCHOOL_YEAR", "EMOTION_STATUS",
            "EDUCATION", "QQ", "WEIBO", "FACEBOOK", "EMAIL");

    private final Store mStore;
    private long mNextAvatarId = 1;

    public UserApi(Store store) {
        mStore = store;
    }

    void register(Map<String, StubServer.Endpoint> endpoints) {
        endpoints.put("/student/loadUserInfo.action", new StubServer.Endpoint() {
            public Object handle(JsonObject req) throws StubServer.ApiError {
                return viewedBy(req, student(AccountApi.required(req, "USER_ID")));
            }
        });
        endpoints.put("/student/loadUserInfoByUsername.action", new StubServer.Endpoint() {
            public Object handle(JsonObject req) throws StubServer.ApiError {
                Store.Student s;
                synchronized (mStore) {
                    s = mStore.studentsByName.get(AccountApi.required(req, "USER_NAME"));
                }
                if (s == null) {
                    throw new StubServer.ApiError(AccountApi.ERR_NO_USER, "用户不存在");
                }
                return viewedBy(req, s);
            }
        });
        endpoints.put("/student/updateUserInfo.action", new StubServer.Endpoint() {
            public Object handle(JsonObject req) throws StubServer.ApiError {
                if (!req.has("USER_INFO") || !req.get("USER_INFO").isJsonObject()) {
                    throw new StubServer.ApiError(AccountApi.ERR_MISSING, "缺少参数USER_INFO");
                }
                JsonObject user = req.getAsJsonObject("USER_INFO");
                synchronized (mStore) {
                    Store.Student s = student(AccountApi.required(user, "USER_ID"));
                    String gender = AccountApi.string(user, "GENDER");
                    if (gender != null && !GENDERS.contains(gender)) {
                        throw new StubServer.ApiError(ERR_BAD_VALUE, "性别不正确");
                    }
                    JsonObject detail = user.has("DETAIL") && user.get("DETAIL").isJsonObject()
                            ? user.getAsJsonObject("DETAIL") : new JsonObject();
                    long schoolId = detail.has("SCHOOL") ? id(detail.getAsJsonObject("SCHOOL"), "SCHOOL_ID") == null
                            ? 0 : Long.parseLong(id(detail.getAsJsonObject("SCHOOL"), "SCHOOL_ID")) : s.SCHOOL_ID;
                    String collegeId = detail.has("COLLEGE") ? id(detail.getAsJsonObject("COLLEGE"), "COLLEGE_ID") : s.collegeId;
                    String specialtyId = detail.has("SPECIALTY")
                            ? id(detail.getAsJsonObject("SPECIALTY"), "SPECIALTY_ID") : s.specialtyId;
                    if (schoolId != 0 && mStore.school(schoolId) == null) {
                        throw new StubServer.ApiError(ERR_NO_SCHOOL, "学校不存在");
                    }
                    JsonObject college = collegeId == null ? null : mStore.college(schoolId, collegeId);
                    if (collegeId != null && college == null) {
                        throw new StubServer.ApiError(ERR_NO_COLLEGE, "该学校没有这个院系");
                    }
                    if (specialtyId != null && (college == null || mStore.specialty(college, specialtyId) == null)) {
                        throw new StubServer.ApiError(ERR_NO_SPECIALTY, "该院系没有这个专业");
                    }
                    s.NICK_NAME = AccountApi.string(user, "NICK_NAME");
                    s.REAL_NAME = AccountApi.string(user, "REAL_NAME");
                    s.SIGNATURE = AccountApi.string(user, "SIGNATURE");
                    if (gender != null) {
                        s.GENDER = gender;
                    }
                    s.SCHOOL_ID = schoolId;
                    s.collegeId = collegeId;
                    s.specialtyId = specialtyId;
                    for (String field : DETAIL_FIELDS) {
                        if (detail.has(field)) {
                            s.detail.add(field, detail.get(field));
                        }
                    }
                }
                return "修改成功";
            }
        });
        endpoints.put("/student/updateGender.action", new StubServer.Endpoint() {
            public Object handle(JsonObject req) throws StubServer.ApiError {
                String gender = AccountApi.required(req, "GENDER");
                if (!GENDERS.contains(gender)) {
                    throw new StubServer.ApiError(ERR_BAD_VALUE, "性别不正确");
                }
                synchronized (mStore) {
                    student(AccountApi.required(req, "USER_ID")).GENDER = gender;
                }
                return null;
            }
        });
        endpoints.put("/student/updateSchool.action", new StubServer.Endpoint() {
            public Object handle(JsonObject req) throws StubServer.ApiError {
                long schoolId = Long.parseLong(AccountApi.required(req, "SCHOOL_ID"));
                synchronized (mStore) {
                    Store.Student s = student(AccountApi.required(req, "USER_ID"));
                    if (mStore.school(schoolId) == null) {
                        throw new StubServer.ApiError(ERR_NO_SCHOOL, "学校不存在");
                    }
                    if (s.SCHOOL_ID != schoolId) {
                        // A new school: the college and specialty of the old one no longer apply.
                        s.SCHOOL_ID = schoolId;
                        s.collegeId = null;
                        s.specialtyId = null;
                    }
                }
                return null;
            }
        });
        endpoints.put("/student/getUserSchoolInfo.action", new StubServer.Endpoint() {
            public Object handle(JsonObject req) throws StubServer.ApiError {
                synchronized (mStore) {
                    // No RESULT when the student has not chosen a school.
                    return mStore.school(student(AccountApi.required(req, "USER_ID")).SCHOOL_ID);
                }
            }
        });
        endpoints.put("/student/getUserCollegeInfo.action", new StubServer.Endpoint() {
            public Object handle(JsonObject req) throws StubServer.ApiError {
                synchronized (mStore) {
                    Store.Student s = student(AccountApi.required(req, "USER_ID"));
                    String schoolId = AccountApi.string(req, "SCHOOL_ID");
                    if (s.collegeId == null || (schoolId != null && Long.parseLong(schoolId) != s.SCHOOL_ID)) {
                        return null;
                    }
                    return mStore.college(s.SCHOOL_ID, s.collegeId);
                }
            }
        });
        endpoints.put("/student/addAvatar.action", new StubServer.Endpoint() {
            public Object handle(JsonObject req) throws StubServer.ApiError {
                String uri = AccountApi.required(req, "AVATAR_URI");
                synchronized (mStore) {
                    Store.Student s = student(AccountApi.required(req, "USER_ID"));
                    if (!uri.contains("ID=") || mStore.image(uri.substring(uri.indexOf("ID=") + 3)) == null) {
                        throw new StubServer.ApiError(ERR_NO_IMAGE, "图片不存在或已过期");
                    }
                    for (JsonObject old : s.avatars) {
                        old.addProperty("IS_DEFAULT", false);
                    }
                    JsonObject avatar = new JsonObject();
                    avatar.addProperty("AVATAR_ID", String.valueOf(mNextAvatarId++));
                    avatar.addProperty("USER_ID", s.USER_ID);
                    avatar.addProperty("AVATAR", uri);
                    avatar.addProperty("THUMBNAIL", uri);
                    avatar.addProperty("IS_DEFAULT", true);
                    avatar.addProperty("UPDATE_TIME", now());
                    s.avatars.add(avatar);
                    return avatar;
                }
            }
        });
        endpoints.put("/student/loadUserDefaultAvatar.action", new StubServer.Endpoint() {
            public Object handle(JsonObject req) throws StubServer.ApiError {
                synchronized (mStore) {
                    for (JsonObject avatar : student(AccountApi.required(req, "USER_ID")).avatars) {
                        if (avatar.get("IS_DEFAULT").getAsBoolean()) {
                            return avatar;
                        }
                    }
                    // The avatar screen reads the RESULT as an avatar: none is a refusal.
                    throw new StubServer.ApiError(ERR_NO_IMAGE, "该用户还没有设置头像");
                }
            }
        });

        endpoints.put("/school/list.action", new StubServer.Endpoint() {
            public Object handle(JsonObject req) {
                String keyword = AccountApi.string(req, "SCHOOL_NAME");
                JsonArray result = new JsonArray();
                synchronized (mStore) {
                    for (JsonObject school : mStore.schools) {
                        String name = school.get("SCHOOL_NAME").getAsString();
                        if (keyword == null || name.contains(keyword.trim())) {
                            result.add(mStore.school(school.get("SCHOOL_ID").getAsLong()));
                        }
                    }
                }
                return result;
            }
        });
        endpoints.put("/school/school/list.action", new StubServer.Endpoint() {
            public Object handle(JsonObject req) {
                List<JsonObject> schools = new ArrayList<JsonObject>();
                synchronized (mStore) {
                    for (JsonObject school : mStore.schools) {
                        if (since(school, "UPDATETIME", req)) {
                            schools.add(mStore.school(school.get("SCHOOL_ID").getAsLong()));
                        }
                    }
                }
                return page(schools, req);
            }
        });
        endpoints.put("/school/college/list.action", new StubServer.Endpoint() {
            public Object handle(JsonObject req) throws StubServer.ApiError {
                long schoolId = Long.parseLong(AccountApi.required(req, "SCHOOL_ID"));
                List<JsonObject> colleges = new ArrayList<JsonObject>();
                synchronized (mStore) {
                    if (mStore.school(schoolId) == null) {
                        throw new StubServer.ApiError(ERR_NO_SCHOOL, "学校不存在");
                    }
                    for (JsonObject college : mStore.colleges(schoolId)) {
                        if (since(college, "UPDATE_TIME", req)) {
                            colleges.add(mStore.college(schoolId, college.get("COLLEGE_ID").getAsString()));
                        }
                    }
                }
                return page(colleges, req);
            }
        });
        endpoints.put("/school/specialty/list.action", new StubServer.Endpoint() {
            public Object handle(JsonObject req) throws StubServer.ApiError {
                String collegeId = AccountApi.required(req, "COLLEGE_ID");
                List<JsonObject> specialties = new ArrayList<JsonObject>();
                synchronized (mStore) {
                    for (JsonObject school : mStore.schools) {
                        for (JsonObject college : mStore.colleges(school.get("SCHOOL_ID").getAsLong())) {
                            if (college.get("COLLEGE_ID").getAsString().equals(collegeId)) {
                                for (JsonElement sp : college.getAsJsonArray("SPECIALTIES")) {
                                    if (since(sp.getAsJsonObject(), "UPDATE_TIME", req)) {
                                        specialties.add(sp.getAsJsonObject());
                                    }
                                }
                            }
                        }
                    }
                }
                return page(specialties, req);
            }
        });

        endpoints.put("/update/android/student/checkLastVer.action", new StubServer.Endpoint() {
            public Object handle(JsonObject req) {
                JsonObject version = new JsonObject();
                version.addProperty("VERSION_NAME", mStore.latestVersionName);
                version.addProperty("VERSION_CODE", mStore.latestVersionCode);
                version.addProperty("FILE_NAME", "supercanteen.apk");
                version.addProperty("UPDATE_TIME", "2015-06-01 10:00:00");
                return version;
            }
        });
        StubServer.Endpoint download = new StubServer.Endpoint() {
            public Object handle(JsonObject req) {
                return new StubServer.Raw("application/vnd.android.package-archive", apk());
            }
        };
        endpoints.put("/update/android/student/downloadLastVer.action", download);
        endpoints.put("/update/android/student/downloadLastVerJump.action", download);

        endpoints.put("/analysis/uploadUserBindingInfo.action", new StubServer.Endpoint() {
            public Object handle(JsonObject req) throws StubServer.ApiError {
                synchronized (mStore) {
                    student(AccountApi.required(req, "USER_ID"));
                }
                mStore.userBindings.add(req);
                return "ok";
            }
        });
        endpoints.put("/crashlog/upload.action", new StubServer.Endpoint() {
            public Object handle(JsonObject req) throws StubServer.ApiError {
                if (!req.has("CRASH_LOG") || !req.get("CRASH_LOG").isJsonObject()) {
                    throw new StubServer.ApiError(AccountApi.ERR_MISSING, "缺少参数CRASH_LOG");
                }
                mStore.crashLogs.add(req.getAsJsonObject("CRASH_LOG"));
                return "ok";
            }
        });
        endpoints.put("/feeback/addFeeback.action", new StubServer.Endpoint() {
            public Object handle(JsonObject req) throws StubServer.ApiError {
                JsonObject feedback = req.has("FEEBACK") && req.get("FEEBACK").isJsonObject()
                        ? req.getAsJsonObject("FEEBACK") : new JsonObject();
                String content = AccountApi.required(feedback, "CONTENT");
                if (content.trim().length() == 0 || content.length() > 200) {
                    throw new StubServer.ApiError(ERR_BAD_VALUE, "反馈内容应为1到200个字");
                }
                mStore.feedbacks.add(feedback);
                return "ok";
            }
        });

        endpoints.put("/imagesrv/addTmpImg.action", new StubServer.Endpoint() {
            public Object handle(JsonObject req) throws StubServer.ApiError {
                byte[] bytes = java.util.Base64.getDecoder().decode(AccountApi.required(req, "file"));
                return mStore.saveImage(bytes);
            }
        });
        endpoints.put("/imagesrv/image.action", new StubServer.Endpoint() {
            public Object handle(JsonObject req) throws StubServer.ApiError {
                byte[] bytes = mStore.image(AccountApi.required(req, "ID"));
                if (bytes == null) {
                    throw new StubServer.ApiError(ERR_NO_IMAGE, "图片不存在");
                }
                boolean png = bytes.length > 1 && bytes[0] == (byte) 0x89 && bytes[1] == 'P';
                return new StubServer.Raw(png ? "image/png" : "image/jpeg", bytes);
            }
        });

        endpoints.put("/share/student/tosharedload.action", new StubServer.Endpoint() {
            public Object handle(JsonObject req) {
                String name = AccountApi.string(req, "oldUsername");
                String who = name == null ? "" : name.replaceAll("[^0-9A-Za-z_]", "");
                return html("下载欢乐食堂", "<p>您的好友 " + who + " 邀请您使用欢乐食堂：在线点餐、代取餐、校园论坛。</p>"
                        + "<p><a href=\"/update/android/student/downloadLastVer.action\">下载安卓客户端</a></p>");
            }
        });
        endpoints.put("/static/protocal.html", new StubServer.Endpoint() {
            public Object handle(JsonObject req) {
                return html("用户协议", "<p>欢迎使用欢乐食堂。注册即表示您同意本协议。</p>"
                        + "<p>一、您应使用本人手机号注册，并妥善保管密码。</p>"
                        + "<p>二、订单支付后请按时取餐；代取任务的酬劳由发布者支付。</p>"
                        + "<p>三、请勿在论坛发布违法或侵犯他人权益的内容。</p>");
            }
        });
        endpoints.put("/static/help.html", new StubServer.Endpoint() {
            public Object handle(JsonObject req) {
                return html("使用帮助", "<p>点餐：在首页选择学校和商家，加入购物车后下单支付。</p>"
                        + "<p>代取：在任务广场发布或抢单，送达后确认完成。</p>"
                        + "<p>忘记密码：在登录页点击“忘记密码”，用短信验证码重设。</p>");
            }
        });
    }

    private Store.Student student(String userId) throws StubServer.ApiError {
        Store.Student s = mStore.findById(userId);
        if (s == null) {
            throw new StubServer.ApiError(AccountApi.ERR_NO_USER, "用户不存在");
        }
        return s;
    }

    /** A student as the user ACTIVE_USER_ID sees it: IN_ROSTER tells whether it is one of that user's contacts. */
    private JsonObject viewedBy(JsonObject req, Store.Student s) {
        JsonObject user = mStore.userInfo(s);
        String viewer = AccountApi.string(req, "ACTIVE_USER_ID");
        synchronized (mStore) {
            Map<String, String> roster = viewer == null ? null : mStore.rosters.get(viewer);
            user.addProperty("IN_ROSTER", roster != null && roster.containsKey(s.USER_NAME));
        }
        return user;
    }

    /** The id under key of an object the app sent, or null when it is empty (the EMPTY_* placeholders). */
    private static String id(JsonObject o, String key) {
        String value = AccountApi.string(o, key);
        return value == null || value.length() == 0 || value.equals("0") ? null : value;
    }

    /** Whether a record was updated at or after the client's MAX_UPDATE_TIME (all of them when it has none). */
    private static boolean since(JsonObject record, String timeKey, JsonObject req) {
        String max = AccountApi.string(req, "MAX_UPDATE_TIME");
        return max == null || max.length() == 0 || record.get(timeKey).getAsString().compareTo(max) >= 0;
    }

    private static StubServer.Page page(List<JsonObject> all, JsonObject req) {
        String page = AccountApi.string(req, "PAGE");
        String size = AccountApi.string(req, "PAGE_SIZE");
        return new StubServer.Page(all, page == null ? 1 : Integer.parseInt(page), size == null ? 0 : Integer.parseInt(size));
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static StubServer.Raw html(String title, String body) {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h3>"
                + title + "</h3>" + body + "</body></html>";
        return new StubServer.Raw("text/html;charset=utf-8", page.getBytes(UTF8));
    }

    /** The release file: a small archive standing in for the package. */
    private static byte[] apk() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ZipOutputStream zip = new ZipOutputStream(out);
            zip.putNextEntry(new ZipEntry("README.txt"));
            zip.write("supercanteen release (stand-in)\n".getBytes(UTF8));
            zip.closeEntry();
            zip.close();
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
