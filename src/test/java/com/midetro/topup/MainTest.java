/*
 * Tests MainActivity's balance chip, messaging-token upload, bottom-navigation tabs and back
 * handling under Robolectric. start logs in, builds Main and waits until the shown tab displays
 * the user's name, so every test begins with profile data loaded. refreshTo changes the
 * server-side balance and fires the pull-to-refresh listener directly. shownTab reads whichever
 * fragment currently occupies the container.
 */
package com.midetro.topup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.NetworkDispatcher;
import com.google.firebase.messaging.FirebaseMessaging;
import com.midetro.topup.auth.LoginActivity;
import com.midetro.topup.fragments.NCCFragment;
import com.midetro.topup.fragments.ProfileFragment;
import com.midetro.topup.fragments.SendFragment;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The balance chip, the messaging token, the tabs and back. */
@RunWith(RobolectricTestRunner.class)
public class MainTest extends AppDriver {

    private static MainActivity start() throws Exception {
        login();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A non-empty name in the shown tab means the user request has completed and the views are
        // filled.
        waitUntil(() -> shownTab(activity) != null && !((TextView) shownTab(activity).requireView()
                .findViewById(R.id.nameTv)).getText().toString().isEmpty());
        return activity;
    }

    private static void refreshTo(MainActivity activity, String balance, String shown) throws Exception {
        user().put("balance", balance);
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeRefresh);
        // SwipeRefreshLayout keeps its listener in the private field mListener with no getter;
        // calling it directly triggers the same refresh a swipe gesture would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // Refreshing is switched on first, so the wait below proves the listener's response turned
        // it off again.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        TextView balanceTv = activity.findViewById(R.id.balanceTv);
        waitUntil(() -> shown.equals(balanceTv.getText().toString()) && !swipe.isRefreshing());
    }

    private static Fragment shownTab(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.frameLayout);
    }

    @Test
    public void balanceChipRoundsAndRefreshes() throws Exception {
        MainActivity activity = start();
        TextView balanceTv = activity.findViewById(R.id.balanceTv);
        // The chip rounds to two decimals without grouping, e.g. 1,234.567 becomes ৳1234.57.
        waitUntil(() -> "৳1234.57".equals(balanceTv.getText().toString()));
        float density = activity.getResources().getDisplayMetrics().density;
        int width = activity.findViewById(R.id.balanceLay).getLayoutParams().width;
        // The chip width must fall between 60dp and 145dp, each converted to pixels with the
        // display density.
        assertTrue(width >= Math.round(60 * density) && width <= Math.round(145 * density));

        // A zero balance shows as ৳0.0.
        refreshTo(activity, "0", "৳0.0");
        // A balance that cannot be parsed falls back to the same ৳0.0.
        refreshTo(activity, "abc", "৳0.0");
    }

    @Test
    public void messagingTokenReachesServerOverTheSharedRequestQueue() throws Exception {
        start();
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        // Waits until the server has stored the device's messaging token on the user.
        waitUntil(() -> token.equals(user().optString("fcm_token")));
        // One queue has four network threads; a queue made per request would add four each time.
        assertEquals(4, Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread instanceof NetworkDispatcher).count());
    }

    @Test
    public void tabsSwitchAndBackReturnsHomeThenAsksAndLogsOut() throws Exception {
        MainActivity activity = start();
        android.view.ViewGroup bar = activity.findViewById(R.id.customBottomNav);
        // Child 1 of the custom bar is the send tab and child 2 is the profile tab.
        bar.getChildAt(1).performClick();
        waitUntil(() -> shownTab(activity) instanceof SendFragment);
        bar.getChildAt(2).performClick();
        waitUntil(() -> shownTab(activity) instanceof ProfileFragment);

        activity.getOnBackPressedDispatcher().onBackPressed();
        waitUntil(() -> shownTab(activity) instanceof NCCFragment);
        // Back from another tab returns to the home tab and marks the first bar item selected.
        assertTrue(bar.getChildAt(0).isSelected());

        assertFalse(prefs().getDialog());
        // Back on the home tab does not leave; it asks for confirmation in a dialog.
        activity.getOnBackPressedDispatcher().onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog title is compared with the expected text written as Unicode escapes.
        assertEquals("\u0986\u09aa\u09a8\u09bf \u0995\u09bf \u09b2\u0997 \u0986\u0989\u099f \u0995\u09b0\u09a4\u09c7 \u099a\u09be\u09a8?",
                ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        next(LoginActivity.class);
        assertEquals("", prefs().get_auth_token());
        // Logging out clears the token and sets the dialog flag back to true.
        assertTrue(prefs().getDialog());
    }
}
