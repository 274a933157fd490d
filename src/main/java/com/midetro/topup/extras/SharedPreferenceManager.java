/*
 * Wraps one private preferences file named "topup"; every instance reads and writes that same
 * file, so screens can each create their own manager. All writes use apply(), which updates the
 * in-memory values at once and saves to disk in the background.
 */
package com.midetro.topup.extras;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored data: the login token, the PIN, the user id and whether the notice popup is
 * still to show.
 */
public class SharedPreferenceManager {

    private final SharedPreferences preferences;

    public SharedPreferenceManager(Context context) {
        preferences = context.getSharedPreferences("topup", Context.MODE_PRIVATE);
    }

    public void store_auth_token(String token) {
        preferences.edit().putString("auth_token", token).apply();
    }

    public String get_auth_token() {
        // Returns "" rather than null when no token is stored.
        return preferences.getString("auth_token", "");
    }

    public void clear_auth_token() {
        preferences.edit().remove("auth_token").apply();
    }

    public void store_pin(String pin) {
        preferences.edit().putString("pin", pin).apply();
    }

    public void store_user_id(int userId) {
        preferences.edit().putInt("user_id", userId).apply();
    }

    // True until setDialog(false); clearData makes it true again.
    public boolean getDialog() {
        return preferences.getBoolean("dialog", true);
    }

    public void setDialog(boolean show) {
        preferences.edit().putBoolean("dialog", show).apply();
    }

    public void clearData() {
        // Unlike clear_auth_token, this also drops the PIN and the user id.
        preferences.edit().clear().apply();
    }
}
