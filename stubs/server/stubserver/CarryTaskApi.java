/*
 * Part of the stand-in backend (see StubServer): the carry-task endpoints (publish, lists, grab,
 * give up, collar meal, confirm, cancel, pay), the stones (balance, threshold, system gift, bills,
 * ranking) and the earnings list. Registered from OrderApi, whose state (OrderState) it shares.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class CarryTaskApi {

    static final int ERR_TASK_EXISTS = 1;
    static final int ERR_OWN_TASK = 2101;
    static final int ERR_GENDER = 2102;
    static final int ERR_NOT_GRABBER = 2103;
    static final int ERR_TASK_GRABBED = 2104;
    static final int ERR_NOT_GRABBED = 2105;
    static final int ERR_STONES = 2106;
    /** The stones the system gives each student once. */
    static final int SYSTEM_GIFT = 5;

    private final OrderState mState;
    private final OrderApi mOrders;

    CarryTaskApi(OrderState state, OrderApi orders) {
        mState = state;
        mOrders = orders;
    }

    void register(Map<String, StubServer.Endpoint> endpoints) {
        endpoints.put("/order/user/publishCarryTask.action", new StubServer.Endpoint() {
            public Object handle(JsonObject req) throws StubServer.ApiError {
                return publish(req.getAsJsonObject("CARRY_TASK"));
            }
        });
        endpoints.put("/carrytask/loadNotGrabbedTasks.action", taskList(false));
        endpoints.put("/carrytask/loadGrabbedTasks.action", taskList(true));
        endpoints.put("/carrytask/loadByOrderId.action", new StubServer.Endpoint() {
            public Object handle(JsonObject req) throws StubServer.ApiError {
                synchronized (mState) {
                    OrderState.Task t = mState.taskOf(AccountApi.required(req, "ORDER_ID"));
                    if (t == null) {
                        throw new StubServer.ApiError(OrderApi.ERR_NOT_FOUND, "该订单没有捎带任务");
                    }
                    return mState.toJson(t);
                }
            }
        });
        endpoints.put("/carrytask/loadNewlyTaskPublishTime.action", new StubServer.Endpoint() {
            public Object handle(JsonObject req) {
                long schoolId = OrderApi.longOf(req, "SCHOOL_ID");
                String newest = "";
                synchronized (mState) {
                    for (OrderState.Task t : mState.tasks.values()) {
                        if (schoolOf(t) == schoolId && t.updateTime.compareTo(newest) > 0) {
                            newest = t.updateTime;
                        }
                    }
                }
                return newest;
            }
        });
        endpoints.put("/order/user/grabCarryTask.action", new StubServer.Endpoint() {
            public Object handle(JsonObject req) throws StubServer.ApiError {
                synchronized (mState) {
                    Store.Student s = mState.student(AccountApi.required(req, "USER_ID"));
                    OrderState.Task t = task(req);
                    if (t.publisherId.equals(s.USER_ID)) {
                        throw new StubServer.ApiError(ERR_OWN_TASK, "不能抢自己发布的任务");
                    }
                    if ("UN_PAYED".equals(t.status)) {
                        // Not on the square until paid; code 0 would read as success.
                        throw new StubServer.ApiError(OrderApi.ERR_NOT_FOUND, "任务不存在");
                    }
                    if (!"WAIT_TO_DELIVER".equals(t.status) || t.grabberId != null) {
                        throw new StubServer.ApiError(t.grabberId != null ? 2 : taskCode(t.status), "任务已被抢走");
                    }
                    if (!"UNKNOWN".equals(t.requireGender) && !t.requireGender.equals(s.GENDER)) {
                        throw new StubServer.ApiError(ERR_GENDER, "性别不符合任务要求");
                    }
                    t.grabberId = s.USER_ID;
                    t.updateTime = OrderState.now();
                    return "抢任务成功";
                }
            }
        });
        endpoints.put("/order/user/giveupGrabbedCarryTask.action", new StubServer.Endpoint() {
            public Object handle(JsonObject req) throws StubServer.ApiError {
                synchronized (mState) {
                    OrderState.Task t = grabbedBy(req);
                    if (!"WAIT_TO_DELIVER".equals(t.status)) {
                        throw new StubServer.ApiError(taskCode(t.status), "已领餐的任务不能放弃");
                    }
                    t.grabberId = null;
                    t.updateTime = OrderState.now();
                    return "已放弃任务";
                }
            }
        });
        endpoints.put("/order/dish/collarMealForCarryTask.action", new StubServer.Endpoint() {
            public Object handle(JsonObject req) throws StubServer.ApiError {
                synchronized (mState) {
                    OrderState.Task t = grabbedBy(req);
                    OrderState.Order o = mState.orders.get(t.orderId);
                    if (!"WAIT_TO_DELIVER".equals(t.status)) {
                        throw new StubServer.ApiError(taskCode(t.status), "已经领过餐了");
                    }
                    if (o.merchantId != OrderApi.longOf(req, "MERCHANT_ID") || !"PAIED".equals(o.status)) {
                        throw new StubServer.ApiError(OrderApi.ERR_COLLAR_REFUSED, "该订单不能领餐");
                    }
                    // The order stays among the publisher's uncollared ones until the publisher
                    // confirms receipt from its row.
                    t.status = "DELIVERING";
                    t.updateTime = OrderState.now();
                    o.updateTime = t.updateTime;
                    return "领餐成功";
                }
            }
        });
        endpoints.put("/order/user/confirmCarryTask.action", new StubServer.Endpoint() {
            public Object handle(JsonObject req) throws StubServer.ApiError {
                synchronized (mState) {
                    OrderState.Order o = mOrders.order(req, AccountApi.required(req, "USER_ID"));
                    OrderState.Task t = mState.taskOf(o.id);
                    if (t == null) {
                        throw new StubServer.ApiError(OrderApi.ERR_NOT_FOUND, "该订单没有捎带任务");
                    }
                    if ("COMPLETE".equals(t.status)) {
                        throw new StubServer.ApiError(taskCode(t.status), "任务已确认");
                    }
                    if (!"DELIVERING".equals(t.status)) {
                        throw new StubServer.ApiError(ERR_NOT_GRABBED, "捎带者还没有领餐");
                    }
                    t.status = "COMPLETE";
                    t.updateTime = OrderState.now();
                    o.status = "COMPLETE";
                    reward(t);
                    return "确认成功";
                }
            }
        });
        endpoints.put("/order/user/cancelCarryTask.action", new StubServer.Endpoint() {
            public Object handle(JsonObject req) throws StubServer.ApiError {
                synchronized (mState) {
                    OrderState.Order o = mOrders.order(req, AccountApi.required(req, "USER_ID"));
                    OrderState.Task t = mState.taskOf(o.id);
                    if (t == null) {
                        throw new StubServer.ApiError(OrderApi.ERR_NOT_FOUND, "该订单没有捎带任务");
                    }
                    if (t.grabberId != null) {
                        throw new StubServer.ApiError(ERR_TASK_GRABBED, "任务已被抢，不能取消");
                    }
                    mState.cancelTask(t);
                    return "已取消捎带任务";
                }
            }
        });
        endpoints.put("/balancepay/pay4Carrytask.action", new StubServer.Endpoint() {
            public Object handle(JsonObject req) throws StubServer.ApiError {
                synchronized (mState) {
                    Store.Student s = mOrders.checkPayPassword(req);
                    OrderState.Task t = task(req);
                    if (!t.publisherId.equals(s.USER_ID)) {
                        throw new StubServer.ApiError(OrderApi.ERR_NOT_FOUND, "任务不存在");
                    }
                    if (!"UN_PAYED".equals(t.status)) {
                        throw new StubServer.ApiError(taskCode(t.status), "任务已支付");
                    }
                    OrderApi.charge(s, t.extraFees);
                    t.status = "WAIT_TO_DELIVER";
                    return "支付成功";
                }
            }
        });
        endpoints.put("/alipay/payCarryTaskInfo.action", new StubServer.Endpoint() {
            public Object handle(JsonObject req) throws StubServer.ApiError {
                synchronized (mState) {
                    OrderState.Task t = task(req);
                    if (!"UN_PAYED".equals(t.status)) {
                        throw new StubServer.ApiError(taskCode(t.status), "任务已支付");
                    }
                    String signed = mOrders.alipayOrderString(t.id, "捎带任务", t.extraFees);
                    t.alipaySign = OrderApi.signOf(signed);
                    return signed;
                }
            }
        });
        registerStones(endpoints);
    }

    private Object publish(JsonObject sent) throws StubServer.ApiError {
        if (sent == null || sent.getAsJsonObject("PUBLISH_USER") == null) {
            throw new StubServer.ApiError(AccountApi.ERR_MISSING, "缺少参数CARRY_TASK");
        }
        synchronized (mState) {
            String userId = AccountApi.required(sent.getAsJsonObject("PUBLISH_USER"), "USER_ID");
            mState.student(userId);
            OrderState.Order o = mOrders.order(sent, userId);
            if (!"UNPAIED".equals(o.status) && !"PAIED".equals(o.status)) {
                throw OrderApi.stateError(o);
            }
            OrderState.Task existing = mState.taskOf(o.id);
            if (existing != null && "UN_PAYED".equals(existing.status)) {
                // Published but not paid yet: the same task again, to be paid now.
                return mState.toJson(existing);
            }
            if (existing != null) {
                throw new StubServer.ApiError(taskCode(existing.status), "该订单已有捎带任务");
            }
            int stones = (int) OrderApi.longOf(sent, "STONE");
            if (stones < mState.stoneThreshold) {
                throw new StubServer.ApiError(ERR_STONES, "捎带金至少为" + mState.stoneThreshold);
            }
            OrderState.Task t = new OrderState.Task();
            t.id = mState.nextId();
            t.orderId = o.id;
            t.publisherId = userId;
            JsonObject canteen = mState.merchants.get(o.merchantId).getAsJsonObject("CANTEEN");
            t.canteenId = canteen.get("CANTEEN_ID").getAsInt();
            t.canteenName = canteen.get("CANTEEN_NAME").getAsString();
            t.address = AccountApi.required(sent, "ADDRESS");
            t.msisdn = AccountApi.required(sent, "MSISDN");
            t.words = AccountApi.string(sent, "WORDS");
            if (sent.has("REQUIRE_GENDER") && !sent.get("REQUIRE_GENDER").isJsonNull()) {
                t.requireGender = sent.get("REQUIRE_GENDER").getAsString();
            }
            t.stones = stones;
            OrderState.Wallet wallet = mState.wallet(userId);
            t.stonesUsed = Math.min(wallet.stones, stones);
            t.extraFees = stones - t.stonesUsed;
            wallet.stones -= t.stonesUsed;
            t.status = t.extraFees > 0 || "UNPAIED".equals(o.status) ? "UN_PAYED" : "WAIT_TO_DELIVER";
            t.updateTime = OrderState.now();
            if (t.stonesUsed > 0) {
                wallet.stoneBills.add(bill(t, 2, "1", t.stonesUsed));
            }
            o.type = "CARRY";
            mState.tasks.put(t.id, t);
            return mState.toJson(t);
        }
    }

    /** The grabber earns the task's stones. */
    private void reward(OrderState.Task t) {
        OrderState.Wallet wallet = mState.wallet(t.grabberId);
        wallet.stones += t.stones;
        wallet.earnedStones += t.stones;
        wallet.stoneBills.add(bill(t, 1, "3", t.stones));
        JsonObject reward = new JsonObject();
        reward.addProperty("TYPE", "2");
        reward.addProperty("RECV_TIME", t.updateTime);
        reward.addProperty("AMOUNT", t.stones);
        reward.add("USER", mState.user(t.grabberId));
        reward.add("RELATED_USER", mState.user(t.publisherId));
        wallet.rewards.add(reward);
    }

    /** A stone bill as MyEarningsOfCarry reads it: BILL_TYPE 1 in, 2 out; TYPE 3 a carry reward. */
    private JsonObject bill(OrderState.Task t, int billType, String type, int amount) {
        JsonObject bill = new JsonObject();
        bill.addProperty("ID", mState.nextId());
        bill.addProperty("TYPE", type);
        bill.addProperty("BILL_TYPE", billType);
        bill.addProperty("AMOUNT", amount);
        party(bill, "PUB_", t.publisherId);
        if (t.grabberId != null) {
            party(bill, "GRAB_", t.grabberId);
        }
        bill.addProperty("UPDATE_TIME", OrderState.now());
        return bill;
    }

    private void party(JsonObject bill, String prefix, String userId) {
        Store.Student s = mState.store.findById(userId);
        bill.addProperty(prefix + "USER_ID", userId);
        bill.addProperty(prefix + "NICK_NAME", s.NICK_NAME);
        bill.addProperty(prefix + "MSISDN", s.MSISDN);
        bill.addProperty(prefix + "USERNAME", s.USER_NAME);
        bill.addProperty(prefix + "THUMBNAIL", "/images/avatar/default.png");
        bill.addProperty(prefix + "GENDER", String.valueOf(OrderState.gender(s.GENDER)));
    }

    private StubServer.Endpoint taskList(final boolean grabbed) {
        return new StubServer.Endpoint() {
            public Object handle(JsonObject req) throws StubServer.ApiError {
                String userId = AccountApi.required(req, "USER_ID");
                long schoolId = OrderApi.longOf(req, "SCHOOL_ID");
                String gender = AccountApi.string(req, "GENDER");
                List<JsonObject> list = new ArrayList<JsonObject>();
                synchronized (mState) {
                    for (OrderState.Task t : mState.tasks.values()) {
                        boolean keep = grabbed
                                ? userId.equals(t.grabberId) && !"CANCELLED".equals(t.status)
                                : t.grabberId == null && "WAIT_TO_DELIVER".equals(t.status) && schoolOf(t) == schoolId
                                        && (gender == null || "UNKNOWN".equals(gender) || gender.equals(t.requireGender));
                        if (keep) {
                            list.add(0, mState.toJson(t));
                        }
                    }
                }
                return OrderApi.page(list, req);
            }
        };
    }

    private long schoolOf(OrderState.Task t) {
        return mState.canteens.get(t.canteenId).get("SCHOOL_ID").getAsLong();
    }

    private OrderState.Task task(JsonObject req) throws StubServer.ApiError {
        OrderState.Task t = mState.tasks.get(AccountApi.required(req, "TASK_ID"));
        if (t == null) {
            throw new StubServer.ApiError(OrderApi.ERR_NOT_FOUND, "任务不存在");
        }
        return t;
    }

    private OrderState.Task grabbedBy(JsonObject req) throws StubServer.ApiError {
        OrderState.Task t = task(req);
        if (!AccountApi.required(req, "USER_ID").equals(t.grabberId)) {
            throw new StubServer.ApiError(ERR_NOT_GRABBER, "你没有抢这个任务");
        }
        return t;
    }

    /** CarryTaskStatus's code, which the app reads as the ERROR_CODE of a refused task action. */
    static int taskCode(String status) {
        String[] names = {"UN_PAYED", "WAIT_TO_DELIVER", "DELIVERING", "COMPLETE", "CANCELLED"};
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(status)) {
                return i;
            }
        }
        return -1;
    }

    // ---------------------------------------------------------------- stones and earnings

    private void registerStones(Map<String, StubServer.Endpoint> endpoints) {
        endpoints.put("/student/loadAccountStones.action", new StubServer.Endpoint() {
            public Object handle(JsonObject req) throws StubServer.ApiError {
                synchronized (mState) {
                    return mState.wallet(mState.student(AccountApi.required(req, "USER_ID")).USER_ID).stones;
                }
            }
        });
        endpoints.put("/student/loadStoneThreshold.action", new StubServer.Endpoint() {
            public Object handle(JsonObject req) {
                return mState.stoneThreshold;
            }
        });
        endpoints.put("/student/getSystemStoneRecord.action", new StubServer.Endpoint() {
            public Object handle(JsonObject req) throws StubServer.ApiError {
                synchronized (mState) {
                    Store.Student s = mState.student(AccountApi.required(req, "userId"));
                    OrderState.Wallet wallet = mState.wallet(s.USER_ID);
                    if (wallet.gifted) {
                        return 0;
                    }
                    wallet.gifted = true;
                    wallet.stones += SYSTEM_GIFT;
                    JsonObject bill = new JsonObject();
                    bill.addProperty("ID", mState.nextId());
                    bill.addProperty("TYPE", "2");
                    bill.addProperty("BILL_TYPE", 1);
                    bill.addProperty("AMOUNT", SYSTEM_GIFT);
                    bill.addProperty("UPDATE_TIME", OrderState.now());
                    wallet.stoneBills.add(bill);
                    return SYSTEM_GIFT;
                }
            }
        });
        endpoints.put("/student/qryStoneBillList.action", new StubServer.Endpoint() {
            public Object handle(JsonObject req) throws StubServer.ApiError {
                synchronized (mState) {
                    List<JsonObject> bills = new ArrayList<JsonObject>(
                            mState.wallet(AccountApi.required(req, "userId")).stoneBills);
                    Collections.reverse(bills);
                    return OrderApi.pageInfo(bills, req);
                }
            }
        });
        endpoints.put("/student/qryStoneRank.action", new StubServer.Endpoint() {
            public Object handle(JsonObject req) {
                synchronized (mState) {
                    return OrderApi.pageInfo(ranking(), req);
                }
            }
        });
        endpoints.put("/student/loadUserStoneInfo.action", new StubServer.Endpoint() {
            public Object handle(JsonObject req) throws StubServer.ApiError {
                String userId = AccountApi.required(req, "userId");
                synchronized (mState) {
                    JsonObject info = new JsonObject();
                    for (JsonObject rank : ranking()) {
                        if (userId.equals(rank.get("USER_ID").getAsString())) {
                            info.addProperty("no", rank.get("NO").getAsInt());
                            info.addProperty("totalStone", rank.get("STONE").getAsInt());
                        }
                    }
                    return info;
                }
            }
        });
        endpoints.put("/share/student/findrewardlist.action", new StubServer.Endpoint() {
            public Object handle(JsonObject req) throws StubServer.ApiError {
                synchronized (mState) {
                    Store.Student s = mState.student(AccountApi.required(req, "USER_ID"));
                    List<JsonObject> rewards = new ArrayList<JsonObject>(mState.wallet(s.USER_ID).rewards);
                    Collections.reverse(rewards);
                    double total = 0;
                    double today = 0;
                    String day = OrderState.now().substring(0, 10);
                    for (JsonObject r : rewards) {
                        total += r.get("AMOUNT").getAsDouble();
                        if (r.get("RECV_TIME").getAsString().startsWith(day)) {
                            today += r.get("AMOUNT").getAsDouble();
                        }
                    }
                    int page = Math.max((int) OrderApi.longOf(req, "PAGE"), 1);
                    int size = Math.max((int) OrderApi.longOf(req, "PAGE_SIZE"), 1);
                    JsonArray details = new JsonArray();
                    for (int i = (page - 1) * size; i < Math.min(page * size, rewards.size()); i++) {
                        details.add(rewards.get(i));
                    }
                    JsonObject result = new JsonObject();
                    result.addProperty("TODAY_TOT_REWARD", today);
                    result.addProperty("TOT_REWARD", total);
                    result.addProperty("CARRY_TOT_REWARD", total);
                    result.addProperty("SHARE_TOT_REWARD", 0);
                    result.addProperty("REFEREE_TOT_REWARD", 0);
                    result.addProperty("SHARED_TOT_REWARD", 0);
                    result.add("DETAILS", details);
                    return new ResultWithPages(result, Math.max((rewards.size() + size - 1) / size, 1));
                }
            }
        });
    }

    /** All students by their stones, most first, numbered from 1 (StoneRankEntity). */
    private List<JsonObject> ranking() {
        List<Store.Student> students = new ArrayList<Store.Student>(mState.store.studentsByName.values());
        Collections.sort(students, new Comparator<Store.Student>() {
            public int compare(Store.Student a, Store.Student b) {
                return mState.wallet(b.USER_ID).stones - mState.wallet(a.USER_ID).stones;
            }
        });
        List<JsonObject> ranks = new ArrayList<JsonObject>();
        for (Store.Student s : students) {
            JsonObject rank = new JsonObject();
            rank.addProperty("NO", ranks.size() + 1);
            rank.addProperty("USER_ID", s.USER_ID);
            rank.addProperty("MSISDN", s.MSISDN);
            rank.addProperty("NICK_NAME", s.NICK_NAME);
            rank.addProperty("GENDER", String.valueOf(OrderState.gender(s.GENDER)));
            rank.addProperty("THUMBNAIL", "/images/avatar/default.png");
            rank.addProperty("USERNAME", s.USER_NAME);
            rank.addProperty("STONE", mState.wallet(s.USER_ID).stones);
            ranks.add(rank);
        }
        return ranks;
    }

    /** A RESULT object with TOTAL_PAGES beside it in the envelope, as MyEarnings reads it. */
    static class ResultWithPages extends StubServer.Page {
        private final JsonObject mResult;
        private final int mTotalPages;

        ResultWithPages(JsonObject result, int totalPages) {
            super(Collections.emptyList(), 1, 1);
            mResult = result;
            mTotalPages = totalPages;
        }

        @Override
        void fill(JsonObject envelope, Gson gson) {
            envelope.add("RESULT", mResult);
            envelope.addProperty("TOTAL_PAGES", mTotalPages);
        }
    }
}
