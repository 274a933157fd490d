/*
 * Runs a PIN check screen that posts a six-character PIN, with the stored bearer token, to an
 * address returned by a native method, and offers a logout button that calls a second
 * native-supplied address. initViews wires the views and reads both addresses once. Each button
 * starts a Volley request whose callbacks drive a shared Loading overlay, toasts and navigation. A
 * good PIN is saved in preferences before MainActivity opens. A 401 reply hands control to
 * ResponseMsg, and a confirmed logout clears the token and restarts the task at LoginActivity.
 */
package com.midetro.topup.auth;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.midetro.topup.MainActivity;
import com.midetro.topup.R;
import com.midetro.topup.extras.Helper;
import com.midetro.topup.extras.Loading;
import com.midetro.topup.extras.ResponseMsg;
import com.midetro.topup.extras.SharedPreferenceManager;

import java.nio.charset.StandardCharsets;

import network.RequestQueueProvider;

import org.json.JSONException;
import org.json.JSONObject;

public class PInActivity extends AppCompatActivity {


    private AppCompatButton loginBtn;
    private ImageView logoutBtn;
    private EditText pinEt;
    /**
     * Holds the auth token read by both requests' headers, and receives the PIN or the cleared
     * token after a successful reply.
     */
    private SharedPreferenceManager preferenceManager;
    private Loading loading;
    /**
     * Target of the PIN POST, filled once from getPin() in initViews and never changed afterwards.
     */
    private String parameter;

