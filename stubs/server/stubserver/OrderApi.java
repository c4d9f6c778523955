/*
 * Part of the stand-in backend (see StubServer): the canteen, merchant, dish, order, payment,
 * recharge and pay-password endpoints, and the merchant and dish images. The carry-task, stone and
 * earnings endpoints are in CarryTaskApi; the state and the seed are in OrderState.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OrderApi {

    static final int ERR_NO_PAY_PASSWORD = -1;
    static final int ERR_NOT_FOUND = 404;
    static final int ERR_COLLAR_REFUSED = 501;
    static final int ERR_PAY_PASSWORD = 2001;
    static final int ERR_BALANCE = 2002;
    static final int ERR_ORDER = 2003;
    /** Shake outcomes, as ShakeUI reads them. */
    static final int ERR_SHAKE_NOT_SET = 8000;
    static final int ERR_SHAKE_SOLD_OUT = 8001;

    private final Store mStore;
    private final OrderState mState;
    private final KeyPair mAlipayKey;
    private int mShakeCursor;

    public OrderApi(Store store) {
        mStore = store;
        mState = new OrderState(store);
        try {
            // A new RSA pair is made each time this class is built, so no signature carries over
            // to the next instance and no outside party holds the public half. With Alipay, a
            // merchant signs with one fixed key whose public half Alipay already holds.
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            mAlipayKey = generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    void register(Map<String, StubServer.Endpoint> endpoints) {
        registerBrowse(endpoints);
        registerOrders(endpoints);
        registerPay(endpoints);
        registerImages(endpoints);
        new CarryTaskApi(mState, this).register(endpoints);
    }

    // ---------------------------------------------------------------- canteens, merchants, dishes

    private void registerBrowse(Map<String, StubServer.Endpoint> endpoints) {
        endpoints.put("/canteen/app/list.action", new StubServer.Endpoint() {
            public Object handle(JsonObject req) {
                long schoolId = longOf(req, "SCHOOL_ID");
                List<JsonObject> list = new ArrayList<JsonObject>();
                synchronized (mState) {
                    for (JsonObject c : mState.canteens.values()) {
                        if (c.get("SCHOOL_ID").getAsLong() == schoolId) {
                            list.add(c);
                        }
                    }
                }
                return page(list, req);
            }
        });
        endpoints.put("/merchant/appLoadMerchants.action", new StubServer.Endpoint() {
            public Object handle(JsonObject req) {
                long schoolId = longOf(req, "SCHOOL_ID");
                int canteenId = (int) longOf(req, "CANTEEN_ID");
                String period = AccountApi.string(req, "DISH_PERIOD");
                String pattern = AccountApi.string(req, "NAME_PATTERN");
                List<JsonObject> list = new ArrayList<JsonObject>();
                synchronized (mState) {
                    for (JsonObject m : mState.merchants.values()) {
                        JsonObject canteen = m.getAsJsonObject("CANTEEN");
                        if (canteen.get("SCHOOL_ID").getAsLong() != schoolId
                                || canteenId != 0 && canteen.get("CANTEEN_ID").getAsInt() != canteenId
                                || pattern != null && !m.get("MERCHANT_NAME").getAsString().contains(pattern)
                                || period != null && !opensFor(m, period)) {
                            continue;
                        }
                        list.add(m);
                    }
                }
                return page(list, req);
            }
        });
        endpoints.put("/merchant/appLoadDishList.action", new StubServer.Endpoint() {
            public Object handle(JsonObject req) {
                int merchantId = (int) longOf(req, "MERCHANT_ID");
                String period = AccountApi.string(req, "DISH_PERIOD");
                List<JsonObject> list = new ArrayList<JsonObject>();
                synchronized (mState) {
                    for (JsonObject d : mState.dishes.values()) {
                        if (d.get("MERCHANT_ID").getAsInt() == merchantId
                                && (period == null || d.get(period).getAsBoolean())) {
                            list.add(d);
                        }
                    }
                }
                return page(list, req);
            }
        });
        endpoints.put("/dish/commentList.action", new StubServer.Endpoint() {
            public Object handle(JsonObject req) throws StubServer.ApiError {
                String dishId = AccountApi.required(req, "DISH_ID");
                List<JsonObject> list = new ArrayList<JsonObject>();
                synchronized (mState) {
                    for (JsonObject c : mState.comments) {
                        if (dishId.equals(c.get("DISH_ID").getAsString())) {
                            list.add(c);
                        }
                    }
                }
                return page(list, req);
            }
        });
        endpoints.put("/student/hometurnimg/qryFirstMerchantImgs.action", new StubServer.Endpoint() {
            public Object handle(JsonObject req) {
                long schoolId = longOf(req, "schoolId");
                JsonArray list = new JsonArray();
                synchronized (mState) {
                    for (JsonObject c : mState.carousel) {
                        if (c.get("SCHOOL_ID").getAsLong() == schoolId) {
                            JsonObject img = new JsonObject();
                            for (Map.Entry<String, JsonElement> e : c.entrySet()) {
                                img.add(e.getKey(), e.getValue());
                            }
                            img.add("MERCHANT", mState.merchants.get(c.get("MERCHANT_ID").getAsInt()));
                            list.add(img);
                        }
                    }
                }
                return list;
            }
        });
        for (int merchantId : withZero(mState.merchants.keySet())) {
            endpoints.put("/shake/dish/" + merchantId + "/getitem.action", new StubServer.Endpoint() {
                public Object handle(JsonObject req) throws StubServer.ApiError {
                    return shake(req);
                }
            });
        }
    }

    private static List<Integer> withZero(java.util.Set<Integer> ids) {
        List<Integer> list = new ArrayList<Integer>(ids);
        list.add(0);
        return list;
    }

    private static boolean opensFor(JsonObject merchant, String period) {
        for (JsonElement t : merchant.getAsJsonArray("BUSSINESSTIMESETTING")) {
            if (period.equals(t.getAsJsonObject().get("PERIOD").getAsString())) {
                return true;
            }
        }
        return false;
    }

    /** The next shake item of the school's merchants (of the canteen, if one is given) for the period. */
    private Object shake(JsonObject req) throws StubServer.ApiError {
        long schoolId = longOf(req, "SCHOOL_ID");
        int canteenId = (int) longOf(req, "CANTEEN_ID");
        String period = AccountApi.string(req, "DISH_PERIOD");
        synchronized (mState) {
            List<JsonObject> candidates = new ArrayList<JsonObject>();
            for (JsonObject item : mState.shakeItems) {
                JsonObject dish = mState.dishes.get(item.get("DISH_ID").getAsString());
                JsonObject merchant = mState.merchants.get(dish.get("MERCHANT_ID").getAsInt());
                JsonObject canteen = merchant.getAsJsonObject("CANTEEN");
                if (canteen.get("SCHOOL_ID").getAsLong() == schoolId
                        && (canteenId == 0 || canteen.get("CANTEEN_ID").getAsInt() == canteenId)
                        && (period == null || dish.get(period).getAsBoolean())) {
                    candidates.add(item);
                }
            }
            if (candidates.isEmpty()) {
                throw new StubServer.ApiError(ERR_SHAKE_NOT_SET, "商家未设置摇一摇");
            }
            for (int i = 0; i < candidates.size(); i++) {
                JsonObject item = candidates.get((mShakeCursor + i) % candidates.size());
                if (item.get("SURPLUSSHU").getAsInt() > 0) {
                    mShakeCursor = (mShakeCursor + i + 1) % candidates.size();
                    return shakeItem(item);
                }
            }
            throw new StubServer.ApiError(ERR_SHAKE_SOLD_OUT, "摇一摇的菜已抢光");
        }
    }

    /** A shake item as the app reads it (ShakeSettingItem). */
    JsonObject shakeItem(JsonObject item) {
        JsonObject dish = mState.dishes.get(item.get("DISH_ID").getAsString());
        JsonObject json = new JsonObject();
        for (Map.Entry<String, JsonElement> e : item.entrySet()) {
            json.add(e.getKey(), e.getValue());
        }
        json.addProperty("COMMODITY_ID", item.get("SHAKE_ID").getAsString());
        json.addProperty("NAME", dish.get("NAME").getAsString());
        json.addProperty("PRICE", item.get("SHAKE_PRICE").getAsFloat());
        json.addProperty("ORIGINAL_PRICE", dish.get("PRICE").getAsFloat());
        json.addProperty("MERCHANT_ID", dish.get("MERCHANT_ID").getAsInt());
        json.add("DISH", dish);
        json.add("MERCHANT", mState.merchants.get(dish.get("MERCHANT_ID").getAsInt()));
        return json;
    }

    // ---------------------------------------------------------------- orders

    private void registerOrders(final Map<String, StubServer.Endpoint> endpoints) {
        StubServer.Endpoint addOrder = new StubServer.Endpoint() {
            public Object handle(JsonObject req) throws StubServer.ApiError {
                return addDishOrder(req);
            }
        };
        endpoints.put("/order/user/addDishOrder.action", addOrder);
        endpoints.put("/order/user/addDishShakeOrder.action", addOrder);
        endpoints.put("/order/user/notPayedOrderlist.action", orderList("UNPAIED"));
        endpoints.put("/order/user/notCollarOrderlist.action", orderList("PAIED"));
        endpoints.put("/order/user/alreadyCollarOrderlist.action", orderList("COMPLETE"));
        endpoints.put("/order/user/refundOrderlist.action", orderList("REFUND_PENDING"));
        endpoints.put("/order/dish/loadOrderById.action", new StubServer.Endpoint() {
            public Object handle(JsonObject req) throws StubServer.ApiError {
                synchronized (mState) {
                    return mState.toJson(order(req, null));
                }
            }
        });
        endpoints.put("/order/user/cancelOrder.action", new StubServer.Endpoint() {
            public Object handle(JsonObject req) throws StubServer.ApiError {
                synchronized (mState) {
                    OrderState.Order o = order(req, AccountApi.required(req, "USER_ID"));
                    expect(o, "UNPAIED");
                    o.status = "CANCELLED";
                    o.updateTime = OrderState.now();
                    OrderState.Task task = mState.taskOf(o.id);
                    if (task != null) {
                        mState.cancelTask(task);
                    }
                    return "订单已取消";
                }
            }
        });
        endpoints.put("/order/user/deleteOrder.action", new StubServer.Endpoint() {
            public Object handle(JsonObject req) throws StubServer.ApiError {
                synchronized (mState) {
                    OrderState.Order o = order(req, AccountApi.required(req, "USER_ID"));
                    if (!"COMPLETE".equals(o.status) && !"CANCELLED".equals(o.status)) {
                        throw stateError(o);
                    }
                    o.status = "DELETED";
                    return "订单已删除";
                }
            }
        });
        endpoints.put("/order/dish/confirmOrder.action", new StubServer.Endpoint() {
            public Object handle(JsonObject req) throws StubServer.ApiError {
                synchronized (mState) {
                    OrderState.Order o = order(req, AccountApi.required(req, "USER_ID"));
                    if ("COMPLETE".equals(o.status)) {
                        throw stateError(o);
                    }
                    OrderState.Task task = mState.taskOf(o.id);
                    if (!"PAIED".equals(o.status) || task != null && task.grabberId != null) {
                        throw new StubServer.ApiError(ERR_COLLAR_REFUSED, "该订单不能领餐");
                    }
                    if (task != null) {
                        mState.cancelTask(task);
                    }
                    o.status = "COMPLETE";
                    o.updateTime = OrderState.now();
                    return "领餐成功";
                }
            }
        });
        endpoints.put("/order/user/applyRefund.action", new StubServer.Endpoint() {
            public Object handle(JsonObject req) throws StubServer.ApiError {
                JsonObject refund = req.getAsJsonObject("REFUND");
                if (refund == null) {
                    throw new StubServer.ApiError(AccountApi.ERR_MISSING, "缺少参数REFUND");
                }
                synchronized (mState) {
                    OrderState.Order o = order(refund, AccountApi.required(refund, "USER_ID"));
                    OrderState.Task task = mState.taskOf(o.id);
                    if (!"PAIED".equals(o.status) || task != null && task.grabberId != null) {
                        throw stateError(o);
                    }
                    String reason = AccountApi.required(refund, "REASON");
                    JsonObject info = new JsonObject();
                    info.addProperty("REFUND_ID", "R" + mState.nextId());
                    info.addProperty("ORDER_ID", o.id);
                    info.addProperty("USER_ID", o.userId);
                    info.addProperty("AMOUNT", (float) o.amount);
                    info.addProperty("REASON", reason);
                    info.addProperty("SPECIFICATION", AccountApi.string(refund, "SPECIFICATION"));
                    info.addProperty("STATUS", "PROCESSING");
                    info.addProperty("UPDATE_TIME", OrderState.now());
                    o.refund = info;
                    o.status = "REFUND_PENDING";
                    o.updateTime = OrderState.now();
                    return info;
                }
            }
        });
        endpoints.put("/order/reportMerchant.action", new StubServer.Endpoint() {
            public Object handle(JsonObject req) throws StubServer.ApiError {
                synchronized (mState) {
                    OrderState.Order o = order(req, AccountApi.required(req, "USER_ID"));
                    AccountApi.required(req, "CONTENT");
                    if (o.reported) {
                        throw new StubServer.ApiError(1, "已经举报过该商家");
                    }
                    o.reported = true;
                    return "举报成功";
                }
            }
        });
        endpoints.put("/dish/uploadCommentList.action", new StubServer.Endpoint() {
            public Object handle(JsonObject req) throws StubServer.ApiError {
                synchronized (mState) {
                    OrderState.Order o = order(req, null);
                    if (o.commentStatus == 1) {
                        throw new StubServer.ApiError(1, "已经评价过该订单");
                    }
                    expect(o, "COMPLETE");
                    JsonArray list = req.getAsJsonArray("DISH_COMMENT_LIST");
                    if (list == null || list.size() == 0) {
                        throw new StubServer.ApiError(AccountApi.ERR_MISSING, "缺少参数DISH_COMMENT_LIST");
                    }
                    Store.Student s = mStore.findById(o.userId);
                    for (JsonElement e : list) {
                        JsonObject sent = e.getAsJsonObject();
                        int level = (int) longOf(sent, "LEVEL");
                        if (!o.userId.equals(AccountApi.string(sent, "USER_ID")) || level < 1 || level > 5) {
                            throw new StubServer.ApiError(ERR_ORDER, "评价无效");
                        }
                        JsonObject c = new JsonObject();
                        c.addProperty("DISH_ID", AccountApi.required(sent, "DISH_ID"));
                        c.addProperty("USER_ID", o.userId);
                        c.addProperty("USER_NAME", s.USER_NAME);
                        c.addProperty("NICK_NAME", s.NICK_NAME);
                        c.addProperty("COMMENT", AccountApi.string(sent, "COMMENT"));
                        c.addProperty("LEVEL", level);
                        c.addProperty("UPDATE_TIME", OrderState.now());
                        mState.addComment(c);
                    }
                    o.commentStatus = 1;
                    return "评价成功";
                }
            }
        });
        endpoints.put("/order/qryOtherOdredUsr.action", new StubServer.Endpoint() {
            public Object handle(JsonObject req) throws StubServer.ApiError {
                int merchantId = (int) longOf(req, "merchantId");
                // The asking student's friends (ChatApi's roster), to mark them IS_FRIEND.
                JsonObject rosterReq = new JsonObject();
                rosterReq.addProperty("USER_ID", AccountApi.required(req, "studentUserId"));
                rosterReq.addProperty("PAGE_SIZE", 1000);
                java.util.Set<String> friends = new java.util.HashSet<String>();
                for (Object f : ((StubServer.Page) endpoints.get("/roster/list.action").handle(rosterReq)).mItems) {
                    friends.add(((JsonObject) f).get("USER_NAME").getAsString());
                }
                Map<String, JsonObject> users = new LinkedHashMap<String, JsonObject>();
                synchronized (mState) {
                    List<OrderState.Order> list = new ArrayList<OrderState.Order>(mState.orders.values());
                    Collections.reverse(list);
                    for (OrderState.Order o : list) {
                        if (o.merchantId != merchantId || o.tradeTime == null || "DELETED".equals(o.status)) {
                            continue;
                        }
                        JsonObject u = users.get(o.userId);
                        if (u == null) {
                            Store.Student s = mStore.findById(o.userId);
                            u = new JsonObject();
                            u.addProperty("USER_ID", o.userId);
                            u.addProperty("USERNAME", s.USER_NAME);
                            u.addProperty("NICK_NAME", s.NICK_NAME);
                            u.addProperty("THUMBNAIL", "/images/avatar/default.png");
                            u.addProperty("GENDER", OrderState.gender(s.GENDER));
                            u.addProperty("UPDATE_TIME", o.tradeTime);
                            u.addProperty("IS_FRIEND", friends.contains(s.USER_NAME));
                            u.add("DISHES", new JsonArray());
                            users.put(o.userId, u);
                        }
                        for (JsonElement d : o.details) {
                            JsonObject name = new JsonObject();
                            name.addProperty("NAME", d.getAsJsonObject().getAsJsonObject("COMMODITY")
                                    .get("NAME").getAsString());
                            u.getAsJsonArray("DISHES").add(name);
                        }
                    }
                }
                return pageInfo(new ArrayList<JsonObject>(users.values()), req);
            }
        });
    }

    private Object addDishOrder(JsonObject req) throws StubServer.ApiError {
        JsonObject info = req.getAsJsonObject("ORDER_INFO");
        if (info == null || info.getAsJsonObject("USER") == null || info.getAsJsonObject("MERCHANT") == null) {
            throw new StubServer.ApiError(AccountApi.ERR_MISSING, "缺少参数ORDER_INFO");
        }
        synchronized (mState) {
            String userId = AccountApi.required(info.getAsJsonObject("USER"), "USER_ID");
            mState.student(userId);
            int merchantId = (int) longOf(info.getAsJsonObject("MERCHANT"), "MERCHANT_ID");
            JsonObject merchant = mState.merchants.get(merchantId);
            String period = AccountApi.required(info, "PERIOD");
            JsonArray sent = info.getAsJsonArray("DETAIL_LIST");
            if (merchant == null || !opensFor(merchant, period)) {
                throw new StubServer.ApiError(ERR_ORDER, "商家该时段不营业");
            }
            if (sent == null || sent.size() == 0) {
                throw new StubServer.ApiError(ERR_ORDER, "订单中没有菜品");
            }
            OrderState.Order o = new OrderState.Order();
            int total = 0;
            for (JsonElement e : sent) {
                JsonObject detail = e.getAsJsonObject();
                JsonObject commodity = detail.getAsJsonObject("COMMODITY");
                int count = (int) longOf(detail, "COUNT");
                JsonObject item;
                JsonObject dish;
                float price;
                if (commodity != null && commodity.has("SHAKE_ID")) {
                    JsonObject shake = null;
                    for (JsonObject s : mState.shakeItems) {
                        if (s.get("SHAKE_ID").getAsString().equals(commodity.get("SHAKE_ID").getAsString())) {
                            shake = s;
                        }
                    }
                    if (shake == null || shake.get("SURPLUSSHU").getAsInt() < count) {
                        throw new StubServer.ApiError(ERR_SHAKE_SOLD_OUT, "摇一摇的菜已抢光");
                    }
                    shake.addProperty("SURPLUSSHU", shake.get("SURPLUSSHU").getAsInt() - count);
                    item = shakeItem(shake);
                    dish = item.getAsJsonObject("DISH");
                    price = shake.get("SHAKE_PRICE").getAsFloat();
                } else {
                    dish = commodity == null ? null : mState.dishes.get(AccountApi.string(commodity, "COMMODITY_ID"));
                    item = dish;
                    price = dish == null ? 0 : dish.get("PRICE").getAsFloat();
                }
                if (dish == null || dish.get("MERCHANT_ID").getAsInt() != merchantId || !dish.get(period).getAsBoolean()) {
                    throw new StubServer.ApiError(ERR_ORDER, "菜品不属于该商家或该时段");
                }
                if (count <= 0 || dish.get("REMAINING").getAsInt() < count) {
                    throw new StubServer.ApiError(ERR_ORDER, dish.get("NAME").getAsString() + "数量不足");
                }
                total += count;
                JsonObject stored = new JsonObject();
                stored.add("COMMODITY", item);
                stored.addProperty("COUNT", count);
                stored.addProperty("PRICE", price);
                o.details.add(stored);
                o.amount += price * count;
            }
            if (total > AccountApi.DISH_THRESHOLD_PER_ORDER) {
                throw new StubServer.ApiError(ERR_ORDER, "每单最多" + AccountApi.DISH_THRESHOLD_PER_ORDER + "份");
            }
            o.id = mState.nextId();
            o.userId = userId;
            o.merchantId = merchantId;
            o.period = period;
            o.collarTime = AccountApi.string(info, "COLLAR_TIME");
            o.leaveWords = AccountApi.string(info, "LEAVE_WORDS");
            o.updateTime = OrderState.now();
            mState.orders.put(o.id, o);
            JsonObject result = new JsonObject();
            result.addProperty("ORDER_ID", o.id);
            result.addProperty("ORDER_STATUS", o.status);
            return result;
        }
    }

    private StubServer.Endpoint orderList(final String status) {
        return new StubServer.Endpoint() {
            public Object handle(JsonObject req) throws StubServer.ApiError {
                String userId = AccountApi.required(req, "USER_ID");
                List<JsonObject> list = new ArrayList<JsonObject>();
                synchronized (mState) {
                    for (OrderState.Order o : mState.orders.values()) {
                        if (o.userId.equals(userId) && o.status.equals(status) && o.rechargeProduct == null) {
                            list.add(0, mState.toJson(o));
                        }
                    }
                }
                return page(list, req);
            }
        };
    }

    /** The order named by ORDER_ID, which must be the user's when a user is given. */
    OrderState.Order order(JsonObject req, String userId) throws StubServer.ApiError {
        OrderState.Order o = mState.orders.get(AccountApi.required(req, "ORDER_ID"));
        if (o == null || "DELETED".equals(o.status) || userId != null && !userId.equals(o.userId)) {
            throw new StubServer.ApiError(ERR_NOT_FOUND, "订单不存在");
        }
        return o;
    }

    private static final String[] STATUS_MESSAGES = {"", "订单未支付", "订单已支付", "订单正在退款",
            "订单已领餐", "订单已取消", "订单已删除"};

    /** A refusal whose code is the order's status, as the app reads it. */
    static StubServer.ApiError stateError(OrderState.Order o) {
        int code = statusCode(o.status);
        return new StubServer.ApiError(code, STATUS_MESSAGES[code]);
    }

    static int statusCode(String status) {
        String[] names = {"", "UNPAIED", "PAIED", "REFUND_PENDING", "COMPLETE", "CANCELLED", "DELETED"};
        for (int i = 1; i < names.length; i++) {
            if (names[i].equals(status)) {
                return i;
            }
        }
        return 0;
    }

    static void expect(OrderState.Order o, String status) throws StubServer.ApiError {
        if (!status.equals(o.status)) {
            throw stateError(o);
        }
    }

    // ---------------------------------------------------------------- payment, balance, recharge

    private void registerPay(Map<String, StubServer.Endpoint> endpoints) {
        endpoints.put("/student/loadAccountBalance.action", new StubServer.Endpoint() {
            public Object handle(JsonObject req) throws StubServer.ApiError {
                synchronized (mState) {
                    return (float) mState.student(AccountApi.required(req, "USER_ID")).balance;
                }
            }
        });
        endpoints.put("/student/checkPayPassword.action", new StubServer.Endpoint() {
            public Object handle(JsonObject req) throws StubServer.ApiError {
                synchronized (mState) {
                    mState.student(AccountApi.required(req, "USER_ID"));
                    return mState.wallet(AccountApi.required(req, "USER_ID")).payPassword != null ? 1 : 0;
                }
            }
        });
        endpoints.put("/withdraw/checkverifycode.action", new StubServer.Endpoint() {
            public Object handle(JsonObject req) throws StubServer.ApiError {
                String random = AccountApi.required(req, "RANDOM");
                String code = AccountApi.required(req, "VERIFY_CODE");
                synchronized (mStore) {
                    for (Store.Student s : mStore.studentsByName.values()) {
                        if (mStore.useVerifyCode(s.MSISDN, random, code)) {
                            return "验证码正确";
                        }
                    }
                }
                throw new StubServer.ApiError(AccountApi.ERR_VERIFY_CODE, "验证码错误");
            }
        });
        endpoints.put("/student/setpaypwd.action", new StubServer.Endpoint() {
            public Object handle(JsonObject req) throws StubServer.ApiError {
                synchronized (mState) {
                    Store.Student s = mState.student(AccountApi.required(req, "USER_ID"));
                    String payPassword = AccountApi.required(req, "PAY_PWD");
                    if (!s.password.equals(AccountApi.string(req, "PASSWORD"))) {
                        throw new StubServer.ApiError(AccountApi.ERR_PASSWORD, "登录密码错误");
                    }
                    if (payPassword.length() < 6) {
                        throw new StubServer.ApiError(ERR_PAY_PASSWORD, "支付密码至少为6位");
                    }
                    mState.wallet(s.USER_ID).payPassword = payPassword;
                    return "设置支付密码成功";
                }
            }
        });
        endpoints.put("/balancepay/pay4Order.action", new StubServer.Endpoint() {
            public Object handle(JsonObject req) throws StubServer.ApiError {
                synchronized (mState) {
                    Store.Student s = checkPayPassword(req);
                    OrderState.Order o = order(req, s.USER_ID);
                    expect(o, "UNPAIED");
                    OrderState.Task task = mState.taskOf(o.id);
                    double total = o.amount + (task != null && "UN_PAYED".equals(task.status) ? task.extraFees : 0);
                    charge(s, total);
                    paid(o, "BALANCE_PAY");
                    return "支付成功";
                }
            }
        });
        endpoints.put("/alipay/payOrderInfo.action", new StubServer.Endpoint() {
            public Object handle(JsonObject req) throws StubServer.ApiError {
                synchronized (mState) {
                    OrderState.Order o = order(req, null);
                    expect(o, "UNPAIED");
                    OrderState.Task task = mState.taskOf(o.id);
                    double total = o.amount + (task != null && "UN_PAYED".equals(task.status) ? task.extraFees : 0);
                    String subject = o.rechargeProduct != null ? o.rechargeProduct.get("NAME").getAsString()
                            : mState.merchants.get(o.merchantId).get("MERCHANT_NAME").getAsString();
                    String signed = alipayOrderString(o.id, subject, total);
                    o.alipaySign = signOf(signed);
                    return signed;
                }
            }
        });
        // The sign checked here is the one this class put into the order string, compared as plain
        // text. Alipay's real asynchronous notification is instead signed by Alipay over the
        // notification's own parameters, and the receiver checks it against Alipay's public key.
        endpoints.put("/alipay/notify.action", new StubServer.Endpoint() {
            public Object handle(JsonObject req) throws StubServer.ApiError {
                String tradeNo = AccountApi.required(req, "out_trade_no");
                String sign = AccountApi.required(req, "sign");
                if (!"TRADE_SUCCESS".equals(AccountApi.string(req, "trade_status"))) {
                    return "fail";
                }
                synchronized (mState) {
                    OrderState.Order o = mState.orders.get(tradeNo);
                    OrderState.Task task = mState.tasks.get(tradeNo);
                    if (o != null && sign.equals(o.alipaySign) && "UNPAIED".equals(o.status)) {
                        if (o.rechargeProduct != null) {
                            credit(o);
                        } else {
                            paid(o, "ALIPAY");
                        }
                        return "success";
                    }
                    if (task != null && sign.equals(task.alipaySign) && "UN_PAYED".equals(task.status)) {
                        task.status = "WAIT_TO_DELIVER";
                        return "success";
                    }
                    return "fail";
                }
            }
        });
        endpoints.put("/student/recharge/findproductlist.action", new StubServer.Endpoint() {
            public Object handle(JsonObject req) {
                synchronized (mState) {
                    return page(mState.rechargeProducts, req);
                }
            }
        });
        endpoints.put("/order/user/addRechargeOrder.action", new StubServer.Endpoint() {
            public Object handle(JsonObject req) throws StubServer.ApiError {
                JsonObject info = req.getAsJsonObject("ORDER_INFO");
                if (info == null || info.getAsJsonObject("USER") == null || info.getAsJsonArray("DETAIL_LIST") == null
                        || info.getAsJsonArray("DETAIL_LIST").size() != 1) {
                    throw new StubServer.ApiError(AccountApi.ERR_MISSING, "缺少参数ORDER_INFO");
                }
                synchronized (mState) {
                    String userId = AccountApi.required(info.getAsJsonObject("USER"), "USER_ID");
                    mState.student(userId);
                    JsonObject detail = info.getAsJsonArray("DETAIL_LIST").get(0).getAsJsonObject();
                    String productId = AccountApi.required(detail.getAsJsonObject("COMMODITY"), "COMMODITY_ID");
                    JsonObject product = null;
                    for (JsonObject p : mState.rechargeProducts) {
                        if (p.get("COMMODITY_ID").getAsString().equals(productId)) {
                            product = p;
                        }
                    }
                    if (product == null) {
                        throw new StubServer.ApiError(ERR_ORDER, "充值套餐不存在");
                    }
                    OrderState.Order o = new OrderState.Order();
                    o.id = mState.nextId();
                    o.userId = userId;
                    o.period = "BREAKFIRST";
                    o.commodityType = "recharge_type_id";
                    o.rechargeProduct = product;
                    o.amount = product.get("PRICE").getAsInt();
                    o.updateTime = OrderState.now();
                    JsonObject stored = new JsonObject();
                    stored.add("COMMODITY", product);
                    stored.addProperty("COUNT", 1);
                    stored.addProperty("PRICE", product.get("PRICE").getAsInt());
                    stored.addProperty("ORDER_ID", o.id);
                    o.details.add(stored);
                    mState.orders.put(o.id, o);
                    return o.id;
                }
            }
        });
        endpoints.put("/order/student/qryrecharge.action", new StubServer.Endpoint() {
            public Object handle(JsonObject req) throws StubServer.ApiError {
                synchronized (mState) {
                    String userId = AccountApi.required(req, "userId");
                    List<JsonObject> list = new ArrayList<JsonObject>(mState.wallet(userId).recharges);
                    Collections.reverse(list);
                    return new StubServer.Page(list, (int) longOf(req, "page"), (int) longOf(req, "pageSize"));
                }
            }
        });
    }

    /** The student of USER_ID, once PAY_PASSWORD matches the pay password set. */
    Store.Student checkPayPassword(JsonObject req) throws StubServer.ApiError {
        Store.Student s = mState.student(AccountApi.required(req, "USER_ID"));
        String payPassword = mState.wallet(s.USER_ID).payPassword;
        if (payPassword == null) {
            throw new StubServer.ApiError(ERR_NO_PAY_PASSWORD, "未设置支付密码");
        }
        if (!payPassword.equals(AccountApi.string(req, "PAY_PASSWORD"))) {
            throw new StubServer.ApiError(ERR_PAY_PASSWORD, "支付密码错误");
        }
        return s;
    }

    static void charge(Store.Student s, double amount) throws StubServer.ApiError {
        if (s.balance + 1e-6 < amount) {
            throw new StubServer.ApiError(ERR_BALANCE, "余额不足");
        }
        s.balance -= amount;
    }

    /** Marks an order paid: its dishes are sold and an unpaid task attached to it is published. */
    private void paid(OrderState.Order o, String payType) {
        o.status = "PAIED";
        o.payType = payType;
        o.tradeTime = OrderState.now();
        o.updateTime = o.tradeTime;
        for (JsonElement e : o.details) {
            JsonObject detail = e.getAsJsonObject();
            JsonObject commodity = detail.getAsJsonObject("COMMODITY");
            JsonObject dish = commodity.has("DISH") ? commodity.getAsJsonObject("DISH") : commodity;
            int count = detail.get("COUNT").getAsInt();
            dish.addProperty("REMAINING", dish.get("REMAINING").getAsInt() - count);
            dish.addProperty("SALES_VOLUME", dish.get("SALES_VOLUME").getAsInt() + count);
        }
        OrderState.Task task = mState.taskOf(o.id);
        if (task != null && "UN_PAYED".equals(task.status)) {
            task.status = "WAIT_TO_DELIVER";
        }
    }

    /** A paid recharge order: the balance gets the product's value. */
    private void credit(OrderState.Order o) {
        o.status = "COMPLETE";
        o.payType = "ALIPAY";
        o.tradeTime = OrderState.now();
        Store.Student s = mStore.findById(o.userId);
        int value = o.rechargeProduct.getAsJsonArray("ATTRIBUTES").get(0).getAsJsonObject()
                .get("ATTR_VALUE").getAsInt();
        s.balance += value;
        JsonObject record = new JsonObject();
        record.addProperty("AMOUNT", value);
        record.addProperty("RECV_TIME", o.tradeTime);
        record.addProperty("TYPE", "1");
        JsonObject user = new JsonObject();
        user.addProperty("USER_ID", s.USER_ID);
        user.addProperty("USER_NAME", s.USER_NAME);
        user.addProperty("GENDER", s.GENDER);
        record.add("USER", user);
        JsonObject related = new JsonObject();
        related.addProperty("ORDER_ID", o.id);
        related.addProperty("AMOUNT", o.amount);
        related.add("DETAIL_LIST", o.details);
        related.addProperty("COLOR", "#FFFFFF");
        related.addProperty("COMMENT_STATUS", 0);
        related.addProperty("CONFIRM_TYPE", 0);
        related.addProperty("HANDLE", 0);
        related.addProperty("REFUND", false);
        related.addProperty("REPORTED_MERCHANT", false);
        record.add("RELATED_ORDER", related);
        mState.wallet(s.USER_ID).recharges.add(record);
    }

    /** The order string the app hands to Alipay, signed with the merchant's key. */
    String alipayOrderString(String tradeNo, String subject, double amount) {
        String content = "partner=\"2088000000000000\"&seller_id=\"pay@supercanteen\"&out_trade_no=\"" + tradeNo
                + "\"&subject=\"" + subject + "\"&body=\"" + subject + "\"&total_fee=\""
                + String.format("%.2f", amount) + "\"&notify_url=\"/alipay/notify.action\""
                + "&service=\"mobile.securitypay.pay\"&payment_type=\"1\"&_input_charset=\"utf-8\"&it_b_pay=\"30m\"";
        try {
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(mAlipayKey.getPrivate());
            signer.update(content.getBytes("UTF-8"));
            String sign = java.util.Base64.getEncoder().encodeToString(signer.sign());
            return content + "&sign=\"" + URLEncoder.encode(sign, "UTF-8") + "\"&sign_type=\"RSA\"";
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String signOf(String orderString) {
        int start = orderString.indexOf("&sign=\"") + 7;
        return orderString.substring(start, orderString.indexOf('"', start));
    }

    // ---------------------------------------------------------------- images

    private void registerImages(Map<String, StubServer.Endpoint> endpoints) {
        List<String> paths = new ArrayList<String>();
        for (JsonObject m : mState.merchants.values()) {
            paths.add(m.get("LOGO").getAsString());
        }
        for (JsonObject d : mState.dishes.values()) {
            paths.add(d.get("IMAGE").getAsString());
        }
        for (JsonObject c : mState.carousel) {
            paths.add(c.get("IMG_URL").getAsString());
        }
        paths.add("/images/avatar/default.png");
        for (final String path : paths) {
            endpoints.put(path, new StubServer.FileEndpoint() {
                public Object handle(JsonObject req) {
                    return null;
                }

                public byte[] bytes() {
                    return MerchantImages.png(path);
                }

                public String contentType() {
                    return "image/png";
                }
            });
        }
    }

    // ---------------------------------------------------------------- helpers

    static long longOf(JsonObject req, String key) {
        JsonElement e = req.get(key);
        if (e == null || e.isJsonNull() || e.getAsString().length() == 0) {
            return 0;
        }
        return (long) e.getAsDouble();
    }

    /** A page of a list by the request's PAGE and PAGE_SIZE (the whole list when none is sent). */
    static StubServer.Page page(List<JsonObject> list, JsonObject req) {
        int size = (int) longOf(req, "PAGE_SIZE");
        return new StubServer.Page(list, (int) longOf(req, "PAGE"), size > 0 ? size : Math.max(list.size(), 1));
    }

    /** A page in the form {ITEMS, PAGE_INFO{TOTAL_PAGE_COUNT}} by the form's page and pageSize. */
    static JsonObject pageInfo(List<JsonObject> list, JsonObject req) {
        int page = Math.max((int) longOf(req, "page"), 1);
        int size = (int) longOf(req, "pageSize");
        size = size > 0 ? size : 10;
        JsonArray items = new JsonArray();
        for (int i = (page - 1) * size; i < Math.min(page * size, list.size()); i++) {
            items.add(list.get(i));
        }
        JsonObject info = new JsonObject();
        info.addProperty("TOTAL_PAGE_COUNT", (list.size() + size - 1) / size);
        info.addProperty("PAGE", page);
        JsonObject result = new JsonObject();
        result.add("ITEMS", items);
        result.add("PAGE_INFO", info);
        return result;
    }
}
