/*
 * Tests the Profile screen in its two modes, chosen by the "profile" intent extra: profile details
 * and change password. It also tests the photo picker and logout, all against the stub server.
 * Screens are reached either through the main activity's profile tab (fromTab) or by building
 * Profile directly with a mode (open). loaded waits for the name field to fill before a test edits
 * anything. Results are read back from the server's user record through stored, and the password
 * is restored after it is changed.
 */
package com.midetro.topup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.midetro.topup.auth.LoginActivity;
import com.midetro.topup.screens.Profile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The Profile screen's profile and password modes and its logout. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends AppDriver {

    private static Profile fromTab(int entry) throws Exception {
        login();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewGroup) main.findViewById(R.id.customBottomNav)).getChildAt(2).performClick();
        waitUntil(() -> main.findViewById(entry) != null);
        main.findViewById(entry).performClick();
        // Clicking an entry must start the Profile screen.
        return next(Profile.class);
    }

    private static Profile open(String mode) throws Exception {
        login();
        return Robolectric.buildActivity(Profile.class,
                new Intent(RuntimeEnvironment.getApplication(), Profile.class).putExtra("profile", mode))
                .setup().get();
    }

    private static Profile loaded(Profile p) {
        // A non-empty name field means the profile request has answered.
        waitUntil(() -> !text(p, R.id.nameEt).isEmpty());
        return p;
    }

    private static String error(Activity a, int id) {
        return String.valueOf(((TextView) a.findViewById(id)).getError());
    }

    private static void set(Activity a, int id, String value) {
        ((TextView) a.findViewById(id)).setText(value);
    }

    private static String stored(String key) {
        // Reads the user record from the server side, so updates are checked where they were
        // stored.
        return user().optString(key);
    }

    private static void assertShown(Profile p, String title, int card, int otherCard) {
        assertEquals(title, text(p, R.id.toolbar_title));
        assertEquals(View.VISIBLE, p.findViewById(card).getVisibility());
        assertEquals(View.GONE, p.findViewById(otherCard).getVisibility());
    }

    @Test
    public void profileTabLoadsProfileAndStoresAnUpdate() throws Exception {
        Profile p = loaded(fromTab(R.id.profileEntry));
        // The profile card is visible and the password card is hidden.
        assertShown(p, "Profile", R.id.profileCardLay, R.id.passwordCardLay);
        assertEquals(stored("name"), text(p, R.id.nameEt));
        assertEquals("01711000000", text(p, R.id.phoneEt));
        assertEquals("rahim@example.com", text(p, R.id.emailEt));

        set(p, R.id.nameEt, "Karim Ali");
        p.findViewById(R.id.updateBtn).performClick();
        waitUntil(() -> "Profile updated.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Karim Ali", stored("name"));
    }

    @Test
    public void updateChecksFieldsAndShowsServerValidationError() throws Exception {
        Profile p = loaded(open("profile"));
        set(p, R.id.nameEt, " ");
        p.findViewById(R.id.updateBtn).performClick();
        assertEquals("Enter Name", error(p, R.id.nameEt));

        set(p, R.id.nameEt, "Invalid Phone");
        set(p, R.id.phoneEt, "");
        p.findViewById(R.id.updateBtn).performClick();
        assertEquals("Enter Mobile number", error(p, R.id.phoneEt));

        set(p, R.id.phoneEt, "123");
        p.findViewById(R.id.updateBtn).performClick();
        waitUntil(() -> "The phone must be 11 digits starting with 01.".equals(error(p, R.id.phoneEt)));
    }

    /** Taps the photo, picks the dialog's option, answers the intent it starts, then updates. */
    private static void pickPhotoAndUpdate(Profile p, String option, String action, Intent result) {
        p.findViewById(R.id.uploadProfile).performClick();
        ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < options.getCount(); i++) {
            // Clicks every option whose label equals the argument; labels are compared with the
            // adapter items.
            if (option.equals(options.getItemAtPosition(i))) options.performItemClick(null, i, i);
        }
        // The option must have started an activity for a result with the expected action.
        Intent started = shadowOf(p).getNextStartedActivityForResult().intent;
        assertEquals(action, started.getAction());
        shadowOf(p).receiveResult(started, Activity.RESULT_OK, result);
        // Runs the main-looper tasks queued by the result before update is clicked, so the picked
        // photo is in place.
        shadowOf(Looper.getMainLooper()).idle();
        p.findViewById(R.id.updateBtn).performClick();
    }

    private static boolean storedPhotoIs(int width, int height) {
        String prefix = "data:image/jpeg;base64,";
        // Returns false until a JPEG data URL is stored, so the wait keeps polling.
        if (!stored("profile").startsWith(prefix)) return false;
        byte[] jpeg = Base64.decode(stored("profile").substring(prefix.length()), Base64.DEFAULT);
        Bitmap sent = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        return sent.getWidth() == width && sent.getHeight() == height;
    }

    @Test
    public void cameraAndGalleryPhotosAreResizedEncodedAndStored() throws Exception {
        // Runs AsyncTask work immediately on the calling thread instead of on a background
        // executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Profile p = loaded(open("profile"));
        pickPhotoAndUpdate(p, "Take Photo", MediaStore.ACTION_IMAGE_CAPTURE,
                new Intent().putExtra("data", Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888)));
        // The 40 by 20 camera bitmap is stored as 1024 by 512: the longer side becomes 1024 and
        // the 2:1 ratio is kept.
        waitUntil(() -> storedPhotoIs(1024, 512));

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(20, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri picked = Uri.parse("content://media/external/images/media/1");
        // The gallery pick returns this content Uri, and reading it yields the PNG bytes
        // registered here.
        shadowOf(p.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
        pickPhotoAndUpdate(p, "Choose from Gallery", Intent.ACTION_PICK, new Intent().setData(picked));
        // The 20 by 40 gallery image becomes 512 by 1024, the same scaling turned upright.
        waitUntil(() -> storedPhotoIs(512, 1024));
    }

    @Test
    public void passwordTabChangesPasswordAndClearsFields() throws Exception {
        Profile p = fromTab(R.id.passwordEntry);
        // Password mode shows the password card and hides the profile card.
        assertShown(p, "Change Password", R.id.passwordCardLay, R.id.profileCardLay);
        set(p, R.id.oldPasswordEt, "secret12");
        set(p, R.id.newPasswordEt, "newpass1");
        set(p, R.id.confirmPasswordEt, "newpass1");
        p.findViewById(R.id.updatePasswordBtn).performClick();
        try {
            // A successful change empties the current-password field, and the new and confirm
            // fields are expected empty too.
            waitUntil(() -> text(p, R.id.oldPasswordEt).isEmpty());
            assertEquals("newpass1", stored("password"));
            assertEquals("", text(p, R.id.newPasswordEt) + text(p, R.id.confirmPasswordEt));
        } finally {
            // Restores the password that login and the other tests use.
            user().put("password", "secret12");
        }
    }

    @Test
    public void passwordChecksFieldsAndShowsWrongCurrentPassword() throws Exception {
        Profile p = open("password");
        p.findViewById(R.id.updatePasswordBtn).performClick();
        // The fields are checked in order, current password first.
        assertEquals("Current Password", error(p, R.id.oldPasswordEt));

        set(p, R.id.oldPasswordEt, "wrongpw");
        set(p, R.id.newPasswordEt, "12345");
        p.findViewById(R.id.updatePasswordBtn).performClick();
        // Five characters fails the six-character minimum; the wrong current password has not been
        // sent yet.
        assertEquals("Minimum 6 digits password", error(p, R.id.newPasswordEt));

        set(p, R.id.newPasswordEt, "123456");
        set(p, R.id.confirmPasswordEt, "654321");
        p.findViewById(R.id.updatePasswordBtn).performClick();
        // A confirmation that differs from the new password is refused before any request.
        assertEquals("Confirm password is not matched", error(p, R.id.confirmPasswordEt));

        set(p, R.id.confirmPasswordEt, "123456");
        p.findViewById(R.id.updatePasswordBtn).performClick();
        // Only once every local check passes is the wrong current password sent, and the server's
        // reply lands on the old-password field.
        waitUntil(() -> "Current password is incorrect".equals(error(p, R.id.oldPasswordEt)));
    }

    @Test
    public void logoutEndsSessionClearsTokenAndOpensLogin() throws Exception {
        Profile p = open("profile");
        String token = prefs().get_auth_token();
        p.findViewById(R.id.logoutBtn).performClick();
        next(LoginActivity.class);
        assertEquals("", prefs().get_auth_token());
        // After logout, a direct request with the old token must get 401, so the session was ended
        // on the server and not only cleared locally.
        HttpURLConnection c = (HttpURLConnection) new URL(System.getenv("TOPUP_API_BASE") + "profile").openConnection();
        c.setRequestProperty("Authorization", "Bearer " + token);
        assertEquals(401, c.getResponseCode());
    }
}
