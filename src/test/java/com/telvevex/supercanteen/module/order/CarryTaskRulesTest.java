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
import com.telvevex.supercanteen.module.order.domain.GiveupGrabbedTaskRequest;
import com.telvevex.supercanteen.module.order.domain.GrabCarryTaskRequest;
import com.telvevex.supercanteen.module.order.domain.LoadNotCollarOrderListRequest;
import com.telvevex.supercanteen.module.order.domain.LoadNotGrabbedTaskListRequest;
import com.telvevex.supercanteen.module.order.domain.Order;
import com.telvevex.supercanteen.module.order.domain.PublishCarryTaskRequest;
import com.telvevex.supercanteen.module.order.domain.ShoppingAble;
import com.telvevex.supercanteen.module.order.domain.DishPeriod;
import com.telvevex.supercanteen.module.order.ui.PayMainUI;
import com.telvevex.supercanteen.module.user.domain.Gender;
import com.telvevex.supercanteen.module.user.domain.LoadAccountStonesRequest;
import com.telvevex.supercanteen.module.user.domain.User;
import com.telvevex.supercanteen.module.user.ui.LoginUI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The rules a carry task moves by, through the app's requests: who may grab, give up, collar and confirm. */
@RunWith(RobolectricTestRunner.class)
public class CarryTaskRulesTest {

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

    private static List<CarryTask> notGrabbed(String userId) throws Exception {
        LoadNotGrabbedTaskListRequest r = new LoadNotGrabbedTaskListRequest();
        r.setUserId(userId);
        r.setSchoolId(1);
        r.setGender(Gender.UNKNOWN);
        return TestBackend.send(r, ParseType.COLLECTION).list;
    }

    @Test
    public void taskIsGrabbedByAnotherStudentCollaredAndConfirmedAndTheGrabberEarnsTheStones() throws Exception {
        LoginUI login = TestBackend.login("13700000021", "secret1");
        String publisher = TestBackend.userId();
        TestBackend.recharge(publisher, "R50");
        TestBackend.setPayPassword(publisher, "secret1", "654321");
        PayMainUI pay = MerchantDishListUITest.orderAndSubmit(
                MerchantDishListUITest.openDishList(login, 101, "东一面馆", DishPeriod.LUNCH), "热干面", 1);
        pay.findViewById(com.telvevex.supercanteen.R.id.submit).performClick();
        MerchantDishListUITest.enterPayPassword("654321");
        TestBackend.idleUntil(() -> pay.isFinishing());

        LoadNotCollarOrderListRequest orders = new LoadNotCollarOrderListRequest();
        orders.setUserId(publisher);
        Order<ShoppingAble> order = TestBackend.send(orders, ParseType.COLLECTION).list.get(0);
        CarryTask sent = new CarryTask();
        User me = new User();
        me.setUserId(publisher);
        sent.setPubUser(me);
        sent.setOrderId(order.getOrderId());
        sent.setAddress("紫菘公寓3栋");
        sent.setMsisdn("13700000021");
        sent.setStones(2);
        sent.setRequireGender(Gender.UNKNOWN);
        PublishCarryTaskRequest publish = new PublishCarryTaskRequest();
        publish.setCarryTask(sent);
        CarryTask task = TestBackend.send(publish, ParseType.SINGLE_OBJECT).object;
        // No stones yet: the whole reward is paid as a fee, and the task waits for it.
        assertEquals(CarryTaskStatus.UN_PAYED, task.getStatus());
        assertEquals(2, task.getExtraFees());
        assertEquals(0, notGrabbed(publisher).size());
        BalancePay4CarrytaskRequest payTask = new BalancePay4CarrytaskRequest();
        payTask.setUserId(publisher);
        payTask.setPayPassword("654321");
        payTask.setTaskId(task.getTaskId());
        assertEquals(0, error(payTask));
        assertEquals(55f - 5f - 2f, MerchantDishListUITest.balance(publisher), 0.001f);
        assertEquals(task.getTaskId(), notGrabbed(publisher).get(0).getTaskId());

        String grabber = TestBackend.register("13700000022", "secret2").getUserId();
        String late = TestBackend.register("13700000023", "secret3").getUserId();
        assertEquals(2101, error(grab(publisher, task.getTaskId())));
        assertEquals(0, error(grab(grabber, task.getTaskId())));
        assertEquals(CarryTaskStatus.DELIVERING.getStatus(), error(grab(late, task.getTaskId())));

        // Given up, the task is back on the square and can be grabbed again.
        GiveupGrabbedTaskRequest giveUp = new GiveupGrabbedTaskRequest();
        giveUp.setUserId(grabber);
        giveUp.setTaskId(task.getTaskId());
        assertEquals(0, error(giveUp));
        assertEquals(1, notGrabbed(late).size());
        assertEquals(0, error(grab(grabber, task.getTaskId())));

        // The publisher confirms only after the grabber has collared the meal.
        assertEquals(2105, error(confirm(publisher, order.getOrderId())));
        CollarMealForTaskRequest collar = new CollarMealForTaskRequest();
        collar.setMerchantId(101);
        collar.setUserId(late);
        collar.setTaskId(task.getTaskId());
        assertEquals(2103, error(collar));
        collar.setUserId(grabber);
        assertEquals(0, error(collar));
        assertEquals(0, error(confirm(publisher, order.getOrderId())));
        assertEquals(CarryTaskStatus.COMPLETE.getStatus(), error(confirm(publisher, order.getOrderId())));

        LoadAccountStonesRequest stones = new LoadAccountStonesRequest();
        stones.setUserId(grabber);
        assertEquals(Integer.valueOf(2), TestBackend.send(stones, ParseType.PRIMITIVE).object);
        assertEquals(0, TestBackend.send(orders, ParseType.COLLECTION).list.size());
    }
}