    /**
     * Target of the logout GET, filled once from safeLogout() in initViews.
     */
    private String logoutParameter;
    /**
     * Dialog used only for 401 replies to the PIN request.
     */
    private ResponseMsg responseMsg;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);

        Window window = getWindow();
        View decorView = window.getDecorView();
        // Light status bar icons, for a dark bar behind them
        new WindowInsetsControllerCompat(window, decorView).setAppearanceLightStatusBars(false);

        setContentView(R.layout.activity_pin);
        // Pads the root view by the system bar insets, which edge-to-edge drawing would otherwise
        // let overlap the content.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        initViews();


    }


    private void initViews() {


        pinEt = findViewById(R.id.pinEt);
        logoutBtn = findViewById(R.id.logoutBtn);
        loginBtn = findViewById(R.id.loginBtn);
        preferenceManager = new SharedPreferenceManager(this);
        loading = new Loading(this);
        responseMsg = new ResponseMsg(this);
        // These native calls need the library loaded by the static block, which runs at class
        // initialisation before any instance exists.
        parameter = getPin();
        logoutParameter = safeLogout();


        loginBtn.setOnClickListener(this::onLoginClick);
        logoutBtn.setOnClickListener(this::onLogoutClick);


    }


    private void onLoginClick(View v) {
        String pin = pinEt.getText().toString().trim();
        // Only the trimmed length is checked, so any six characters reach verifyPin.
        if (pin.length() != 6) {
            pinEt.setError("Enter 6 digits pin");
            pinEt.requestFocus();
        } else {
            Helper.hideKeyboard(this);
            try {
                verifyPin(pin);
            } catch (JSONException e) {
                // A failure building the request body is rethrown unchecked instead of being shown
                // to the user.
                throw new RuntimeException(e);
            }
        }
    }


    private void onLogoutClick(View v) {
        loading.show();
        // The overlay appears at once and the request starts after 1000 ms; the overlay is
        // dismissed by one of the logout callbacks.
        new Handler().postDelayed(() -> callLogout(), 1000);
    }


    private void callLogout() {
        JsonObjectRequest logoutRequest = new JsonObjectRequest(
                Request.Method.GET,
                logoutParameter,
                null,
                this::onLogoutResponse,
                this::onLogoutError) {
            @Override
            public java.util.Map<String, String> getHeaders() {
                java.util.Map<String, String> headers = new java.util.HashMap<>();
                // The token is read when Volley builds the headers, so it is the value stored at
                // send time.
                String token = preferenceManager.get_auth_token();
                headers.put("Authorization", "Bearer " + token);
                return headers;
            }
        };

        // Caching is off for this request and the shared queue's cache is cleared, so the reply
        // comes from the server rather than a stored response.
        logoutRequest.setShouldCache(false);
        RequestQueue queue = RequestQueueProvider.get(this);
        queue.add(logoutRequest);
        queue.getCache().clear();
    }


    private void onLogoutResponse(JSONObject response) {
        try {
            boolean status = response.getBoolean("status");
            // The overlay is dismissed in both branches; the token is cleared before the 600 ms
            // delay, so the next screen starts without it.
            if (status) {
                loading.dismiss();
                preferenceManager.clear_auth_token();
                new Handler().postDelayed(this::navigateToLogin, 600);

            } else {
                loading.dismiss();
                Toast.makeText(this, "Logout Failed", Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    private void onLogoutError(VolleyError error) {
        loading.dismiss();
        Log.e("error", String.valueOf(error));
    }


    private void navigateToLogin() {
        Intent intent = new Intent(PInActivity.this, LoginActivity.class);
        // CLEAR_TASK with NEW_TASK removes every activity in the task, so Back cannot return to
        // this screen after logout.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }


    private void verifyPin(String pin) throws JSONException {
        loading.show();

        JSONObject jsonObject = new JSONObject();
        // The request body is a single field, for example {"pin":"123456"}.
        jsonObject.put("pin", pin);

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST,
                parameter,
                jsonObject,
                response -> onVerifyResponse(response, pin),
                this::onVerifyError) {
            @Override
            public java.util.Map<String, String> getHeaders() {
                java.util.Map<String, String> headers = new java.util.HashMap<>();
                String token = preferenceManager.get_auth_token();
                headers.put("Authorization", "Bearer " + token);
                return headers;
            }
        };


        jsonObjectRequest.setShouldCache(false);
        RequestQueue queue = RequestQueueProvider.get(this);
        queue.add(jsonObjectRequest);
        queue.getCache().clear();
    }

    private void onVerifyResponse(JSONObject response, String pin) {
        try {
            boolean status = response.getBoolean("status");
            if (status) {
                preferenceManager.store_pin(pin);
                // The overlay is dismissed at 1500 ms by the line below, about 100 ms before
                // MainActivity starts at 1600 ms.
                new Handler().postDelayed(this::launchMainActivity, 1600);
            } else {
                // On a false status the server's "error" text is shown both on the field and as a
                // toast.
                String message = response.getString("error");
                pinEt.setError(message);
                pinEt.requestFocus();
                showErrorMessage(message);
            }
            new Handler().postDelayed(this::dismissVerifyLoading, 1500);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    private void launchMainActivity() {
        startActivity(new Intent(PInActivity.this, MainActivity.class));
        finish();
    }

    private void dismissVerifyLoading() {
        loading.dismiss();
    }

    private void onVerifyError(VolleyError error) {
        // A null networkResponse means no HTTP reply arrived, such as a timeout or no connection,
        // so only Volley's own message is available.
        if (error.networkResponse != null) {
            int statusCode = error.networkResponse.statusCode;
            String message = "An error occurred.";
            String session = "";

            try {
                // Parse the JSON error body
                String responseData = new String(error.networkResponse.data, StandardCharsets.UTF_8);
                JSONObject jsonResponse = new JSONObject(responseData);
                // If the body is not JSON the parse fails, and message keeps its default while
                // session stays empty.
                message = jsonResponse.optString("message", "An error occurred.");

                // Example: a 401 body {"message":"Unauthenticated","errors":{"session":"Expired"}}
                // gives message "Unauthenticated" and session "Expired"; without "errors" the
                // session toast is empty.
                if (jsonResponse.has("errors")) {
                    JSONObject errors = jsonResponse.getJSONObject("errors");
                    if (errors.has("session")) {
                        session = errors.getString("session");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("@@@", e.getMessage());
            }

            // A 401 opens the ResponseMsg dialog with both texts and hands it the Loading overlay
            // for its logout action; any other status shows a toast such as "Error: Invalid PIN".
            if (statusCode == 401) {
                responseMsg.show();
                responseMsg.setMessage(message, session);
                responseMsg.logout(this, loading);
                showErrorMessage(session);
                Log.e("@@@", session);

            } else {
                showErrorMessage("Error: " + message);
                Log.e("@@@", "Error: " + message);
            }
        } else {
            showErrorMessage("Network error: " + error.getMessage());
            Log.e("@@@", "Network error: " + error.getMessage());
        }

        // Every error branch ends here, so the overlay opened by verifyPin is always dismissed
        // after 1500 ms.
        new Handler().postDelayed(this::dismissVerifyLoading, 1500);
    }

    // Request URLs supplied by the native library
    private native String getPin();

    private native String safeLogout();

    private void showErrorMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    static {
        // Loads the library that provides getPin and safeLogout; calling either before this link
        // is made would fail with UnsatisfiedLinkError.
        System.loadLibrary("native-lib");
    }
}
