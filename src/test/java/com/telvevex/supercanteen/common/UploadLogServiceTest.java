/*
 * Checks that a crash log left on disk is sent to the test backend and then removed. The test
 * writes a JSON log into the crash-log directory and takes the upload intent that the Application
 * queued at start. It then runs UploadLogService on that intent, waits until the file is gone and
 * compares the last log the backend stored.
 */
package com.telvevex.supercanteen.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import com.google.gson.JsonObject;
import com.telvevex.supercanteen.TestBackend;
import com.telvevex.supercanteen.common.utils.LocalDiskManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
public class UploadLogServiceTest {

    @Test
    public void crashLogIsUploadedThenDeleted() throws Exception {
        TestBackend.server();
        // The storage state is marked mounted before the crash-log directory is requested and
        // written into.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File log = new File(LocalDiskManager.getInstance().getCrashLogDir(), "crash-1.log");
        try (FileWriter out = new FileWriter(log)) {
            out.write("{\"MODEL\":\"Robolectric\",\"SDK_INT\":35,\n\"EXCEPTION\":\"java.lang.NullPointerException\"}");
        }
        // The service the Application asks for at start.
        Application app = RuntimeEnvironment.getApplication();
        Intent start;
        // Other services started by the Application are skipped; if none carries the upload
        // action, the queue runs dry and the test fails.
        do {
            start = shadowOf(app).getNextStartedService();
        } while (!"com.telvevex.supercanteen.action.crashlog.upload".equals(start.getAction()));
        Robolectric.buildService(UploadLogService.class, start).create().startCommand(0, 1);

        // The file's deletion marks the end of the upload, so this wait ends only after the
        // backend holds the log read below.
        TestBackend.idleUntil(() -> !log.exists());
        JsonObject sent = TestBackend.server().store.crashLogs.get(TestBackend.server().store.crashLogs.size() - 1);
        assertEquals("java.lang.NullPointerException", sent.get("EXCEPTION").getAsString());
    }
}
