/*
 * Test base that runs the app under Robolectric against an ApiServer started before each test
 * class and stopped after it. Its helpers pump the main looper while polling, so Volley replies
 * posted there from background threads get handled. next() turns the app's next startActivity into
 * a built, running activity. login() makes the real login call over HTTP and stores the token in
 * the same preferences the app reads.
 */
package com.midetro.topup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.midetro.topup.extras.SharedPreferenceManager;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubserver.ApiServer;

/**
 * Base of the app's tests: the stub server, fresh for each test class, the main looper, and the
 * activities the app starts.
 */
public abstract class AppDriver {

    public static ApiServer server;

    @BeforeClass
    public static void startServer() {
        server = ApiServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** The stub's user record, live. */
    public static JSONObject user() {
        // Throws a NullPointerException if the server data has no users array.
        return server.data().optJSONArray("users").optJSONObject(0);
    }

    public static SharedPreferenceManager prefs() {
        // Built on the test application, so it reads the same "topup" file as the app's screens.
        return new SharedPreferenceManager(RuntimeEnvironment.getApplication());
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Runs the main looper, its clock going forward, until the condition holds (10 s at most). */
    public static void waitUntil(BooleanSupplier condition) {
        // The deadline is wall-clock time, 10,000 ms after the first check.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Each pass moves the looper's clock 50 ms and runs what is due, so posted delays and
            // Volley deliveries take place.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                // The short real sleep gives the server and Volley threads time to answer before
                // the next check.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper for the given real time, for replies that are to change nothing. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        // Reuses waitUntil with a condition on time alone; a millis above 10,000 hits its timeout
        // first and throws.
        waitUntil(() -> System.currentTimeMillis() > end);
    }

    /** Waits for the app to start an activity, checks that it is the given one, and starts it. */
    public static <T extends Activity> T next(Class<T> screen) {
        Application app = RuntimeEnvironment.getApplication();
        Intent[] started = new Intent[1];
        // The one-element array lets the lambda pass out the intent it read;
        // getNextStartedActivity removes it, so each call sees a new start.
        waitUntil(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        // Compares class names from the intent's component; an intent without a component fails
        // here with a NullPointerException.
        assertEquals(screen.getName(), started[0].getComponent().getClassName());
        // Reuses the recorded intent, so the screen gets the extras the app put on it; setup()
        // runs its lifecycle through resume to visible.
        return Robolectric.buildActivity(screen, started[0]).setup().get();
    }

    /** Logs the stub's user in on the server and stores the token, as the login screen does. */
    public static String login() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(
                System.getenv("TOPUP_API_BASE") + "login").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write("{\"phone\":\"01711000000\",\"password\":\"secret12\"}".getBytes(StandardCharsets.UTF_8));
        }
        // An HTTP error status makes getInputStream throw, and a reply without a token makes
        // getString throw; either fails the test.
        String token = new JSONObject(new String(connection.getInputStream().readAllBytes(),
                StandardCharsets.UTF_8)).getString("token");
        // Stored where the app's screens read it, so the next activity starts logged in.
        prefs().store_auth_token(token);
        return token;
    }
}
