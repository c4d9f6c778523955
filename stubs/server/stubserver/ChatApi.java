/*
 * Part of the stand-in backend (see StubServer): the chat-related endpoints (/roster/*,
 * /im/saveImage.action) and the users' XMPP accounts.
 */
package stubserver;

import com.google.gson.JsonObject;

import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ChatApi {

    /** The XMPP server the manifest names (chat_xmpp_domain, chat.xmpp.port). */
    static final String XMPP_HOST = "127.0.0.1";
    static final int XMPP_PORT = 5222;
    static final String XMPP_DOMAIN = "localhost";
    /** The password the app logs every user into XMPP with (AccountManagerService.getActiveImAccount). */
    static final String IM_PASSWORD = "IM_PASSWORD_PLACEHOLDER";

    static final int ERR_NO_USER = 1004;
    static final int ERR_ROSTER_SELF = 1401;
    static final int ERR_ROSTER_EXISTS = 1402;
    static final int ERR_ROSTER_MISSING = 1403;

    private static ClassLoader sXmppLoader;

    private final Store mStore;
    /** Each user's contacts (by user id): the contact's user name and the time it was added. */
    private final Map<String, Map<String, String>> mRosters;

    public ChatApi(Store store) {
        mStore = store;
        mRosters = store.rosters;
    }

    void register(Map<String, StubServer.Endpoint> endpoints) {
        endpoints.put("/roster/list.action", new StubServer.Endpoint() {
            public Object handle(JsonObject req) throws StubServer.ApiError {
                synchronized (mStore) {
                    Store.Student owner = owner(req, "USER_ID");
                    List<JsonObject> rosters = new ArrayList<JsonObject>();
                    for (Map.Entry<String, String> e : roster(owner).entrySet()) {
                        JsonObject roster = contact(mStore.studentsByName.get(e.getKey()), e.getValue());
                        roster.addProperty("REF_USER_ID", owner.USER_ID);
                        roster.addProperty("IN_BLACKLIST", false);
                        rosters.add(roster);
                    }
                    return page(req, rosters);
                }
            }
        });
        endpoints.put("/roster/search.action", new StubServer.Endpoint() {
            public Object handle(JsonObject req) throws StubServer.ApiError {
                synchronized (mStore) {
                    Store.Student owner = owner(req, "USER_ID");
                    String pattern = AccountApi.required(req, "USER_NAME");
                    Map<String, String> roster = roster(owner);
                    List<JsonObject> users = new ArrayList<JsonObject>();
                    for (Store.Student s : mStore.studentsByName.values()) {
                        if (s != owner && (s.USER_NAME.contains(pattern)
                                || (s.NICK_NAME != null && s.NICK_NAME.contains(pattern)))) {
                            JsonObject user = contact(s, s.REG_TIME);
                            user.addProperty("IN_ROSTERS", roster.containsKey(s.USER_NAME));
                            users.add(user);
                        }
                    }
                    return page(req, users);
                }
            }
        });
        endpoints.put("/roster/addToRoster.action", new StubServer.Endpoint() {
            public Object handle(JsonObject req) throws StubServer.ApiError {
                synchronized (mStore) {
                    Store.Student owner = owner(req, "REF_USER_ID");
                    Store.Student contact = mStore.studentsByName.get(AccountApi.required(req, "USER_NAME"));
                    if (contact == null) {
                        throw new StubServer.ApiError(ERR_NO_USER, "用户不存在");
                    }
                    if (contact == owner) {
                        throw new StubServer.ApiError(ERR_ROSTER_SELF, "不能添加自己为好友");
                    }
                    Map<String, String> roster = roster(owner);
                    if (roster.containsKey(contact.USER_NAME)) {
                        throw new StubServer.ApiError(ERR_ROSTER_EXISTS, "已经是好友了");
                    }
                    roster.put(contact.USER_NAME, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                    return null;
                }
            }
        });
        endpoints.put("/roster/removeFromRoster.action", new StubServer.Endpoint() {
            public Object handle(JsonObject req) throws StubServer.ApiError {
                synchronized (mStore) {
                    Store.Student owner = owner(req, "USER_ID");
                    if (roster(owner).remove(AccountApi.required(req, "USER_NAME")) == null) {
                        throw new StubServer.ApiError(ERR_ROSTER_MISSING, "该用户不是您的好友");
                    }
                    return null;
                }
            }
        });
        endpoints.put("/im/saveImage.action", new StubServer.Endpoint() {
            public Object handle(JsonObject req) throws StubServer.ApiError {
                // The stand-in keeps uploaded images where they were put, so the image saved for
                // the chat keeps the URI it was uploaded under.
                return AccountApi.required(req, "imageUri");
            }
        });
    }

    private Store.Student owner(JsonObject req, String key) throws StubServer.ApiError {
        Store.Student owner = mStore.findById(AccountApi.required(req, key));
        if (owner == null) {
            throw new StubServer.ApiError(ERR_NO_USER, "用户不存在");
        }
        return owner;
    }

    private Map<String, String> roster(Store.Student owner) {
        Map<String, String> roster = mRosters.get(owner.USER_ID);
        if (roster == null) {
            roster = new LinkedHashMap<String, String>();
            mRosters.put(owner.USER_ID, roster);
        }
        return roster;
    }

    /** A user as SimpleRoster and SearchUser read it. */
    private static JsonObject contact(Store.Student s, String updateTime) {
        JsonObject user = new JsonObject();
        user.addProperty("USER_ID", s.USER_ID);
        user.addProperty("USER_NAME", s.USER_NAME);
        user.addProperty("NICK_NAME", s.NICK_NAME);
        user.addProperty("GENDER", s.GENDER);
        user.addProperty("UPDATE_TIME", updateTime);
        return user;
    }

    /**
     * Newest first. REFRESH with MOST_RECENT_TIME keeps those updated after it, MORE with
     * LEAST_RECENT_TIME those updated before it; then the page PAGE of PAGE_SIZE.
     */
    private static StubServer.Page page(JsonObject req, List<JsonObject> items) {
        Collections.sort(items, new java.util.Comparator<JsonObject>() {
            public int compare(JsonObject a, JsonObject b) {
                return b.get("UPDATE_TIME").getAsString().compareTo(a.get("UPDATE_TIME").getAsString());
            }
        });
        String mode = AccountApi.string(req, "REFRESH_MODE");
        String most = AccountApi.string(req, "MOST_RECENT_TIME");
        String least = AccountApi.string(req, "LEAST_RECENT_TIME");
        List<JsonObject> kept = new ArrayList<JsonObject>();
        for (JsonObject item : items) {
            String time = item.get("UPDATE_TIME").getAsString();
            if ("REFRESH".equals(mode) && most != null && time.compareTo(most) <= 0) {
                continue;
            }
            if ("MORE".equals(mode) && least != null && time.compareTo(least) >= 0) {
                continue;
            }
            kept.add(item);
        }
        return new StubServer.Page(kept, number(req, "PAGE"), number(req, "PAGE_SIZE"));
    }

    private static int number(JsonObject req, String key) {
        String value = AccountApi.string(req, key);
        return value == null || value.length() == 0 ? 0 : Integer.parseInt(value);
    }

    /**
     * Creates the user's XMPP account, as the real backend does when it registers a user. A chat
     * server that can't be reached is logged and leaves the registration as it is. Smack runs in
     * a class loader of its own, as in the backend's own process: in tests the backend shares the
     * JVM with the app, whose ConnectionCreationListeners would take this connection for the
     * app's.
     */
    public static void createXmppAccount(String username) {
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        try {
            ClassLoader loader = xmppLoader();
            thread.setContextClassLoader(loader);
            boolean created = (Boolean) loader.loadClass("stubserver.ChatXmpp")
                    .getMethod("createAccount", String.class, int.class, String.class, String.class, String.class)
                    .invoke(null, XMPP_HOST, XMPP_PORT, XMPP_DOMAIN, username, IM_PASSWORD);
            StubServer.log("xmpp account " + username + "@" + XMPP_DOMAIN + (created ? " created" : " exists"));
        } catch (InvocationTargetException e) {
            StubServer.log("xmpp account " + username + " not created: " + e.getCause());
        } catch (Exception e) {
            StubServer.log("xmpp account " + username + " not created: " + e);
        } finally {
            thread.setContextClassLoader(previous);
        }
    }

    private static synchronized ClassLoader xmppLoader() throws Exception {
        if (sXmppLoader == null) {
            sXmppLoader = new URLClassLoader(new URL[] { root("stubserver/ChatXmpp.class"),
                    root("org/jivesoftware/smack/XMPPConnection.class"),
                    root("org/jivesoftware/smackx/ServiceDiscoveryManager.class") }, ClassLoader.getSystemClassLoader().getParent());
        }
        return sXmppLoader;
    }

    /** The class path entry (folder or jar) that holds the resource. */
    private static URL root(String resource) throws Exception {
        String url = ChatApi.class.getClassLoader().getResource(resource).toString();
        if (url.startsWith("jar:")) {
            return new URL(url.substring(4, url.indexOf("!/")));
        }
        return new URL(url.substring(0, url.length() - resource.length()));
    }
}
