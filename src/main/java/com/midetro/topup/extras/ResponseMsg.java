/*
 * Builds one AlertDialog in the constructor and reuses it. getButton returns the OK button only
 * once the dialog has been shown, so logout() or normalOk() has to come after show(). Setting the
 * button's listener this way replaces the dialog's own handler, so the dialog stays open unless
 * the new handler dismisses it.
 */
package com.midetro.topup.extras;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.midetro.topup.auth.LoginActivity;

/**
 * A message dialog with an OK button. Callers show it, set its title and message, then choose
 * what OK does: logout() or normalOk().
 */
public class ResponseMsg {

    private final AlertDialog dialog;

    public ResponseMsg(Context context) {
        // Placeholder texts make the dialog lay out its title and message, which setMessage fills.
        dialog = new AlertDialog.Builder(context)
                .setTitle(" ")
                .setMessage(" ")
                .setPositiveButton("OK", null)
                .setCancelable(false)
                .create();
    }

    public void show() {
        dialog.show();
    }

    public void setMessage(String title, String message) {
        dialog.setTitle(title);
        dialog.setMessage(message);
    }

    /**
     * OK ends the session: the loader closes, the stored token is cleared and Login opens as a new
     * task.
     */
    public void logout(Activity activity, Loading loading) {
        // Dismissing the dialog and the loader before leaving keeps neither open on a finishing
        // activity.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            dialog.dismiss();
            loading.dismiss();
            // Only the token is removed; the stored PIN and user id stay in place.
            new SharedPreferenceManager(activity).clear_auth_token();
            Intent intent = new Intent(activity, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
            activity.finish();
        });
    }

    public void normalOk() {
        // Because the button's own handler is replaced, this dismiss is what closes the dialog.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> dialog.dismiss());
    }
}
