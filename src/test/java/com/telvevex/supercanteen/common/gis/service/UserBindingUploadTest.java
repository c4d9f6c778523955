/*
 * Drives the repeating user-binding upload as the system would. fireAlarm reads the next scheduled
 * alarm, checks its interval and service intent, makes the app's LocationService bindable and
 * starts UploadLocationService. bindings then reads what the backend stored for one user. The test
 * fires the alarm twice and expects a single binding, because the second run finds the upload-time
 * preference already set.
 */
package com.telvevex.supercanteen.common.gis.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.google.gson.JsonObject;
import com.telvevex.supercanteen.TestBackend;
import com.telvevex.supercanteen.common.Constants;
import com.telvevex.supercanteen.common.utils.PreferencesWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;

/** The user-binding upload the 30-minute alarm starts. */
@RunWith(RobolectricTestRunner.class)
public class UserBindingUploadTest {

    /** The bindings the backend keeps for this user. */
    static List<JsonObject> bindings(String userId) {
        List<JsonObject> found = new ArrayList<JsonObject>();
        // The list is locked while it is scanned, because the backend may append to it from
        // another thread during the scan.
        synchronized (TestBackend.server().store.userBindings) {
            for (JsonObject binding : TestBackend.server().store.userBindings) {
                if (userId.equals(binding.get("USER_ID").getAsString())) {
                    found.add(binding);
                }
            }
        }
        return found;
    }

    /**
     * Fires the app's repeating alarm as the system would: the service its PendingIntent names
     * runs, with the app's own location service bound when it asks for one.
     */
    static void fireAlarm() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // 30 * 60 * 1000 = 1,800,000 ms, the half-hour repeat the alarm must have.
        assertEquals(30 * 60 * 1000L, alarm.interval);
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertTrue(shadowOf(alarm.operation).isService());
        assertEquals("com.telvevex.supercanteen.action.userbinding.upload", intent.getAction());

        // onBind is called directly to get the binder, and registering it below hands that binder
        // to any bindService call for LocationService that the upload service makes.
        IBinder location = Robolectric.buildService(LocationService.class).create().get().onBind(null);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocationService.class), location);
        Robolectric.buildService(UploadLocationService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void alarmUploadsTheDeviceAndLocationOncePerDay() throws Exception {
        // The uploaded LATITUDE and LONGITUDE are asserted to equal these properties within 1e-6.
        System.setProperty("stub.location.latitude", "32.0565");
        System.setProperty("stub.location.longitude", "118.7797");
        TestBackend.openMain("13933330031", "secret1");
        String userId = TestBackend.userId();

        fireAlarm();
        TestBackend.idleUntil(() -> bindings(userId).size() == 1);
        JsonObject binding = bindings(userId).get(0);
        assertEquals("13933330031", binding.get("USER_NAME").getAsString());
        assertEquals(32.0565, binding.get("LATITUDE").getAsDouble(), 1e-6);
        assertEquals(118.7797, binding.get("LONGITUDE").getAsDouble(), 1e-6);

        // The next alarm, half an hour later, finds today's binding sent.
        PreferencesWrapper preferences = new PreferencesWrapper(RuntimeEnvironment.getApplication());
        // Waits for the upload-time preference that the second run checks; firing before it is
        // stored would not exercise the once-per-day skip.
        TestBackend.idleUntil(() -> preferences.getPreferencesLongValue(Constants.LAST_USER_BINDING_UPLOAD_TIME, 0L) > 0);
        fireAlarm();
        // One second of wall-clock waiting gives a second upload time to reach the backend before
        // the count is checked.
        long end = System.currentTimeMillis() + 1000;
        TestBackend.idleUntil(() -> System.currentTimeMillis() > end);
        assertEquals(1, bindings(userId).size());
    }
}
