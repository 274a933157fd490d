/*
 * Checks the phone and password fields, posts them as JSON through the shared Volley queue and
 * handles the reply on the main thread. The request URL comes from the native login() call, made
 * once in onCreate. A progress dialog covers the wait and is dismissed on both the success and the
 * error path. A reply with a true status stores its token and opens the PIN screen in a fresh
 * task; any other reply or failure is shown as a toast.
 */
package com.midetro.topup.auth;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.midetro.topup.R;
import com.midetro.topup.extras.Helper;
import com.midetro.topup.extras.Loading;
import com.midetro.topup.extras.SharedPreferenceManager;

import java.nio.charset.StandardCharsets;

import network.RequestQueueProvider;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login with phone and password: the server's token is stored and the PIN screen opens.
 */
public class LoginActivity extends AppCompatActivity {

    private EditText phoneEt, passwordEt;
    private SharedPreferenceManager preferenceManager;
    private Loading loading;
    private String parameter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_login);
        // Pads the root view by the system bar insets, which edge-to-edge drawing would otherwise
        // let cover the form.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        phoneEt = findViewById(R.id.phoneEt);
        passwordEt = findViewById(R.id.passwordEt);
        preferenceManager = new SharedPreferenceManager(this);
        loading = new Loading(this);
        // Read once here; sendLogin uses it as the POST URL for every attempt.
        parameter = login();
        findViewById(R.id.loginBtn).setOnClickListener(this::onLoginClick);
    }

    /**
     * Phone is checked first, so only one field shows an error at a time; input of only spaces
     * counts as empty after trim.
     */
    private void onLoginClick(View v) {
        String phone = phoneEt.getText().toString().trim();
        String password = passwordEt.getText().toString().trim();
        if (phone.isEmpty()) {
            phoneEt.setError("Enter Mobile number");
            phoneEt.requestFocus();
        } else if (password.isEmpty()) {
            passwordEt.setError("Enter Password");
            passwordEt.requestFocus();
        } else {
            Helper.hideKeyboard(this);
            sendLogin(phone, password);
        }
    }

    private void sendLogin(String phone, String password) {
        JSONObject body = new JSONObject();
        try {
            body.put("phone", phone);
            body.put("password", password);
        } catch (JSONException e) {
            // put throws only for a null key or a non-finite number, neither possible with two
            // string values; wrapping keeps the method free of checked exceptions.
            throw new RuntimeException(e);
        }
        loading.show();
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, parameter, body,
                this::onLoginResponse, this::onLoginError);
        // Turns off Volley's cache for this request, so a login reply is never stored there.
        request.setShouldCache(false);
        RequestQueueProvider.get(this).add(request);
    }

    private void onLoginResponse(JSONObject response) {
        loading.dismiss();
        // optBoolean gives false when status is missing or cannot be read as a boolean, so such a
        // reply takes the failure branch.
        if (response.optBoolean("status")) {
            // optString returns "" for a missing token, which the splash screen later treats as
            // logged out.
            preferenceManager.store_auth_token(response.optString("token"));
            Intent intent = new Intent(this, PInActivity.class);
            // CLEAR_TASK with NEW_TASK empties the back stack, so Back from the PIN screen cannot
            // return to Login.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        } else {
            showErrorMessage(response.optString("message", "Login failed"));
        }
    }

    private void onLoginError(VolleyError error) {
        loading.dismiss();
        // No response means no HTTP reply arrived, as with a timeout or no connection; only
        // Volley's own message can be shown.
        if (error.networkResponse == null) {
            showErrorMessage("Network error: " + error.getMessage());
            return;
        }
        String message = "An error occurred.";
        try {
            // An HTTP error status keeps the server's body; its message is shown when it parses as
            // JSON, e.g. {"message":"Invalid password"} gives "Error: Invalid password".
            String body = new String(error.networkResponse.data, StandardCharsets.UTF_8);
            message = new JSONObject(body).optString("message", message);
        } catch (JSONException e) {
            // A body that is not JSON keeps the default message.
        }
        showErrorMessage("Error: " + message);
    }

    private void showErrorMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    // Request URL supplied by the native library
    private native String login();

    static {
        // Runs when the class is initialized, so the library is loaded before onCreate calls
        // login().
        System.loadLibrary("native-lib");
    }
}
