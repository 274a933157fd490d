/*
 * Runs the app from its launcher intent against a freshly started stub server and prints each
 * screen as it opens. The permissions the splash asks for are granted first so it can move on. The
 * loop builds each activity the app starts, idles the main looper, and stops once no new activity
 * has started for 5000 ms of wall time.
 */
package com.midetro.topup;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.ApiServer;

/**
 * Runs the app as the host does: the stub server starts, the user grants the splash's
 * permissions, the launcher activity starts and so does each activity that the app starts in
 * turn. Prints the name of each screen that opens.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() throws Exception {
        ApiServer server = ApiServer.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
            Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            long quietSince = System.currentTimeMillis();
            // Keeps going while an intent is pending or fewer than 5000 ms have passed since the
            // last screen started.
            while (intent != null || System.currentTimeMillis() - quietSince < 5000) {
                if (intent != null) {
                    Class<? extends Activity> screen =
                            Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                    Robolectric.buildActivity(screen, intent).setup();
                    System.out.println("Screen: " + screen.getSimpleName());
                    quietSince = System.currentTimeMillis();
                }
                // Advances the main looper by 100 ms of scheduled time, then sleeps 20 ms of real
                // time so network responses from background threads can arrive.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(20);
                intent = shadowOf(app).getNextStartedActivity();
            }
        } finally {
            // The server is stopped even when a screen throws.
            server.stop();
        }
    }
}
