/*
 * Checks the app's push receiver: a text message with TYPE USER_INFO and ACTION_TYPE
 * BALANCE_CHANGE becomes a local broadcast of the balance-change action. A different action of the
 * same type produces no broadcast. A local receiver collects every broadcast that arrives.
 */
package com.telvevex.supercanteen.module.message.receiver;

import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.tencent.android.tpush.XGPushBaseReceiver;
import com.telvevex.supercanteen.TestBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessageReceiverTest {

    @Test
    public void balanceChangePushBecomesTheLocalBroadcast() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        final List<Intent> received = new ArrayList<Intent>();
        // The receiver is registered with LocalBroadcastManager, so it sees only the app's local
        // rebroadcast, never the global push broadcast sent below.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter("com.telvevex.android.intent.action.balance.change"));

        // The push service hands a text message to the app's receiver.
        Intent push = new Intent(XGPushBaseReceiver.ACTION_PUSH_MESSAGE).setPackage(app.getPackageName());
        push.putExtra(XGPushBaseReceiver.EXTRA_TYPE, XGPushBaseReceiver.TYPE_TEXT_MESSAGE);
        push.putExtra(XGPushBaseReceiver.EXTRA_CONTENT, "{\"TYPE\":\"USER_INFO\",\"ACTION_TYPE\":\"BALANCE_CHANGE\"}");
        app.sendBroadcast(push);
        TestBackend.idleUntil(() -> received.size() == 1);

        // Another action of the same type is not a balance change.
        push.putExtra(XGPushBaseReceiver.EXTRA_CONTENT, "{\"TYPE\":\"USER_INFO\",\"ACTION_TYPE\":\"OTHER\"}");
        app.sendBroadcast(push);
        // Idling the main looper runs any pending deliveries, so a count still at 1 shows that no
        // second broadcast was sent.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, received.size());
    }
}
