/*
 * Tests the start-up path: splash routing, login, PIN entry, logout from the PIN screen, and
 * handling of an unknown token or an unreachable server. splash grants the splash's permissions
 * and builds it, and next checks the activity it starts. Tests that stop the shared stub server
 * start a new one in finally and store it back in the server field for later tests.
 */
package com.midetro.topup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.midetro.topup.auth.LoginActivity;
import com.midetro.topup.auth.PInActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.ApiServer;

/** Splash, login, PIN, the PIN screen's logout and session expiry. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppDriver {

    private static void splash() {
        // Granting these up front lets the splash move on without waiting on a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        Robolectric.buildActivity(SplashActivity.class).setup();
    }

    private static String storedPin() {
        // Mode 0 is MODE_PRIVATE; null means no PIN has been saved.
        return RuntimeEnvironment.getApplication().getSharedPreferences("topup", 0).getString("pin", null);
    }

    @Test
    public void splashOpensLoginWithoutTokenAndPinWithOne() throws Exception {
        splash();
        // With no token, the splash opens login.
        next(LoginActivity.class);
        login();
        splash();
        // Once logged in, the same splash opens the PIN screen instead.
        next(PInActivity.class);
    }

    @Test
    public void splashGoesOnWhenTheConfigRequestFails() {
        // With the server down, the splash's config request fails.
        server.stop();
        try {
            splash();
            next(LoginActivity.class);
        } finally {
            // Replaces the shared field so later tests get a running server.
            server = ApiServer.start();
        }
    }

    @Test
    public void loginChecksFieldsShowsServerMessageAndStoresToken() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText phone = activity.findViewById(R.id.phoneEt);
        EditText password = activity.findViewById(R.id.passwordEt);
        activity.findViewById(R.id.loginBtn).performClick();
        // Fields are checked in order: phone first, then password.
        assertEquals("Enter Mobile number", phone.getError());

        phone.setText("01711000000");
        activity.findViewById(R.id.loginBtn).performClick();
        assertEquals("Enter Password", password.getError());

        password.setText("wrong");
        activity.findViewById(R.id.loginBtn).performClick();
        waitUntil(() -> "Invalid phone number or password.".equals(ShadowToast.getTextOfLatestToast()));
        // A rejected login shows the server's message as a toast and stores no token.
        assertEquals("", prefs().get_auth_token());

        password.setText("secret12");
        activity.findViewById(R.id.loginBtn).performClick();
        next(PInActivity.class);
        assertFalse(prefs().get_auth_token().isEmpty());
    }

    @Test
    public void pinChecksLengthShowsWrongPinAndOpensMain() throws Exception {
        login();
        PInActivity activity = Robolectric.buildActivity(PInActivity.class).setup().get();
        EditText pin = activity.findViewById(R.id.pinEt);
        pin.setText("12345");
        activity.findViewById(R.id.loginBtn).performClick();
        // Fewer than six digits is refused locally.
        assertEquals("Enter 6 digits pin", pin.getError());

        pin.setText("000000");
        activity.findViewById(R.id.loginBtn).performClick();
        waitUntil(() -> "Wrong PIN".equals(String.valueOf(pin.getError())));
        // A PIN the server rejects sets an error and saves nothing.
        assertNull(storedPin());

        pin.setText("123456");
        activity.findViewById(R.id.loginBtn).performClick();
        next(MainActivity.class);
        // Only an accepted PIN is saved, under the key "pin".
        assertEquals("123456", storedPin());
    }

    @Test
    public void pinScreenLogoutClearsTokenAndOpensLogin() throws Exception {
        login();
        PInActivity activity = Robolectric.buildActivity(PInActivity.class).setup().get();
        activity.findViewById(R.id.logoutBtn).performClick();
        next(LoginActivity.class);
        assertEquals("", prefs().get_auth_token());
    }

    @Test
    public void unknownTokenShowsSessionDialogWhoseOkOpensLogin() {
        // A token the server does not know, so the PIN request gets a session-expired reply.
        prefs().store_auth_token("unknown");
        PInActivity activity = Robolectric.buildActivity(PInActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.pinEt)).setText("123456");
        activity.findViewById(R.id.loginBtn).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Your session has expired. Please log in again.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        next(LoginActivity.class);
        // Confirming the dialog clears the token before login opens.
        assertEquals("", prefs().get_auth_token());
    }

    @Test
    public void pinScreenReportsNetworkFailure() throws Exception {
        login();
        PInActivity activity = Robolectric.buildActivity(PInActivity.class).setup().get();
        // Stopped after the screen is built, so only the PIN request fails.
        server.stop();
        try {
            ((EditText) activity.findViewById(R.id.pinEt)).setText("123456");
            activity.findViewById(R.id.loginBtn).performClick();
            // The failure is reported in a toast beginning with "Network error".
            waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Network error"));
        } finally {
            server = ApiServer.start();
        }
    }
}
