/*
 * Checks what a grabber sees after earning a carry reward: the stone ranking and its bill list,
 * the earnings page with its totals and details, the share page's QR code, and a share-profit
 * notification that opens the earnings page. grabberWhoEarned drives the whole earning through
 * backend posts, from the order and fee payment to the confirm. It then logs the grabber in and
 * returns its MainUI, whose controller closeMain destroys after each test. text and rows read the
 * shown texts, and rows skips header and footer rows.
 */
package com.telvevex.supercanteen.module.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.TestBackend;
import com.telvevex.supercanteen.application.AppMetadata;
import com.telvevex.supercanteen.common.Constants;
import com.telvevex.supercanteen.module.main.ui.MainUI;
import com.telvevex.supercanteen.module.order.ui.MyEarnings;
import com.telvevex.supercanteen.module.order.ui.MyEarningsOfCarry;
import com.telvevex.supercanteen.module.order.ui.ShareQR;
import com.telvevex.supercanteen.module.user.ui.LoginUI;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** What a grabber earns: the stone ranking and bills, the earnings page, and the share QR code. */
@RunWith(RobolectricTestRunner.class)
public class EarningsUITest {

    private ActivityController<MainUI> mMain;

    @After
    public void closeMain() {
        if (mMain != null) {
            mMain.pause().stop().destroy();
        }
    }

    /**
     * Registers a publisher whose carry task of the given reward (paid as a fee) the grabber
     * delivers and the publisher confirms; then logs the grabber in. Returns the grabber's MainUI.
     */
    MainUI grabberWhoEarned(String publisherMsisdn, String grabberMsisdn, int stones) throws Exception {
        // The publisher never logs in here, so it gets no stone gift; the reward it asks for
        // therefore becomes a fee.
        String publisher = TestBackend.register(publisherMsisdn, "secret1").getUserId();
        String grabber = TestBackend.register(grabberMsisdn, "secret1").getUserId();
        TestBackend.recharge(publisher, "R50");
        TestBackend.setPayPassword(publisher, "secret1", "654321");
        String orderId = TestBackend.addOrder(publisher, 201, "LUNCH", "20102", 1);
        TestBackend.payOrder(publisher, "654321", orderId);
        // No REQUIRE_GENDER is sent, and the fee must be paid by the next post before the task can
        // be grabbed.
        String taskId = TestBackend.post("/order/user/publishCarryTask.action", "{\"CARRY_TASK\":{\"PUBLISH_USER\":"
                + "{\"USER_ID\":\"" + publisher + "\"},\"ORDER_ID\":\"" + orderId + "\",\"ADDRESS\":\"韵苑12栋\","
                + "\"MSISDN\":\"" + publisherMsisdn + "\",\"STONE\":" + stones + "}}")
                .getAsJsonObject("RESULT").get("TASK_ID").getAsString();
        TestBackend.post("/balancepay/pay4Carrytask.action", "{\"USER_ID\":\"" + publisher
                + "\",\"PAY_PASSWORD\":\"654321\",\"TASK_ID\":\"" + taskId + "\"}");
        CarryTaskUITest.post("/order/user/grabCarryTask.action", grabber, taskId);
        CarryTaskUITest.post("/order/dish/collarMealForCarryTask.action", grabber, taskId);
        // The confirm completes the task and credits the reward to the grabber before the grabber
        // logs in.
        TestBackend.post("/order/user/confirmCarryTask.action", "{\"USER_ID\":\"" + publisher
                + "\",\"ORDER_ID\":\"" + orderId + "\"}");
        // The grabber logs in only now, so the stone gift that comes with the login is newer than
        // the reward.
        LoginUI login = TestBackend.login(grabberMsisdn, "secret1");
        mMain = Robolectric.buildActivity(MainUI.class, shadowOf(login).getNextStartedActivity()).setup();
        TestBackend.settle();
        return mMain.get();
    }

    static String text(Activity ui, int id) {
        return ((TextView) ui.findViewById(id)).getText().toString();
    }

