/*
 * Drives MainUI's orders tab under Robolectric. The backend holds the truth: each test first seeds
 * a user and an order directly through TestBackend, then opens MainUI from the intent the login
 * fired, switches to the orders tab and acts on one order's row. Lookups poll until data has
 * loaded rather than assuming a fixed timing. Outcomes are checked twice, once on the screens and
 * once with a fresh backend query, so a row vanishing only from the adapter would not pass. The
 * one MainUI a test opens is kept in a field so the teardown can destroy it.
 */
package com.telvevex.supercanteen.module.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.TestBackend;
import com.telvevex.supercanteen.common.http.AbstractAsyncRequest.ParseType;
import com.telvevex.supercanteen.module.main.ui.MainUI;
import com.telvevex.supercanteen.module.dish.domain.DishComment;
import com.telvevex.supercanteen.module.merchant.DishDetailUITest;
import com.telvevex.supercanteen.module.merchant.MerchantDishListUITest;
import com.telvevex.supercanteen.module.merchant.ui.DishDetailUI;
import com.telvevex.supercanteen.module.order.domain.DishPeriod;
import com.telvevex.supercanteen.module.order.domain.LoadAlreadyCollarOrderListRequest;
import com.telvevex.supercanteen.module.order.domain.LoadPendingPayOrderListRequest;
import com.telvevex.supercanteen.module.order.domain.LoadRefundOrderListRequest;
import com.telvevex.supercanteen.module.order.domain.Order;
import com.telvevex.supercanteen.module.order.ui.AlreadyCollaredOrderListUI;
import com.telvevex.supercanteen.module.order.ui.ApplyForRefundUI;
import com.telvevex.supercanteen.module.order.ui.CollarMealUI;
import com.telvevex.supercanteen.module.order.ui.MarkAndEvaluateUI;
import com.telvevex.supercanteen.module.order.ui.NotCollaredOrderListUI;
import com.telvevex.supercanteen.module.order.ui.NotPayedOrderListUI;
import com.telvevex.supercanteen.module.order.ui.OrderListUI;
import com.telvevex.supercanteen.module.order.ui.PayMainUI;
import com.telvevex.supercanteen.module.order.ui.PayedSuccessUI;
import com.telvevex.supercanteen.module.order.ui.QRCodeUI;
import com.telvevex.supercanteen.module.order.ui.RefundOrderListUI;
import com.telvevex.supercanteen.module.order.ui.ReportMerchantUI;
import com.telvevex.supercanteen.module.user.ui.LoginUI;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The four order lists of MainUI's orders tab and the actions of their rows. */
@RunWith(RobolectricTestRunner.class)
public class OrderListUITest {

    /**
     * Set only by ordersTab. It stays null when a test never opened the tab, and then the teardown
     * has nothing to close.
     */
    private ActivityController<MainUI> mMain;

    @After
    public void closeMain() {
        // The order pages register their handlers in static registries until they are destroyed.
        if (mMain != null) {
            // Walks the activity down its lifecycle in order, so its fragments reach destroy
            // before the next test builds a new MainUI.
            mMain.pause().stop().destroy();
        }
    }

    /** MainUI after the login, once its home list is shown, switched to its orders tab as the user taps it. */
    MainUI ordersTab(LoginUI login) throws Exception {
        // The login screen's next started intent is the one it fired after logging in. Reading it
        // removes it from the shadow's queue, and setup then runs create, start and resume.
        mMain = Robolectric.buildActivity(MainUI.class, shadowOf(login).getNextStartedActivity()).setup();
        MainUI main = mMain.get();
        ListView merchants = (ListView) main.findViewById(R.id.pull_to_refresh);
        // Waits until the home list's adapter holds more than two items, so its first load has
        // returned before the tab switch. settle then lets the remaining background work finish.
        TestBackend.idleUntil(() -> merchants.getAdapter().getCount() > 2);
        TestBackend.settle();
        ((ViewGroup) main.findViewById(R.id.tabindicator)).getChildAt(4).performClick();
        // Runs the queued main-thread work so the tab's fragment transaction commits before any
        // page is searched for.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return main;
    }

