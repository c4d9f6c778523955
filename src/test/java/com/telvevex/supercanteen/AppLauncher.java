/*
 * Runs the app's start sequence under Robolectric with native graphics. It resolves the launcher
 * intent, builds each activity up to resumed, draws its decor view into a bitmap saved as a PNG,
 * then follows the intent that screen started. It stops after ten screens or when a screen starts
 * nothing.
 */
package com.telvevex.supercanteen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start command's host (see README): launches the app from its launcher intent, as the device's
 * launcher does, follows each activity it starts to the screen it rests on, prints their names and
 * writes a PNG of each screen to target/screens/. The backend and the chat server run as processes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        File screens = new File("target/screens");
        screens.mkdirs();
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The ten-step limit keeps screens that keep starting one another from looping forever.
        for (int step = 1; intent != null && step <= 10; step++) {
            // An intent without a component, as a launcher intent may be, is resolved through the
            // package manager.
            String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                    : RuntimeEnvironment.getApplication().getPackageManager()
                            .resolveActivity(intent, 0).activityInfo.name;
            Activity activity = Robolectric.buildActivity(
                    Class.forName(name).asSubclass(Activity.class), intent).setup().get();
            // Half a second of main-looper time lets posted work and the first layout run before
            // the picture is taken.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            System.out.println("[launcher] activity " + name);
            View root = activity.getWindow().getDecorView();
            // The size comes from the layout done in setup; native graphics mode makes draw
            // produce real pixels.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // Named by step and simple class name, e.g. 2-MainUI.png.
            File png = new File(screens, step + "-" + name.substring(name.lastIndexOf('.') + 1) + ".png");
            FileOutputStream out = new FileOutputStream(png);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            System.out.println("[launcher] screen " + png.getPath());
            // The screen is given time to move on by itself, as on a device.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            // The intent the activity started, or null, which ends the loop.
            intent = shadowOf(activity).getNextStartedActivity();
        }
    }
}
