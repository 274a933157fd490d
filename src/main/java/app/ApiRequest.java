/*
 * Builds Volley JSON requests whose headers are built fresh each time Volley asks for them, so
 * they carry whatever token is stored at send time rather than at construction. The GET
 * constructor replaces the retry policy using the caller's retry count; the POST constructor keeps
 * Volley's default policy.
 */
package app;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.midetro.topup.extras.SharedPreferenceManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A JSON request to the app's API that sends the stored token: GET with a number of retries, or
 * POST with a body.
 */
public class ApiRequest extends JsonObjectRequest {

    private final SharedPreferenceManager preferenceManager;

    public ApiRequest(Context context, String url, Response.Listener<JSONObject> listener,
                      Response.ErrorListener errorListener, int retries) {
        super(Method.GET, url, null, listener, errorListener);
        preferenceManager = new SharedPreferenceManager(context);
        // retries counts extra attempts after the first: 2 gives up to three tries, each timeout
        // lengthened by the default backoff multiplier.
        setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, retries,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }

    public ApiRequest(Context context, String url, JSONObject body,
                      Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, body, listener, errorListener);
        preferenceManager = new SharedPreferenceManager(context);
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        // With no token stored the getter returns "", so the header is just "Bearer " rather than
        // being left out.
        headers.put("Authorization", "Bearer " + preferenceManager.get_auth_token());
        headers.put("Accept", "application/json");
        return headers;
    }
}
