/*
 * The stand-in backend's forum endpoints (/forum/*) (see StubServer): themes of the two feeds
 * (named and anonymous), kept with their critiques, lauds, shares and medias. The images the
 * medias point at are kept by ForumImages.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class ForumApi {

    static final int ERR_MISSING = 3000;
    static final int ERR_NO_USER = 3001;
    static final int ERR_NO_THEME = 3002;
    static final int ERR_EMPTY = 3003;
    static final int ERR_NICKNAME = 3004;
    static final int ERR_NO_IMAGE = 3005;
    static final int ERR_SHARE_TARGET = 3006;
    static final int ERR_TOO_LONG = 3007;
    /** The most characters a theme may hold, as the publish screen counts them. */
    static final int MAX_CONTENT = 140;
    static final String TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /** A theme as kept here; the JSON the app reads is built per requesting user (ALREADY_LAUD). */
    static class Theme {
        long id;
        String themeId;
        long schoolId;
        String title;
        String content;
        boolean anonymous;
        String nickname;
        String color;
        boolean showSchool;
        int forwardCount;
        String updateTime;
        String userId;
        final Set<String> lauders = new LinkedHashSet<String>();
        final List<Media> medias = new ArrayList<Media>();
        final List<Critique> critiques = new ArrayList<Critique>();
    }

    static class Media {
        String uri;
        String thumbnail;
        int sortIndex;
        String mediaType;
    }

    static class Critique {
        String sessionId;
        String content;
        String nickname;
        String color;
        boolean anonymous;
        String updateTime;
        String fromUserId;
        String toUserId;
        final List<Critique> replies = new ArrayList<Critique>();
    }

    private final Store mStore;
    private final ForumImages mImages = new ForumImages();
    /** Themes by THEME_ID, oldest first. */
    private final Map<String, Theme> mThemes = new LinkedHashMap<String, Theme>();
    private long mNextId = 1;
    private long mLastTime;

    public ForumApi(Store store) {
        mStore = store;
    }

    void register(Map<String, StubServer.Endpoint> endpoints, HttpServer server) {
        mImages.register(server);
        endpoints.put("/forum/loadForumThemes.action", new StubServer.Endpoint() {
            public Object handle(JsonObject req) throws StubServer.ApiError {
                return loadThemes(req);
            }
        });
        endpoints.put("/forum/loadForumTheme.action", new StubServer.Endpoint() {
            public Object handle(JsonObject req) throws StubServer.ApiError {
                synchronized (ForumApi.this) {
                    String userId = user(req, "USER_ID").USER_ID;
                    return toJson(theme(req), userId, true);
                }
            }
        });
        endpoints.put("/forum/addForumTheme.action", new StubServer.Endpoint() {
            public Object handle(JsonObject req) throws StubServer.ApiError {
                return addTheme(req);
            }
        });
        endpoints.put("/forum/addCritique.action", new StubServer.Endpoint() {
            public Object handle(JsonObject req) throws StubServer.ApiError {
                return addCritique(req);
            }
        });
        endpoints.put("/forum/laud.action", new StubServer.Endpoint() {
            public Object handle(JsonObject req) throws StubServer.ApiError {
                synchronized (ForumApi.this) {
                    String userId = user(req, "USER_ID").USER_ID;
                    Theme theme = theme(req);
                    theme.lauders.add(userId);
                    return theme.lauders.size();
                }
            }
        });
        endpoints.put("/forum/cancelLaud.action", new StubServer.Endpoint() {
            public Object handle(JsonObject req) throws StubServer.ApiError {
                synchronized (ForumApi.this) {
                    String userId = user(req, "USER_ID").USER_ID;
                    Theme theme = theme(req);
                    theme.lauders.remove(userId);
                    return theme.lauders.size();
                }
            }
        });
        endpoints.put("/forum/recordShare.action", new StubServer.Endpoint() {
            public Object handle(JsonObject req) throws StubServer.ApiError {
                synchronized (ForumApi.this) {
                    user(req, "USER_ID");
                    Theme theme = theme(req);
                    String target = string(req, "SHARE_TARGET");
                    if (!"QZONE".equals(target) && !"WECHAT".equals(target)) {
                        throw new StubServer.ApiError(ERR_SHARE_TARGET, "不支持的分享平台");
                    }
                    return ++theme.forwardCount;
                }
            }
        });
        endpoints.put("/forum/syncThemeMedia.action", new StubServer.Endpoint() {
            public Object handle(JsonObject req) throws StubServer.ApiError {
                return syncMedia(req);
            }
        });
    }

    /**
     * One feed, newest first. MORE with LEAST_RECENT_TIME pages through the themes older than the
     * last one the list shows; REFRESH (or MORE without a time) starts from the newest.
     */
    private synchronized Object loadThemes(JsonObject req) throws StubServer.ApiError {
        String userId = user(req, "USER_ID").USER_ID;
        boolean anonymous = bool(req, "ANONYMOUS");
        long schoolId = req.has("SCHOOL_ID") ? req.get("SCHOOL_ID").getAsLong() : 0;
        String olderThan = "MORE".equals(string(req, "REFRESH_MODE")) ? string(req, "LEAST_RECENT_TIME") : null;
        List<JsonObject> feed = new ArrayList<JsonObject>();
        List<Theme> themes = new ArrayList<Theme>(mThemes.values());
        for (int i = themes.size() - 1; i >= 0; i--) {
            Theme t = themes.get(i);
            if (t.anonymous == anonymous && (schoolId == 0 || t.schoolId == schoolId)
                    && (olderThan == null || t.updateTime.compareTo(olderThan) < 0)) {
                feed.add(toJson(t, userId, false));
            }
        }
        int page = req.has("PAGE") ? req.get("PAGE").getAsInt() : 1;
        int size = req.has("PAGE_SIZE") ? req.get("PAGE_SIZE").getAsInt() : 0;
        return new StubServer.Page(feed, page, size);
    }

    private synchronized Object addTheme(JsonObject req) throws StubServer.ApiError {
        Store.Student author = user(req, "USER_ID");
        String content = string(req, "content");
        JsonArray mappings = req.has("URI_MAPPINGS") && req.get("URI_MAPPINGS").isJsonArray()
                ? req.getAsJsonArray("URI_MAPPINGS") : new JsonArray();
        if ((content == null || content.trim().isEmpty()) && mappings.size() == 0) {
            throw new StubServer.ApiError(ERR_EMPTY, "说点什么吧");
        }
        if (content != null && content.length() > MAX_CONTENT) {
            throw new StubServer.ApiError(ERR_TOO_LONG, "内容不能超过" + MAX_CONTENT + "字");
        }
        Theme theme = new Theme();
        theme.anonymous = bool(req, "ANONYMOUS");
        theme.nickname = string(req, "NICKNAME");
        theme.color = string(req, "COLOR");
        if (theme.anonymous && (theme.nickname == null || theme.nickname.trim().isEmpty())) {
            throw new StubServer.ApiError(ERR_NICKNAME, "请输入昵称");
        }
        if (theme.anonymous && (theme.color == null || !theme.color.matches("#[0-9A-Fa-f]{6}"))) {
            throw new StubServer.ApiError(ERR_MISSING, "请选择颜色");
        }
        for (int i = 0; i < mappings.size(); i++) {
            JsonObject mapping = mappings.get(i).getAsJsonObject();
            String uri = string(mapping, "URI");
            if (!mImages.has(uri)) {
                throw new StubServer.ApiError(ERR_NO_IMAGE, "图片不存在");
            }
            Media media = new Media();
            media.thumbnail = uri;
            media.sortIndex = sortIndex(mapping, i);
            media.mediaType = mapping.has("MEDIA_TYPE") ? string(mapping, "MEDIA_TYPE") : "IMAGE";
            theme.medias.add(media);
        }
        theme.id = mNextId++;
        theme.themeId = UUID.randomUUID().toString();
        theme.userId = author.USER_ID;
        theme.schoolId = req.has("SCHOOL_ID") ? req.get("SCHOOL_ID").getAsLong() : author.SCHOOL_ID;
        theme.title = string(req, "TITLE");
        theme.content = content;
        theme.showSchool = bool(req, "SHOW_SCHOOL");
        theme.updateTime = nextThemeTime();
        mThemes.put(theme.themeId, theme);
        return toJson(theme, author.USER_ID, true);
    }

    /** A critique opens a session of its own, or, with the SESSION_ID of one, replies within it. */
    private synchronized Object addCritique(JsonObject req) throws StubServer.ApiError {
        Store.Student from = user(req, "FROM_USER_ID");
        Theme theme = theme(req);
        String content = string(req, "CONTENT");
        if (content == null || content.trim().isEmpty()) {
            throw new StubServer.ApiError(ERR_EMPTY, "评论内容不能为空");
        }
        Critique critique = new Critique();
        critique.anonymous = bool(req, "ANONYMOUS");
        critique.nickname = string(req, "NICKNAME");
        critique.color = string(req, "COLOR");
        if (critique.anonymous && (critique.nickname == null || critique.nickname.trim().isEmpty())) {
            throw new StubServer.ApiError(ERR_NICKNAME, "请输入昵称");
        }
        critique.content = content;
        critique.fromUserId = from.USER_ID;
        String toUserId = string(req, "TO_USER_ID");
        critique.toUserId = toUserId != null ? user(req, "TO_USER_ID").USER_ID : theme.userId;
        critique.updateTime = new SimpleDateFormat(TIME_PATTERN).format(new Date());
        String sessionId = string(req, "SESSION_ID");
        Critique session = null;
        for (Critique c : theme.critiques) {
            if (c.sessionId.equals(sessionId)) {
                session = c;
            }
        }
        if (session != null) {
            critique.sessionId = sessionId;
            session.replies.add(critique);
        } else {
            critique.sessionId = UUID.randomUUID().toString();
            theme.critiques.add(critique);
        }
        return critiqueJson(critique, theme.themeId);
    }

    /** Gives each media of the theme, by the index of its file key, the URI of its original. */
    private synchronized Object syncMedia(JsonObject req) throws StubServer.ApiError {
        Theme theme = theme(req);
        JsonArray mappings = req.has("URI_MAPPING") && req.get("URI_MAPPING").isJsonArray()
                ? req.getAsJsonArray("URI_MAPPING") : new JsonArray();
        List<Media> synced = new ArrayList<Media>();
        for (int i = 0; i < mappings.size(); i++) {
            JsonObject mapping = mappings.get(i).getAsJsonObject();
            String uri = string(mapping, "URI");
            int index = sortIndex(mapping, i);
            Media media = null;
            for (Media m : theme.medias) {
                if (m.sortIndex == index) {
                    media = m;
                }
            }
            if (media == null || !mImages.has(uri)) {
                throw new StubServer.ApiError(ERR_NO_IMAGE, "图片不存在");
            }
            synced.add(media);
        }
        for (int i = 0; i < synced.size(); i++) {
            synced.get(i).uri = string(mappings.get(i).getAsJsonObject(), "URI");
        }
        return synced.size();
    }

    private JsonObject toJson(Theme t, String userId, boolean withCritiques) {
        JsonObject json = new JsonObject();
        json.addProperty("ID", t.id);
        json.addProperty("THEME_ID", t.themeId);
        json.addProperty("SCHOOL_ID", t.schoolId);
        json.addProperty("TITLE", t.title);
        json.addProperty("CONTENT", t.content);
        json.addProperty("THEME_TYPE", 1);
        json.addProperty("ADDRESS", "");
        json.addProperty("ANONYMOUS", t.anonymous);
        json.addProperty("NICKNAME", t.nickname);
        json.addProperty("COLOR", t.color);
        json.addProperty("SHOW_SCHOOL", t.showSchool);
        json.addProperty("ALREADY_LAUD", t.lauders.contains(userId));
        json.addProperty("LAUD_COUNT", t.lauders.size());
        json.addProperty("FORWARD_COUNT", t.forwardCount);
        int critiqueCount = t.critiques.size();
        for (Critique c : t.critiques) {
            critiqueCount += c.replies.size();
        }
        json.addProperty("CRITIQUE_COUNT", critiqueCount);
        json.addProperty("UPDATE_TIME", t.updateTime);
        json.add("USER", forumUser(t.userId));
        JsonArray medias = new JsonArray();
        for (Media m : t.medias) {
            JsonObject media = new JsonObject();
            media.addProperty("THEME_ID", t.themeId);
            media.addProperty("URI", m.uri);
            media.addProperty("THUMBNAIL", m.thumbnail);
            media.addProperty("SORT_INDEX", m.sortIndex);
            media.addProperty("MEDIA_TYPE", m.mediaType);
            medias.add(media);
        }
        json.add("MEDIA_LIST", medias);
        if (withCritiques) {
            JsonArray critiques = new JsonArray();
            for (Critique c : t.critiques) {
                critiques.add(critiqueJson(c, t.themeId));
            }
            json.add("CRITIQUE_LIST", critiques);
        }
        return json;
    }

    /** Replies (themeId null) carry no THEME_ID, as the app keeps them. */
    private JsonObject critiqueJson(Critique c, String themeId) {
        JsonObject json = new JsonObject();
        json.addProperty("THEME_ID", themeId);
        json.addProperty("SESSION_ID", c.sessionId);
        json.addProperty("CONTENT", c.content);
        json.addProperty("NICKNAME", c.nickname);
        json.addProperty("COLOR", c.color);
        json.addProperty("ANONYMOUS", c.anonymous);
        json.addProperty("UPDATE_TIME", c.updateTime);
        json.add("FROM_USER", forumUser(c.fromUserId));
        json.add("TO_USER", forumUser(c.toUserId));
        if (!c.replies.isEmpty()) {
            JsonArray replies = new JsonArray();
            for (Critique r : c.replies) {
                replies.add(critiqueJson(r, null));
            }
            json.add("SESSION_CRITIQUES", replies);
        }
        return json;
    }

    /** A student as the forum shows it (ForumUser). */
    private JsonObject forumUser(String userId) {
        JsonObject json = new JsonObject();
        Store.Student s = mStore.findById(userId);
        json.addProperty("USER_ID", userId);
        json.addProperty("USERNAME", s != null ? s.USER_NAME : userId);
        json.addProperty("NICKNAME", s != null ? s.NICK_NAME : null);
        return json;
    }

    /** Theme times are distinct, one second apart at least, so a time marks a place in a feed. */
    private String nextThemeTime() {
        long now = Math.max(System.currentTimeMillis() / 1000 * 1000, mLastTime + 1000);
        mLastTime = now;
        return new SimpleDateFormat(TIME_PATTERN).format(new Date(now));
    }

    /** images_3 gives 3; a mapping without a file key takes its place in the list. */
    private static int sortIndex(JsonObject mapping, int position) {
        String key = string(mapping, "FILE_KEY");
        if (key != null && key.matches(".*_\\d+")) {
            return Integer.parseInt(key.substring(key.lastIndexOf('_') + 1));
        }
        return position;
    }

    private Store.Student user(JsonObject req, String key) throws StubServer.ApiError {
        String userId = string(req, key);
        if (userId == null) {
            throw new StubServer.ApiError(ERR_MISSING, "缺少" + key);
        }
        Store.Student s = mStore.findById(userId);
        if (s == null) {
            throw new StubServer.ApiError(ERR_NO_USER, "用户不存在");
        }
        return s;
    }

    private Theme theme(JsonObject req) throws StubServer.ApiError {
        Theme theme = mThemes.get(string(req, "THEME_ID"));
        if (theme == null) {
            throw new StubServer.ApiError(ERR_NO_THEME, "动态不存在");
        }
        return theme;
    }

    static String string(JsonObject req, String key) {
        JsonElement e = req.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static boolean bool(JsonObject req, String key) {
        JsonElement e = req.get(key);
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }
}
