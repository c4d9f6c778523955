/*
 * Part of the stand-in backend (see StubServer): the canteens, merchants and dishes seeded from
 * order-seed.json, and the orders, carry tasks, pay passwords, stones and bills kept in memory.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OrderState {

    static final String SEED = "order-seed.json";

    /** An order as the app reads it (Order). */
    static class Order {
        String id;
        String userId;
        int merchantId;
        String type = "PURCHASE";
        String status = "UNPAIED";
        String payType = "UNDEFINED";
        String period;
        String collarTime;
        String leaveWords;
        String commodityType = "dish_type_id";
        double amount;
        int commentStatus;
        boolean reported;
        String tradeTime;
        String updateTime;
        JsonObject refund;
        /** Each detail: COMMODITY (the dish or shake item as sent back), COUNT, PRICE. */
        final JsonArray details = new JsonArray();
        /** A recharge order: the product bought. */
        JsonObject rechargeProduct;
        /** The sign of the Alipay order string handed out for it. */
        String alipaySign;
    }

    /** A carry task as the app reads it (CarryTask). */
    static class Task {
        String id;
        String orderId;
        String publisherId;
        String grabberId;
        int canteenId;
        String canteenName;
        String address;
        String msisdn;
        String words;
        int stones;
        /** The part of the reward not covered by the publisher's stones, paid with money. */
        int extraFees;
        /** The part of the reward taken from the publisher's stones. */
        int stonesUsed;
        String status = "UN_PAYED";
        String requireGender = "UNKNOWN";
        String updateTime;
        String alipaySign;
    }

    /** A student's wallet beside Store.Student: pay password, stones and bills. */
    static class Wallet {
        String payPassword;
        int stones;
        int earnedStones;
        boolean gifted;
        final List<JsonObject> stoneBills = new ArrayList<JsonObject>();
        final List<JsonObject> recharges = new ArrayList<JsonObject>();
        final List<JsonObject> rewards = new ArrayList<JsonObject>();
    }

    final Store store;
    final Map<Long, JsonObject> schools = new LinkedHashMap<Long, JsonObject>();
    final Map<Integer, JsonObject> canteens = new LinkedHashMap<Integer, JsonObject>();
    final Map<Integer, JsonObject> merchants = new LinkedHashMap<Integer, JsonObject>();
    final Map<String, JsonObject> dishes = new LinkedHashMap<String, JsonObject>();
    final List<JsonObject> comments = new ArrayList<JsonObject>();
    final List<JsonObject> rechargeProducts = new ArrayList<JsonObject>();
    final List<JsonObject> carousel = new ArrayList<JsonObject>();
    final List<JsonObject> shakeItems = new ArrayList<JsonObject>();
    final int stoneThreshold;
    final Map<String, Order> orders = new LinkedHashMap<String, Order>();
    final Map<String, Task> tasks = new LinkedHashMap<String, Task>();
    private final Map<String, Wallet> mWallets = new HashMap<String, Wallet>();
    private long mNextId = 1000001;
    private int mNextCommentId = 1;

    OrderState(Store store) {
        this.store = store;
        JsonObject seed = loadSeed();
        for (JsonElement e : seed.getAsJsonArray("SCHOOLS")) {
            schools.put(e.getAsJsonObject().get("SCHOOL_ID").getAsLong(), e.getAsJsonObject());
        }
        for (JsonElement e : seed.getAsJsonArray("CANTEENS")) {
            JsonObject c = e.getAsJsonObject();
            c.add("SCHOOL", schools.get(c.get("SCHOOL_ID").getAsLong()));
            c.addProperty("UPDATE_TIME", "2015-03-01 08:00:00");
            canteens.put(c.get("CANTEEN_ID").getAsInt(), c);
        }
        for (JsonElement e : seed.getAsJsonArray("MERCHANTS")) {
            JsonObject m = e.getAsJsonObject();
            int id = m.get("MERCHANT_ID").getAsInt();
            m.add("CANTEEN", canteens.get(m.get("CANTEEN_ID").getAsInt()));
            m.addProperty("ENABLED", true);
            m.addProperty("LOGO", "/images/merchant/" + id + ".png");
            m.addProperty("THUMBNAIL", "/images/merchant/" + id + ".png");
            m.addProperty("COMMENT_COUNT", 0);
            m.addProperty("UPDATE_TIME", "2015-03-01 08:00:" + String.format("%02d", merchants.size()));
            for (JsonElement t : m.getAsJsonArray("BUSSINESSTIMESETTING")) {
                t.getAsJsonObject().addProperty("MERCHANT_ID", id);
            }
            merchants.put(id, m);
        }
        for (JsonElement e : seed.getAsJsonArray("DISHES")) {
            JsonObject d = e.getAsJsonObject();
            String id = d.get("COMMODITY_ID").getAsString();
            JsonObject m = merchants.get(d.get("MERCHANT_ID").getAsInt());
            d.addProperty("MERCHANT_NAME", m.get("MERCHANT_NAME").getAsString());
            d.addProperty("IMAGE", "/images/dish/" + id + ".png");
            d.addProperty("THUMBNAIL", "/images/dish/" + id + ".png");
            d.addProperty("COMMENT_COUNT", 0);
            d.addProperty("SALES_VOLUME", 0);
            d.addProperty("MONTHLY_SALES_VOLUMN", 0);
            JsonObject type = new JsonObject();
            type.addProperty("TYPE_ID", "dish_type_id");
            d.add("COMMODITY_TYPE", type);
            dishes.put(id, d);
        }
        for (JsonElement e : seed.getAsJsonArray("COMMENTS")) {
            addComment(e.getAsJsonObject());
        }
        for (JsonElement e : seed.getAsJsonArray("RECHARGE_PRODUCTS")) {
            JsonObject p = e.getAsJsonObject();
            JsonObject product = new JsonObject();
            product.addProperty("COMMODITY_ID", p.get("COMMODITY_ID").getAsString());
            product.addProperty("NAME", p.get("NAME").getAsString());
            product.addProperty("PRICE", p.get("PRICE").getAsInt());
            product.addProperty("ORIGINAL_PRICE", p.get("PRICE").getAsInt());
            product.addProperty("ON_SALE", true);
            product.addProperty("MERCHANT_ID", 0);
            product.addProperty("INVENTORY", 9999);
            JsonObject type = new JsonObject();
            type.addProperty("TYPE_ID", "recharge_type_id");
            product.add("COMMODITY_TYPE", type);
            JsonArray attributes = new JsonArray();
            JsonObject value = new JsonObject();
            value.addProperty("ATTR_NAME", "萝卜");
            value.addProperty("ATTR_VALUE", p.get("VALUE").getAsString());
            attributes.add(value);
            product.add("ATTRIBUTES", attributes);
            rechargeProducts.add(product);
        }
        for (JsonElement e : seed.getAsJsonArray("CAROUSEL")) {
            JsonObject c = e.getAsJsonObject();
            c.addProperty("IMG_URL", "/images/carousel/" + c.get("ID").getAsInt() + ".png");
            c.addProperty("STATUS", "1");
            c.addProperty("UPDATE_TIME", "2015-03-01 08:00:00");
            carousel.add(c);
        }
        for (JsonElement e : seed.getAsJsonArray("SHAKE")) {
            shakeItems.add(e.getAsJsonObject());
        }
        stoneThreshold = seed.get("STONE_THRESHOLD").getAsInt();
    }

    private static JsonObject loadSeed() {
        InputStream in = OrderState.class.getResourceAsStream(SEED);
        try {
            if (in == null) {
                in = new FileInputStream(new File("stubs/server/stubserver", SEED));
            }
            try {
                return new JsonParser().parse(new InputStreamReader(in, "UTF-8")).getAsJsonObject();
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + SEED, e);
        }
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    synchronized String nextId() {
        return String.valueOf(mNextId++);
    }

    synchronized Wallet wallet(String userId) {
        Wallet w = mWallets.get(userId);
        if (w == null) {
            w = new Wallet();
            mWallets.put(userId, w);
        }
        return w;
    }

    Store.Student student(String userId) throws StubServer.ApiError {
        Store.Student s = store.findById(userId);
        if (s == null) {
            throw new StubServer.ApiError(AccountApi.ERR_NO_USER, "用户不存在");
        }
        return s;
    }

    void addComment(JsonObject c) {
        c.addProperty("ID", mNextCommentId++);
        if (!c.has("AVATAR_THUMBNAIL")) {
            c.addProperty("AVATAR_THUMBNAIL", "/images/avatar/default.png");
        }
        comments.add(0, c);
        JsonObject dish = dishes.get(c.get("DISH_ID").getAsString());
        if (dish != null) {
            dish.addProperty("COMMENT_COUNT", dish.get("COMMENT_COUNT").getAsInt() + 1);
            JsonObject m = merchants.get(dish.get("MERCHANT_ID").getAsInt());
            m.addProperty("COMMENT_COUNT", m.get("COMMENT_COUNT").getAsInt() + 1);
        }
    }

    /** A student as orders and tasks show it (User). */
    JsonObject user(String userId) {
        Store.Student s = store.findById(userId);
        JsonObject user = new JsonObject();
        user.addProperty("USER_ID", userId);
        if (s != null) {
            user.addProperty("USER_NAME", s.USER_NAME);
            user.addProperty("NICK_NAME", s.NICK_NAME);
            user.addProperty("MSISDN", s.MSISDN);
            user.addProperty("GENDER", s.GENDER);
        }
        return user;
    }

    JsonObject toJson(Order o) {
        JsonObject json = new JsonObject();
        json.addProperty("ORDER_ID", o.id);
        json.addProperty("ORDER_TYPE", o.type);
        json.addProperty("ORDER_STATUS", o.status);
        json.addProperty("PAY_TYPE", o.payType);
        json.addProperty("AMOUNT", (float) o.amount);
        json.add("DETAIL_LIST", o.details);
        json.addProperty("COLLAR_TIME", o.collarTime);
        json.addProperty("LEAVE_WORDS", o.leaveWords);
        json.add("USER", user(o.userId));
        json.add("MERCHANT", merchants.get(o.merchantId));
        json.addProperty("PERIOD", o.period);
        JsonObject type = new JsonObject();
        type.addProperty("TYPE_ID", o.commodityType);
        json.add("COMMODITY_TYPE", type);
        json.addProperty("COMMENT_STATUS", o.commentStatus);
        json.addProperty("COLOR", "#FFFFFF");
        json.addProperty("CONFIRM_TYPE", 0);
        json.addProperty("TRADE_TIME", o.tradeTime);
        json.addProperty("UPDATE_TIME", o.updateTime);
        json.addProperty("ATTACHED_CARRY_TASK", "CARRY".equals(o.type));
        json.addProperty("REPORTED_MERCHANT", o.reported);
        if (o.refund != null) {
            json.add("REFUND_INFO", o.refund);
        }
        return json;
    }

    JsonObject toJson(Task t) {
        JsonObject json = new JsonObject();
        json.addProperty("TASK_ID", t.id);
        json.addProperty("ORDER_ID", t.orderId);
        json.addProperty("CANTEEN_ID", t.canteenId);
        json.addProperty("CANTEEN_NAME", t.canteenName);
        json.add("PUBLISH_USER", user(t.publisherId));
        if (t.grabberId != null) {
            json.add("GRAB_USER", user(t.grabberId));
        }
        json.addProperty("ADDRESS", t.address);
        json.addProperty("MSISDN", t.msisdn);
        json.addProperty("WORDS", t.words);
        json.addProperty("STONE", t.stones);
        json.addProperty("EXTRA_FEES", t.extraFees);
        json.addProperty("STATUS", t.status);
        json.addProperty("UPDATE_TIME", t.updateTime);
        Order order = orders.get(t.orderId);
        json.addProperty("COLLAR_TIME", order != null ? order.collarTime : "");
        json.addProperty("REQUIRE_GENDER", t.requireGender);
        return json;
    }

    /** The task of an order that is not cancelled, or null. */
    Task taskOf(String orderId) {
        Task found = null;
        for (Task t : tasks.values()) {
            if (t.orderId.equals(orderId) && !"CANCELLED".equals(t.status)) {
                found = t;
            }
        }
        return found;
    }

    /** Cancels a task: the publisher gets back the stones used and the fees paid. */
    void cancelTask(Task t) {
        if ("WAIT_TO_DELIVER".equals(t.status)) {
            Store.Student s = store.findById(t.publisherId);
            s.balance += t.extraFees;
        }
        wallet(t.publisherId).stones += t.stonesUsed;
        t.status = "CANCELLED";
        t.updateTime = now();
        Order order = orders.get(t.orderId);
        if (order != null) {
            order.type = "PURCHASE";
        }
    }

    static int gender(String name) {
        return "MALE".equals(name) ? 1 : "FEMALE".equals(name) ? 2 : -1;
    }
}
