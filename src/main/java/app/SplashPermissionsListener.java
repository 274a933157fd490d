/*
 * Receives Dexter's callbacks for the splash screen's multi-permission request and turns them into
 * navigation. It uses the held splash activity to play the sound, to start the next screen and to
 * finish itself.
 */
package app;

import android.content.Intent;
import android.text.TextUtils;

import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.midetro.topup.SplashActivity;
import com.midetro.topup.auth.LoginActivity;
import com.midetro.topup.auth.PInActivity;
import com.midetro.topup.extras.SharedPreferenceManager;

import java.util.List;

/**
 * Decides what follows the splash's permission prompt: the greeting plays, then the PIN screen
 * opens when a token is stored, else Login. Denied permissions do not stop the app.
 */
public class SplashPermissionsListener implements MultiplePermissionsListener {

    private final SplashActivity activity;

    public SplashPermissionsListener(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPermissionsChecked(MultiplePermissionsReport report) {
        activity.playSound();
        String token = new SharedPreferenceManager(activity).get_auth_token();
        // An empty string, the getter's default when nothing was stored, counts as logged out;
        // TextUtils.isEmpty is true for both null and "".
        Class<?> next = TextUtils.isEmpty(token) ? LoginActivity.class : PInActivity.class;
        activity.startActivity(new Intent(activity, next));
        // Finishing keeps the splash off the back stack, so Back from Login or PIN leaves the app
        // instead of showing the splash again.
        activity.finish();
    }

    @Override
    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
        // Going on without a rationale lets the system prompt continue at once; its outcome still
        // arrives at onPermissionsChecked.
        token.continuePermissionRequest();
    }
}