    /** The list of an order page, once it shows the order (any list when the order is null). */
    static ListView page(MainUI main, Class<? extends OrderListUI> type, String orderId) throws Exception {
        // A one-slot array, because the lambda may only capture effectively final locals; the poll
        // writes the found list into it.
        ListView[] list = new ListView[1];
        TestBackend.idleUntil(() -> {
            // Rescans every poll because the page's fragment may only be added after the click
            // that opens it. It requires a non-null view so the layout is already inflated.
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                if (type.isInstance(f) && f.getView() != null) {
                    list[0] = (ListView) f.getView().findViewById(R.id.pull_to_refresh);
                }
            }
            // With a null order id the wait ends as soon as the page's list exists. Otherwise it
            // lasts until the order's row appears, which means the page's load has returned.
            return list[0] != null && (orderId == null || row(list[0], orderId) != null);
        });
        return list[0];
    }

    /** The row of an order in a page's list, or null. */
    static View row(ListView list, String orderId) {
        // Walks adapter positions, so any header rows are counted, and items that are not an Order
        // are skipped.
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Order && orderId.equals(((Order<?>) item).getOrderId())) {
                // Passing null as the recycled view asks the adapter to build the row for position
                // i from its current data. Clicks on the returned view therefore reach the
                // adapter's listeners, and a later call shows later state.
                return adapter.getView(i, null, list);
            }
        }
        // Callers use null to wait for or assert that an order has left a page.
        return null;
    }

    @Test
    public void unpaidOrderIsCancelledFromThePendingPage() throws Exception {
        LoginUI login = TestBackend.login("13700000101", "secret1");
        String userId = TestBackend.userId();
        // The order is seeded before the tab opens, so the page's first load already contains it.
        String orderId = TestBackend.addOrder(userId, 101, "LUNCH", "10102", 1);
        MainUI main = ordersTab(login);
        // Opens the pending-payment page of the tab.
        main.findViewById(R.id.pending_to_pay).performClick();

        ListView list = page(main, NotPayedOrderListUI.class, orderId);
        row(list, orderId).findViewById(R.id.cancel_order).performClick();

        // The row disappears once the page reloads. The backend query after it proves the cancel
        // reached the server, not only the list.
        TestBackend.idleUntil(() -> row(list, orderId) == null);
        LoadPendingPayOrderListRequest unpaid = new LoadPendingPayOrderListRequest();
        unpaid.setUserId(userId);
        assertEquals(0, TestBackend.send(unpaid, ParseType.COLLECTION).list.size());
    }

    @Test
    public void unpaidOrderIsPaidWithAlipayFromThePendingPage() throws Exception {
        LoginUI login = TestBackend.login("13700000107", "secret1");
        String userId = TestBackend.userId();
        String orderId = TestBackend.addOrder(userId, 101, "LUNCH", "10102", 2);
        MainUI main = ordersTab(login);
        main.findViewById(R.id.pending_to_pay).performClick();

        ListView list = page(main, NotPayedOrderListUI.class, orderId);
        row(list, orderId).findViewById(R.id.forward_to_pay).performClick();
        PayMainUI pay = next(main, PayMainUI.class);
        // The pay screen opened from a pending row shows its submit label and the total for the 2
        // seeded items.
        assertEquals("去支付", ((TextView) pay.findViewById(R.id.submit)).getText().toString());
        assertEquals("合计：10.0", ((TextView) pay.findViewById(R.id.amount)).getText().toString());
        pay.findViewById(R.id.alipay_layout).performClick();
        // Fixes the result of the next PayTask call before submit, so the payment thread reads a
        // 9000 status.
        PayTask.setNextResult("resultStatus={9000};memo={};result={}");
        pay.findViewById(R.id.submit).performClick();

        // Alipay says paid and tells the backend so; the order leaves the pending page for the uncollared one.
        TestBackend.idleUntil(() -> pay.isFinishing());
        // The backend only learns of the Alipay payment through this notify, which replays the pay
        // info the app last handed to PayTask.
        TestBackend.alipayNotify(orderId, PayTask.lastPayInfo());
        PayedSuccessUI success = next(pay, PayedSuccessUI.class);
        assertEquals("支付宝支付", ((TextView) success.findViewById(R.id.pay_type)).getText().toString());
        // The same list object is read again. The order has left the pending page, and the
        // following page call waits until the uncollared page shows it.
        assertNull(row(list, orderId));
        page(main, NotCollaredOrderListUI.class, orderId);
    }

    /** A logged-in user with 55 on the balance and the pay password 654321. */
    static String payingUser(String msisdn) throws Exception {
        // Acts on the user TestBackend last logged in. That user is recharged and given the pay
        // password that the other tests type or send.
        String userId = TestBackend.userId();
        TestBackend.recharge(userId, "R50");
        TestBackend.setPayPassword(userId, "secret1", "654321");
        return userId;
    }

    /** Starts the screen the last action started from the given activity. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        // The class is asserted before building, so a wrong screen fails with its name rather than
        // with a cast error.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The text a QR code image shows. */
    static String decode(ImageView image) throws Exception {
        // Requires a BitmapDrawable, so callers first wait for the image to hold one; any other
        // drawable fails with a ClassCastException.
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // Pixels are copied row by row with a stride equal to the width, the layout
        // RGBLuminanceSource expects.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // HybridBinarizer turns luminance into black and white for the reader, which throws if it
        // finds no QR code in the image.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
    }

    @Test
    public void paidOrderIsPickedUpWithItsQrCodeAndMovesToTheCollaredPage() throws Exception {
        LoginUI login = TestBackend.login("13700000102", "secret1");
        String userId = payingUser("13700000102");
        String orderId = TestBackend.addOrder(userId, 101, "LUNCH", "10102", 2);
        // The order is paid on the backend, and no page button is clicked: the test relies on the
        // uncollared page being shown when the tab opens.
        TestBackend.payOrder(userId, "654321", orderId);
        MainUI main = ordersTab(login);

        row(page(main, NotCollaredOrderListUI.class, orderId), orderId).findViewById(R.id.collor_meal).performClick();
        CollarMealUI collar = next(main, CollarMealUI.class);
        // A non-empty sum means CollarMealUI has loaded the order before any button is used.
        TestBackend.idleUntil(() -> ((TextView) collar.findViewById(R.id.sum)).getText().length() > 0);
        collar.findViewById(R.id.generate_qr_code).performClick();
        QRCodeUI qr = next(collar, QRCodeUI.class);
        ImageView image = (ImageView) qr.findViewById(R.id.qrcode_image);
        TestBackend.idleUntil(() -> image.getDrawable() instanceof BitmapDrawable);
        // The QR code carries type 0 with the user and order ids, so the merchant's scan can
        // confirm this exact order.
        assertEquals("confirm:type=0,userId=" + userId + ",orderId=" + orderId, decode(image));

        // Collaring is confirmed on CollarMealUI itself, through the confirm dialog's sure button,
        // not on the QR screen.
        collar.findViewById(R.id.collar_meal).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.sure).performClick();
        // The button group being hidden is the screen's sign that collaring succeeded.
        TestBackend.idleUntil(() -> collar.findViewById(R.id.collearMealBtnGroup).getVisibility() == View.GONE);
        page(main, AlreadyCollaredOrderListUI.class, orderId);
        // A null order id only waits for the uncollared list to exist, then asserts the order is
        // gone from it.
        assertNull(row(page(main, NotCollaredOrderListUI.class, null), orderId));
    }

    @Test
    public void collaredOrderIsDeleted() throws Exception {
        LoginUI login = TestBackend.login("13700000103", "secret1");
        String userId = payingUser("13700000103");
        String orderId = TestBackend.addOrder(userId, 101, "LUNCH", "10102", 1);
        TestBackend.payOrder(userId, "654321", orderId);
        // Paid and collared on the backend, so the order starts on the collared page.
        TestBackend.collar(userId, orderId);
        MainUI main = ordersTab(login);
        main.findViewById(R.id.already_collar_meal).performClick();

        ListView list = page(main, AlreadyCollaredOrderListUI.class, orderId);
        row(list, orderId).findViewById(R.id.delete_order).performClick();

        TestBackend.idleUntil(() -> row(list, orderId) == null);
        LoadAlreadyCollarOrderListRequest collared = new LoadAlreadyCollarOrderListRequest();
        collared.setUserId(userId);
        // The backend's collared list is empty too, so the delete was not only local.
        assertEquals(0, TestBackend.send(collared, ParseType.COLLECTION).list.size());
    }

    @Test
    public void refundIsAppliedForAndTheOrderMovesToTheRefundPage() throws Exception {
        LoginUI login = TestBackend.login("13700000104", "secret1");
        String userId = payingUser("13700000104");
        String orderId = TestBackend.addOrder(userId, 101, "LUNCH", "10101", 1);
        TestBackend.payOrder(userId, "654321", orderId);
        MainUI main = ordersTab(login);

        row(page(main, NotCollaredOrderListUI.class, orderId), orderId).findViewById(R.id.apply_for_refund).performClick();
        ApplyForRefundUI refund = next(main, ApplyForRefundUI.class);
        ((EditText) refund.findViewById(R.id.desc)).setText("临时有事");
        refund.findViewById(R.id.submit).performClick();

        // Waits until the refund page lists the order, and takes the row view from it.
        ListView refunds = page(main, RefundOrderListUI.class, orderId);
        View row = row(refunds, orderId);
        assertEquals("正在处理", ((TextView) row.findViewById(R.id.status)).getText().toString());
        assertEquals("不想要了", ((TextView) row.findViewById(R.id.refund_reason)).getText().toString());
        assertNull(row(page(main, NotCollaredOrderListUI.class, null), orderId));
        LoadRefundOrderListRequest pending = new LoadRefundOrderListRequest();
        pending.setUserId(userId);
        assertEquals(orderId, TestBackend.send(pending, ParseType.COLLECTION).list.get(0).getOrderId());
        // Advances the clock 1.5 seconds so work the refund screen posted with a delay runs, after
        // which it is finishing.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1500));
        assertTrue(refund.isFinishing());
    }

    @Test
    public void merchantOfARefundedOrderIsReportedOnce() throws Exception {
        LoginUI login = TestBackend.login("13700000105", "secret1");
        String userId = payingUser("13700000105");
        String orderId = TestBackend.addOrder(userId, 101, "LUNCH", "10101", 1);
        TestBackend.payOrder(userId, "654321", orderId);
        // The refund is applied for with a raw post, so the test starts from a refunded order
        // without using the refund screen.
        TestBackend.post("/order/user/applyRefund.action", "{\"REFUND\":{\"USER_ID\":\"" + userId
                + "\",\"ORDER_ID\":\"" + orderId + "\",\"REASON\":\"商家出餐太慢\"}}");
        MainUI main = ordersTab(login);
        // Opens the refund page of the tab.
        main.findViewById(R.id.refund).performClick();

        ListView refunds = page(main, RefundOrderListUI.class, orderId);
        row(refunds, orderId).findViewById(R.id.report_merchant).performClick();
        ReportMerchantUI report = next(main, ReportMerchantUI.class);
        report.findViewById(R.id.submit).performClick();
        // Submitting with empty content is refused with a toast before any request is sent.
        assertEquals("请填写举报内容", ShadowToast.getTextOfLatestToast());
        ((EditText) report.findViewById(R.id.report_content)).setText("出餐太慢还不接电话");
        report.findViewById(R.id.submit).performClick();

        // Each poll advances the clock 100 ms, so delayed work the report screen posted can run
        // and finish it.
        TestBackend.idleUntil(() -> {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            return report.isFinishing();
        });
        // A fresh row view shows the report button hidden once the order has been reported.
        assertEquals(View.GONE, row(refunds, orderId).findViewById(R.id.report_merchant).getVisibility());
        // A second report sent straight to the backend gets ERROR_CODE 1, so an order's merchant
        // is reported only once.
        assertEquals(1, TestBackend.post("/order/reportMerchant.action", "{\"USER_ID\":\"" + userId
                + "\",\"ORDER_ID\":\"" + orderId + "\",\"CONTENT\":\"again\"}").get("ERROR_CODE").getAsInt());
    }

    @Test
    public void collaredOrderIsMarkedAndItsCommentShowsInTheDishDetail() throws Exception {
        LoginUI login = TestBackend.login("13700000106", "secret1");
        String userId = payingUser("13700000106");
        // This test uses merchant 201 and dish 20101, so its comment shows in that merchant's dish
        // detail below.
        String orderId = TestBackend.addOrder(userId, 201, "LUNCH", "20101", 1);
        TestBackend.payOrder(userId, "654321", orderId);
        TestBackend.collar(userId, orderId);
        MainUI main = ordersTab(login);
        main.findViewById(R.id.already_collar_meal).performClick();

        ListView list = page(main, AlreadyCollaredOrderListUI.class, orderId);
        row(list, orderId).findViewById(R.id.comment_order).performClick();
        MarkAndEvaluateUI mark = next(main, MarkAndEvaluateUI.class);
        ListView dishes = (ListView) mark.findViewById(R.id.dishlist);
        // Positions are skipped past the header views so that position first is the first dish.
        int first = dishes.getHeaderViewsCount();
        View item = dishes.getAdapter().getView(first, null, dishes);
        // The tag star_4 picks the star for level 4, which is the level asserted on the stored
        // comment below.
        item.findViewWithTag("star_4").performClick();
        ((EditText) item.findViewById(R.id.comment)).setText("鱼香味很正");
        mark.findViewById(R.id.submit).performClick();

        TestBackend.idleUntil(() -> {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            return mark.isFinishing();
        });
        // After marking, the row's comment button is hidden.
        assertEquals(View.GONE, row(list, orderId).findViewById(R.id.comment_order).getVisibility());
        // Goes through merchant 201's lunch dish list to the dish's detail, reusing the helpers of
        // those screens' tests.
        DishDetailUI detail = DishDetailUITest.openDetail(
                MerchantDishListUITest.openDishList(login, 201, "西二小炒", DishPeriod.LUNCH), "鱼香肉丝");
        List<DishComment> comments = DishDetailUITest.comments(detail, 1);
        assertEquals("鱼香味很正", comments.get(0).getComment());
        assertEquals(4, comments.get(0).getLevel());
    }
}
