/*
 * Drives one carry task through the backend's request classes, with no screens, and checks the
 * money and state rules at each step. A publisher registers, funds and pays an order, then
 * publishes a task whose 2-stone reward its empty stone account can't cover. The publisher pays
 * that fee from the balance, a grabber grabs the task and picks the meal up, and the publisher
 * confirms. The helpers build the grab, confirm and square-list requests and reduce a plain reply
 * to its error code, so each refusal is checked by the number the backend returns. Several
 * refusals come back as the task's current status code rather than as a separate error number.
 */
package com.telvevex.supercanteen.module.order;

import static org.junit.Assert.assertEquals;

import com.telvevex.supercanteen.TestBackend;
import com.telvevex.supercanteen.common.http.AbstractAsyncRequest.ParseType;
import com.telvevex.supercanteen.common.http.AbstractHttpRequest;
import com.telvevex.supercanteen.module.merchant.MerchantDishListUITest;
import com.telvevex.supercanteen.module.order.domain.BalancePay4CarrytaskRequest;
import com.telvevex.supercanteen.module.order.domain.CarryTask;
import com.telvevex.supercanteen.module.order.domain.CarryTaskStatus;
import com.telvevex.supercanteen.module.order.domain.CollarMealForTaskRequest;
import com.telvevex.supercanteen.module.order.domain.ConfirmCarryTaskAndOrderRequest;
import com.telvevex.supercanteen.module.order.domain.GrabCarryTaskRequest;
import com.telvevex.supercanteen.module.order.domain.LoadNotGrabbedTaskListRequest;
import com.telvevex.supercanteen.module.order.domain.PublishCarryTaskRequest;
import com.telvevex.supercanteen.module.user.domain.Gender;
import com.telvevex.supercanteen.module.user.domain.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The rules a carry task moves by, through the app's requests: a reward the stones don't cover is
 * paid before the task shows on the square, and who may grab, pick up and confirm it when.
 */
@RunWith(RobolectricTestRunner.class)
public class CarryTaskRulesTest {

    /**
     * Sends the request, parses it as a primitive and keeps only the error code, which is 0 on
     * success; the reply's value is dropped.
     */
    private static int error(AbstractHttpRequest<String> request) throws Exception {
        return TestBackend.send(request, ParseType.PRIMITIVE).errorCode;
    }

    private static GrabCarryTaskRequest grab(String userId, String taskId) {
        GrabCarryTaskRequest r = new GrabCarryTaskRequest();
        r.setUserId(userId);
        r.setTaskId(taskId);
        return r;
    }

    private static ConfirmCarryTaskAndOrderRequest confirm(String userId, String orderId) {
        ConfirmCarryTaskAndOrderRequest r = new ConfirmCarryTaskAndOrderRequest();
        r.setUserId(userId);
        r.setOrderId(orderId);
        return r;
    }

    /**
     * Asks as the given user for school 1 with no gender filter, so a task published with
     * Gender.UNKNOWN can be listed; an empty list means the task isn't on the square.
     */
    private static List<CarryTask> notGrabbed(String userId) throws Exception {
        LoadNotGrabbedTaskListRequest r = new LoadNotGrabbedTaskListRequest();
        r.setUserId(userId);
        r.setSchoolId(1);
        r.setGender(Gender.UNKNOWN);
        return TestBackend.send(r, ParseType.COLLECTION).list;
    }

    @Test
    public void rewardBeyondTheStonesIsPaidFirstAndOnlyTheGrabberPicksUpBeforeTheConfirm() throws Exception {
        String publisher = TestBackend.register("13700000021", "secret1").getUserId();
        TestBackend.recharge(publisher, "R50");
        TestBackend.setPayPassword(publisher, "secret1", "654321");
        // The pay password set just above pays this order and, later, the task fee.
        String orderId = TestBackend.addOrder(publisher, 101, "LUNCH", "10102", 1);
        TestBackend.payOrder(publisher, "654321", orderId);

        CarryTask sent = new CarryTask();
        User me = new User();
        me.setUserId(publisher);
        sent.setPubUser(me);
        sent.setOrderId(orderId);
        sent.setAddress("紫菘公寓3栋");
        sent.setMsisdn("13700000021");
        // Asking 2 stones while the account holds none makes the publish return an unpaid task
        // with the whole 2 as an extra fee.
        sent.setStones(2);
        sent.setRequireGender(Gender.UNKNOWN);
        PublishCarryTaskRequest publish = new PublishCarryTaskRequest();
        publish.setCarryTask(sent);
        CarryTask task = TestBackend.send(publish, ParseType.SINGLE_OBJECT).object;
        // No stones yet: the whole reward is paid as a fee, and the task waits for it.
        assertEquals(CarryTaskStatus.UN_PAYED, task.getStatus());
        assertEquals(2, task.getExtraFees());
        assertEquals(0, notGrabbed(publisher).size());
        // Published again before it is paid, the order keeps its one task.
        assertEquals(task.getTaskId(), TestBackend.send(publish, ParseType.SINGLE_OBJECT).object.getTaskId());
        BalancePay4CarrytaskRequest payTask = new BalancePay4CarrytaskRequest();
        payTask.setUserId(publisher);
        payTask.setPayPassword("654321");
        payTask.setTaskId(task.getTaskId());
        // The fee is paid by task id, not order id, and needs the pay password.
        assertEquals(0, error(payTask));
        // The expected 48 is 55 less 5 for the order less the 2-stone fee; the tolerance absorbs
        // float rounding.
        assertEquals(55f - 5f - 2f, MerchantDishListUITest.balance(publisher), 0.001f);
        // Once paid, the task is the first one the square lists.
        assertEquals(task.getTaskId(), notGrabbed(publisher).get(0).getTaskId());
        // Once paid, a second task for the order is refused as existing.
        assertEquals(CarryTaskStatus.WAIT_TO_DELIVER.getStatus(),
                TestBackend.send(publish, ParseType.SINGLE_OBJECT).errorCode);

        String grabber = TestBackend.register("13700000022", "secret2").getUserId();
        String late = TestBackend.register("13700000023", "secret3").getUserId();
        // The publisher can't grab its own task, and the backend answers 2101.
        assertEquals(2101, error(grab(publisher, task.getTaskId())));
        assertEquals(0, error(grab(grabber, task.getTaskId())));
        // A second grabber is refused with the DELIVERING status code, so a grabbed task already
        // reports DELIVERING before any pickup.
        assertEquals(CarryTaskStatus.DELIVERING.getStatus(), error(grab(late, task.getTaskId())));

        // The publisher confirms only after the grabber, and no one else, has picked the meal up.
        assertEquals(2105, error(confirm(publisher, orderId)));
        CollarMealForTaskRequest collar = new CollarMealForTaskRequest();
        collar.setMerchantId(101);
        collar.setUserId(late);
        collar.setTaskId(task.getTaskId());
        // The late user never grabbed the task, so its pickup is refused with 2103 even though it
        // names the right merchant and task.
        assertEquals(2103, error(collar));
        collar.setUserId(grabber);
        assertEquals(0, error(collar));
        // A second pickup by the grabber is refused with the DELIVERING status, so pickup answers
        // 0 only once.
        assertEquals(CarryTaskStatus.DELIVERING.getStatus(), error(collar));
        assertEquals(0, error(confirm(publisher, orderId)));
        // A second confirm returns the COMPLETE status code, so an order is confirmed once.
        assertEquals(CarryTaskStatus.COMPLETE.getStatus(), error(confirm(publisher, orderId)));
    }
}