    /** The info texts of a list's rows. */
    static List<String> rows(ListView list, int textId) {
        List<String> texts = new ArrayList<String>();
        ListAdapter adapter = list.getAdapter();
        // The range runs from the first position after the headers to just before the footers;
        // with one header, one footer and a count of 4 it reads positions 1 and 2.
        for (int i = list.getHeaderViewsCount(); i < adapter.getCount() - list.getFooterViewsCount(); i++) {
            texts.add(((TextView) adapter.getView(i, null, list).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    @Test
    public void stoneRankingShowsTheTopThreeApartAndTheBillsOfTheReward() throws Exception {
        MainUI main = grabberWhoEarned("13700000601", "13700000602", 30);
        ((android.view.ViewGroup) main.findViewById(R.id.tabindicator)).getChildAt(1).performClick();
        // The square's views exist only once the tab has loaded; the gender selector then opens
        // the carry-earnings page.
        TestBackend.idleUntil(() -> main.findViewById(R.id.gender_selector) != null);
        main.findViewById(R.id.gender_selector).performClick();
        MyEarningsOfCarry carry = Robolectric.buildActivity(MyEarningsOfCarry.class,
                shadowOf(main).getNextStartedActivity()).setup().get();

        // 30 earned and 5 given by the system: the most of all students.
        TestBackend.idleUntil(() -> "35".equals(text(carry, R.id.stoneNumber)) && "35".equals(text(carry, R.id.stone_first)));
        assertEquals("排名:1名", text(carry, R.id.ranking));
        ListView list = (ListView) carry.findViewById(R.id.detail_listview);
        // The top three are shown in their own views, so every rank in the list itself is above 3.
        for (String rank : rows(list, R.id.ranking)) {
            assertTrue(rank, Integer.parseInt(rank) > 3);
        }

        // The detail button switches the same list to bills, where the reward and the gift make
        // two rows.
        carry.findViewById(R.id.detail).performClick();
        TestBackend.idleUntil(() -> rows(list, R.id.info).size() == 2);
        // Newest first: the gift came with this login, after the reward.
        assertEquals("系统赠送您5捎金", rows(list, R.id.info).get(0));
        assertEquals("为“同学0601”带饭获得30捎金", rows(list, R.id.info).get(1));
    }

    @Test
    public void earningsPageTotalsTheCarryRewardsAndSharesAQrCodeOfTheShareLink() throws Exception {
        MainUI main = grabberWhoEarned("13700000603", "13700000604", 3);
        main.findViewById(R.id.myEarnings_layout).performClick();
        MyEarnings earnings = Robolectric.buildActivity(MyEarnings.class, shadowOf(main).getNextStartedActivity())
                .setup().get();
        // Only the 3-stone carry reward counts: total and carry are both 3.0, share is 0.0, and
        // all of it falls today.
        TestBackend.idleUntil(() -> "3.0".equals(text(earnings, R.id.total_earnings)));
        assertEquals("3.0", text(earnings, R.id.bring_earnings));
        assertEquals("0.0", text(earnings, R.id.share_earnings));
        assertEquals("今日+3.0粒", text(earnings, R.id.today_earnings));
        ListView details = (ListView) earnings.findViewById(R.id.detail_listview);
        TestBackend.idleUntil(() -> rows(details, R.id.info).size() == 1);
        // The single detail row is matched on its reward part, not on the whole text.
        assertTrue(rows(details, R.id.info).get(0), rows(details, R.id.info).get(0).contains("带饭,获得赏金3.0"));

        earnings.findViewById(R.id.share_QR).performClick();
        ShareQR share = Robolectric.buildActivity(ShareQR.class, shadowOf(earnings).getNextStartedActivity())
                .setup().get();
        ImageView qr = (ImageView) share.findViewById(R.id.share_QR);
        // The expected link is the configured server base URI plus the share path carrying the
        // grabber's phone number.
        assertEquals(AppMetadata.getApplicationMetaData(Constants.APP_METADATA_SERVER_BASE_URI)
                + "/share/student/tosharedload.action?oldUsername=13700000604", OrderListUITest.decode(qr));
        // Sharing is not available here: a tap shows nothing and leaves the page as it is.
        qr.performClick();
        assertEquals(false, share.isFinishing());

        // A share-profit push's notification opens the same page.
        TestBackend.push("{\"TYPE\":\"SHARE\",\"ACTION_TYPE\":\"PROFIT_ARRIVE\",\"USER_ID\":\""
                + TestBackend.userId() + "\",\"PROFIT\":1.5}");
        // The notification manager is read by reflection from a static field of NotificationUtils,
        // and the newest notification is taken as the profit one.
        android.app.NotificationManager manager = org.robolectric.util.ReflectionHelpers.getStaticField(
                com.telvevex.supercanteen.common.utils.NotificationUtils.class, "mNotificationManager");
        List<android.app.Notification> notices = shadowOf(manager).getAllNotifications();
        android.app.Notification profit = notices.get(notices.size() - 1);
        // A PROFIT of 1.5 is shown with two decimals.
        assertEquals("您获得分享收益1.50元", shadowOf(profit).getContentText().toString());
        // The notification's pending intent is unwrapped to its saved intent, and the page built
        // from it shows the same 3.0 total.
        MyEarnings fromNotice = Robolectric.buildActivity(MyEarnings.class,
                shadowOf(profit.contentIntent).getSavedIntent()).setup().get();
        TestBackend.idleUntil(() -> "3.0".equals(text(fromNotice, R.id.total_earnings)));
    }
}
