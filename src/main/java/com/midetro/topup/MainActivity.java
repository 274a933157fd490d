/*
 * Hosts the signed-in home screen: a three-tab bottom bar swaps fragments into one frame, and a
 * header box shows the account balance fetched from the server. Endpoint strings come from three
 * native methods and are read once in onCreate into fields that the request methods reuse.
 * onResume sends three Volley requests through the shared queue: fetch, updateToken (which sends
 * the Firebase messaging token once it arrives) and dashFetch. dashFetch also runs on
 * pull-to-refresh and on every tab switch. Both balance responses feed updateBalanceButton, which
 * formats the number and resizes the header box to fit it.
 */
package com.midetro.topup;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.ApiRequest;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.aynal.cnb.BottomNavItem;
import com.aynal.cnb.CustomBottomNavigation;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.midetro.topup.auth.LoginActivity;
import com.midetro.topup.extras.Loading;
import com.midetro.topup.extras.ResponseMsg;
import com.midetro.topup.extras.SharedPreferenceManager;
import com.midetro.topup.fragments.NCCFragment;
import com.midetro.topup.fragments.ProfileFragment;
import com.midetro.topup.fragments.SendFragment;

import de.hdodenhof.circleimageview.CircleImageView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;

import network.RequestQueueProvider;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    static {
        // The static block loads the library when the class is initialized, before extras, token
        // or dashboard can be called; calling them without it would throw UnsatisfiedLinkError.
        System.loadLibrary("native-lib");
    }
    public static String AIRTEL = "Airtel",BANGLALINK = "Banglalink", ROBI = "Robi", GRAMEENPHONE = "Grameenphone";


    /**
     * Endpoint values from the native methods, set once in onCreate; fetch, storeToken and
     * dashFetch pass them straight to ApiRequest.
     */
    private String parameter,tknParameter, dashboardParam;
    private ResponseMsg responseMsg;
    private Loading loading;
    private SharedPreferenceManager preferenceManager;
    private CustomBottomNavigation bottomNav;
    private CircleImageView profileTv;
    private TextView nameTv, balanceTv;
    private String tutorial, web;
    private RelativeLayout balanceLay;
    private SwipeRefreshLayout swipeRefresh;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_main);
        // Pads the root by the system-bar insets, since edge-to-edge drawing lets content extend
        // under the status and navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });
        // These run before dashFetch at the end of onCreate and before onResume, so every request
        // method finds its endpoint field already set.
        parameter = extras();
        tknParameter = token();
        dashboardParam = dashboard(); // Initialize dashboard parameter
        nameTv = findViewById(R.id.nameTv);
        balanceTv = findViewById(R.id.balanceTv);
        balanceLay = findViewById(R.id.balanceLay);
        swipeRefresh = findViewById(R.id.swipeRefresh);
        profileTv = findViewById(R.id.circleImageView);
        responseMsg = new ResponseMsg(this);
        loading = new Loading(this);
        preferenceManager = new SharedPreferenceManager(this);

        // Initialize Custom Bottom Navigation
        bottomNav = findViewById(R.id.customBottomNav);

        // Initialize Items
        ArrayList<BottomNavItem> items = new ArrayList<>();
        // The order of these three items fixes the indices onTabSelected maps (0 NCCFragment, 1
        // SendFragment, 2 ProfileFragment); setSelectedItem(0) elsewhere relies on index 0 being
        // the first item.
        items.add(new BottomNavItem("\u09b9\u09c7\u09be\u09ae",
                ContextCompat.getDrawable(this, R.drawable.ic_home)));
        items.add(new BottomNavItem("\u09ae\u09c7\u09a8\u09c1",
                ContextCompat.getDrawable(this, R.drawable.ic_menu)));
        items.add(new BottomNavItem("\u09aa\u09cd\u09b0\u09c7\u09be\u09ab\u09be\u0987\u09b2",
                ContextCompat.getDrawable(this, R.drawable.ic_profile)));
        bottomNav.setItems(items);

        // Disable the center notch
        bottomNav.setNotchEnabled(false);

        // Listener
        bottomNav.setOnNavigationItemSelectListener(this::onTabSelected);

        // Only on a fresh start: after recreation the fragment manager restores the fragment
        // already in the frame, and adding another would put a second one on top of it.
        if (savedInstanceState == null) {
            loadFragment(new NCCFragment(), true);
            bottomNav.setSelectedItem(0);
        }

        // Handle Back Button
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                handleBackPress();
            }
        });

        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // Pull-to-refresh reuses dashFetch; the spinner is turned off by onDashboardResponse or
        // handleDashboardError.
        swipeRefresh.setOnRefreshListener(this::dashFetch);

        // Initial dashboard fetch
        dashFetch();
    }

    /**
     * Decides by the class of whatever sits in the frame. On NCCFragment, back opens the exit
     * dialog. On any other fragment, or an empty frame, it loads NCCFragment and reselects tab 0
     * so the bar matches the content.
     */
    private void handleBackPress() {

        Fragment currentFragment = getSupportFragmentManager()
                .findFragmentById(R.id.frameLayout);

        if (currentFragment != null && currentFragment.getClass().equals(NCCFragment.class)) {
            // If already at Home, show exit dialog
            showExitDialog();
        } else {
            // Go to Home first and update the bottom nav bar
            loadFragment(new NCCFragment(), false);
            bottomNav.setSelectedItem(0);
        }
    }

    private void showExitDialog() {

        // A cancellable two-button dialog; only the positive button does anything beyond closing.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle("\u0986\u09aa\u09a8\u09bf \u0995\u09bf \u09b2\u0997 \u0986\u0989\u099f \u0995\u09b0\u09a4\u09c7 \u099a\u09be\u09a8?")
                .setMessage("\u0986\u09aa\u09a8\u09bf \u0995\u09bf \u09b8\u09a4\u09cd\u09af\u09bf\u0987 \u0986\u09aa\u09a8\u09be\u09b0 \u0985\u09cd\u09af\u09be\u0995\u09be\u0989\u09a8\u09cd\u099f \u09a5\u09c7\u0995\u09c7 \u09b2\u0997 \u0986\u0989\u099f \u0995\u09b0\u09a4\u09c7 \u099a\u09be\u09a8?")
                .setPositiveButton("\u09b9\u09cd\u09af\u09be\u0981", this::onExitConfirmed)
                .setNegativeButton("\u09a8\u09be", MainActivity::dismissDialog)
                .setCancelable(true);

        AlertDialog dialog = builder.create();

        // Button colors are set in the show listener because AlertDialog creates its buttons only
        // when shown, and getButton returns null before that.
        dialog.setOnShowListener(d -> {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    .setTextColor(ContextCompat.getColor(this, android.R.color.black));

            dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                    .setTextColor(ContextCompat.getColor(this, android.R.color.black));
        });

        dialog.show();
    }

    /**
     * Wipes everything the preference manager stores, then starts LoginActivity in a new task with
     * the old task cleared, so back cannot return to this screen; finish ends this instance as
     * well.
     */
    private void onExitConfirmed(DialogInterface dialogInterface, int i) {
        preferenceManager.clearData();
        Intent intent = new Intent(this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Static so it can be passed as a method reference without capturing the activity.
     */
    private static void dismissDialog(DialogInterface d, int i) {
        d.dismiss();
    }

    /**
     * Each call also refreshes the balance and builds a new fragment instance for the chosen tab.
     * Indices outside 0–2 only trigger the refresh.
     */
    private void onTabSelected(int index) {
        // Refresh dashboard when switching tabs
        dashFetch();
        
        if (index == 0) {
            loadFragment(new NCCFragment(), false);
        } else if (index == 1) {
            loadFragment(new SendFragment(), false);
        } else if (index == 2) {
            loadFragment(new ProfileFragment(), false);
        }
    }

    /**
     * The first load uses add because the frame is still empty; later loads use replace so only
     * one fragment stays in the frame. Nothing is put on the back stack, so back navigation relies
     * on handleBackPress rather than popping. Each fragment's tag is its simple class name, e.g.
     * "NCCFragment".
     */
    private void loadFragment(Fragment fragment, boolean isAppInit) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        
        // The fragment's class name is used as its tag
        String backStateNameNew = fragment.getClass().getSimpleName();
        
        if (isAppInit) {
            // Add the fragment for the first launch
            fragmentTransaction.add(R.id.frameLayout, fragment, backStateNameNew);
        } else {
            // Replace the current fragment when navigating between tabs
            fragmentTransaction.replace(R.id.frameLayout, fragment, backStateNameNew);
        }

        // Commit the transaction
        fragmentTransaction.commit();
    }

    /**
     * Requests the endpoint in parameter. Only data.balance is used, and an empty value, "0" or
     * "0.00" is skipped so this response cannot overwrite the dashboard balance with a zero. Other
     * zero spellings still pass: "0.0" parses to 0.0 and is shown as "৳0.0".
     */
    private void fetch() {
        Request<JSONObject> jsonObjectRequest = new ApiRequest(
                this,
                parameter,
                response -> {
                    try {
                        // getString throws if "message" is missing, and the catch below then skips
                        // the balance update.
                        Log.e("@@@", response.getString("message"));
                        // Only update balance if it's explicitly provided and not empty
                        if (response.has("data")) {
                            JSONObject data = response.getJSONObject("data");
                            if (data.has("balance")) {
                                String balanceValue = data.optString("balance", "");
                                // Only update if balance is not empty and not zero
                                if (balanceValue != null && !balanceValue.isEmpty() && !balanceValue.equals("0") && !balanceValue.equals("0.00")) {
                                    updateBalanceButton(balanceValue);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        Log.e("@@@", "Response JSON Error: " + e.getMessage());
                    }
                },
                this::onFetchError,
                0
        );
        // Caching is off so each call reaches the server instead of replaying an earlier response.
        jsonObjectRequest.setShouldCache(false);
        RequestQueue requestQueue = RequestQueueProvider.get(this);
        requestQueue.add(jsonObjectRequest);
        requestQueue.getCache().clear();
    }

    /**
     * For a failed response the body is decoded as UTF-8 and parsed for message and
     * errors.session. If the body isn't JSON, the defaults "An error occurred." and an empty
     * session text remain. A 401 hands both strings to ResponseMsg, which shows them and runs its
     * logout with the loading dialog. Other statuses toast the message. With no response at all
     * (no connection, timeout), Volley's own message is shown.
     */
    private void onFetchError(VolleyError error) {
        NetworkResponse networkResponse = error.networkResponse;
        if (networkResponse != null) {
            int statusCode = networkResponse.statusCode;
            String responseBody = "", message = "An error occurred.", sessionError = "";
            try {
                responseBody = new String(networkResponse.data, StandardCharsets.UTF_8);
                JSONObject jsonObject = new JSONObject(responseBody);
                message = jsonObject.optString("message", "An error occurred.");

                // Check and get the "session" key if available inside errors
                if (jsonObject.has("errors")) {
                    JSONObject errors = jsonObject.getJSONObject("errors");
                    if (errors.has("session")) {
                        sessionError = errors.getString("session"); // Extract session message
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("@@@", String.valueOf(e.getMessage()));
            }

            // Handle specific errors
            if (statusCode == 401) {
                responseMsg.show();
                responseMsg.setMessage(message, sessionError);
                responseMsg.logout(this, loading);
                showErrorMessage(sessionError);
                Log.e("@@@", sessionError);
            } else {
                showErrorMessage("Error: " + message);
                Log.e("@@@", "Error: " + message);
            }
        } else {
            showErrorMessage("Network error: " + error.getMessage());
            Log.e("@@@", "Network error: " + error.getMessage());
        }
        // Dismiss the loading dialog after a short delay
        new Handler().postDelayed(this::hideLoading, 500);
    }

    /**
     * Asynchronous: the Firebase token arrives later in onTokenReady. Only a successful task
     * reaches storeToken, and a failed one is dropped without a message.
     */
    private void updateToken(){
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(this::onTokenReady);
    }

    private void onTokenReady(Task<String> task) {
        if (!task.isSuccessful()) {
            return;
        }
        String token = task.getResult();
        storeToken(token);
    }

    /**
     * Sends {"fcm_token": token} as the body to the tknParameter endpoint through the shared
     * queue.
     */
    private void storeToken(String token) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("fcm_token", token);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        Request<JSONObject> jsonObjectRequest = new ApiRequest(
                this,
                tknParameter,
                jsonObject,
                this::onTokenResponse,
                this::onTokenError
        );

        RequestQueue requestQueue = RequestQueueProvider.get(this);
        requestQueue.add(jsonObjectRequest);
    }

    private void onTokenResponse(JSONObject response) {
        try {
            // The dismissal is posted before status is read, so it still happens when getBoolean
            // throws for a missing "status".
            new Handler().postDelayed(this::hideLoading, 500);
            if (response.getBoolean("status")) {
                Log.e("@@@", "Token: " + response.getString("message"));
            }
        } catch (JSONException e) {
            Log.e("@@@", "Response JSON Error: " + e.getMessage());
        }
    }

    /**
     * Unlike onFetchError, the dialog is dismissed at once and the body of any error response is
     * ignored.
     */
    private void onTokenError(VolleyError error) {
        if (loading != null) {
            loading.dismiss();
        }
        Log.e("@@@", "Token Error: " + error.toString());
        Toast.makeText(this, "Network error. Please try again.", Toast.LENGTH_SHORT).show();
    }

    private void hideLoading() {
        if (loading != null) {
            loading.dismiss();
        }
    }

    private void showErrorMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetch extras data
        fetch();
        updateToken();
        // Refresh dashboard when returning to this activity
        dashFetch();
    }

    /**
     * On success the response goes to onDashboardResponse and on failure to handleDashboardError,
     * both of which end the swipe spinner. If dashboardParam is null or empty, no request is
     * queued.
     */
    private void dashFetch() {
        // Safety check: ensure views are initialized before using them
        if (balanceTv == null || balanceLay == null || preferenceManager == null) {
            return;
        }
        
        if (dashboardParam != null && !dashboardParam.isEmpty()) {
            Request<JSONObject> dashboardRequest = new ApiRequest(this, dashboardParam,
                    this::onDashboardResponse,
                    this::handleDashboardError, 2);

            dashboardRequest.setShouldCache(false);
            RequestQueue queue = RequestQueueProvider.get(this);
            queue.add(dashboardRequest);
        }
    }

    /**
     * Unlike fetch, a missing balance defaults to "0" and is displayed: "0" parses to 0.0 and
     * shows "৳0.0". The finally block stops the spinner even when status or data is missing.
     */
    private void onDashboardResponse(JSONObject response) {
        try {
            boolean success = response.getBoolean("status");
            if (success) {
                // Get balance from data object in dashboard response
                JSONObject data = response.getJSONObject("data");
                String balance = data.optString("balance", "0");
                // Update balance button size dynamically and round the balance
                updateBalanceButton(balance);
            }
        } catch (JSONException e) {
            Log.e("@@@", "Dashboard parse error: " + e.getMessage(), e);
        } finally {
            if (swipeRefresh != null) {
                swipeRefresh.setRefreshing(false);
            }
        }
    }

    /**
     * Same body parsing as onFetchError, but a 401 gets no logout here; every error only produces
     * a toast.
     */
    private void handleDashboardError(VolleyError error) {
        NetworkResponse response = error.networkResponse;
        if (response != null) {
            String message = "An error occurred.";
            try {
                String responseBody = new String(response.data, StandardCharsets.UTF_8);
                JSONObject jsonObject = new JSONObject(responseBody);
                message = jsonObject.optString("message", "An error occurred.");
            } catch (JSONException e) {
                Log.e("@@@", "Dashboard error parse: " + e.getMessage(), e);
            }
            showErrorMessage(message);
        } else {
            showErrorMessage("Network error: " + error.getMessage());
        }
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
        }
    }
    
    /**
     * Dynamically updates the balance button size based on balance text content
     * Rounds the balance value before displaying
     */
    private void updateBalanceButton(String balance) {
        // Safety check: ensure views are initialized
        if (balanceTv == null || balanceLay == null) {
            return;
        }
        
        try {
            // Round the balance value to 2 decimal places
            String roundedBalance = "0.0";
            // Remove any comma formatting
            String cleanBalance = balance.replace(",", "").trim();
            // Commas are stripped before parsing, so "1,234.5" becomes 1234.5 and shows
            // "৳1234.50". Locale.US keeps a dot as the decimal separator on any device locale.
            // Zero or unparseable text keeps "0.0", giving one decimal instead of two.
            try {
                double balanceValue = Double.parseDouble(cleanBalance);
                if (balanceValue != 0.0) {
                    // Round to 2 decimal places
                    roundedBalance = String.format(Locale.US, "%.2f", balanceValue);
                }
            } catch (Exception e) {
                // If parsing fails, use default
                roundedBalance = "0.0";
            }
            
            // Set the rounded balance text with currency symbol
            String balanceTextValue = "৳" + roundedBalance;
            balanceTv.setText(balanceTextValue);
            
            // Force measure the text to get accurate width
            balanceTv.measure(
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            );
            
            // Measuring with UNSPECIFIED specs yields the text's natural width, independent of the
            // box's current size.
            int textWidth = balanceTv.getMeasuredWidth();
            
            // Horizontal padding around the text
            int paddingDp = 18 + 20;
            // Worked at density 2.0: padding 38dp is 76px, the minimum 60dp is 120px and the
            // maximum 145dp is 290px. Text 30px wide needs 106px and is raised to 120. Text 100px
            // wide gives 176. Text 250px wide needs 326 and is capped at 290.
            int paddingPx = dpToPx(paddingDp);
            
            // Minimum width
            int minWidthDp = 60;
            int minWidthPx = dpToPx(minWidthDp);
            
            // Maximum width (to prevent excessive growth for long text)
            int maxWidthDp = 145; // Maximum width for very long text
            int maxWidthPx = dpToPx(maxWidthDp);
            
            // Calculate required width: text width + padding
            int requiredWidth = textWidth + paddingPx;
            
            // Apply minimum and maximum constraints
            int finalWidth = Math.max(minWidthPx, requiredWidth);
            finalWidth = Math.min(finalWidth, maxWidthPx);
            
            // Update layout params
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) balanceLay.getLayoutParams();
            // The cast requires balanceLay's parent to be a RelativeLayout; any other parent
            // throws ClassCastException and lands in the catch below.
            params.width = finalWidth;
            balanceLay.setLayoutParams(params);
            
        } catch (Exception e) {
            // Any failure shows "৳0.0" and resets the box to the 60dp minimum width.
            Log.e("@@@", "Balance button size error: " + e.getMessage(), e);
            // Fallback to minimum width on error
            balanceTv.setText("৳0.0");
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) balanceLay.getLayoutParams();
            params.width = dpToPx(60);
            balanceLay.setLayoutParams(params);
        }
    }
    
    /**
     * Converts dp to pixels
     */
    private int dpToPx(int dp) {
        // Rounds to the nearest pixel: 38dp at density 2.625 is 99.75, giving 100px.
        float density = getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    /**
     * Implemented in native-lib; each is called once from onCreate to fill an endpoint field.
     */
    private native String extras();
    private native String token();
    private native String dashboard();
}
