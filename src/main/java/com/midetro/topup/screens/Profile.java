/*
 * Shows the signed-in user's profile from a server and lets the user edit name and phone with an
 * optional new photo, change the password, or log out. The endpoint URLs come from native methods
 * that initViews calls once. Every request reads the auth token from SharedPreferenceManager when
 * it is sent and puts it in a bearer header. Photos from the camera or gallery arrive in
 * onActivityResult and are shown at once. They are then resized, JPEG-compressed and
 * Base64-encoded off the main thread into selectedImage, which the next update request sends. One
 * shared Loading dialog is shown before each request and dismissed on its response and error
 * paths.
 */
package com.midetro.topup.screens;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bumptech.glide.Glide;
import com.midetro.topup.R;
import com.midetro.topup.auth.LoginActivity;
import com.midetro.topup.extras.Helper;
import com.midetro.topup.extras.Loading;
import com.midetro.topup.extras.ResponseMsg;
import com.midetro.topup.extras.SharedPreferenceManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import network.RequestQueueProvider;
import network.TimeoutRetryPolicy;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Profile extends AppCompatActivity {
    static {
        // The library must be loaded before any native method runs. initViews calls all four
        // during onCreate, so loading it in the static initializer guarantees that order.
        System.loadLibrary("native-lib");
    }

    /**
     * These request codes only tell the two picker results apart in onActivityResult, so they just
     * need to differ from each other.
     */
    private static final int CAMERA_REQUEST = 101;
    private static final int GALLERY_REQUEST = 102;

    /**
     * selectedImage holds the Base64 JPEG of the last picked photo and stays null until one has
     * been picked and encoded. The other four hold endpoint URLs returned by the native methods.
     */
    private String selectedImage, parameter, updateParameter, logoutParameter, passwordParameter;
    private EditText nameEt, phoneEt, emailEt, oldPasswordEt, newPasswordEt, confirmPasswordEt;
    private ImageView uploadProfile;
    private TextView toolbar_title;
    private Button updateBtn, updatePasswordBtn;
    private CardView profileCardLay, passwordCardLay;
    private Loading loading;
    private SharedPreferenceManager preferenceManager;
    private ResponseMsg responseMsg;

    /**
     * doInBackground runs on a worker thread and onPostExecute runs on the main thread, so
     * selectedImage is only assigned from the UI thread.
     */
    public class ImageProcessingTask extends AsyncTask<Bitmap, Void, String> {
        @Override
        public String doInBackground(Bitmap... bitmaps) {
            Bitmap bitmap = bitmaps[0];
            Bitmap resizedBitmap = resizeBitmap(bitmap, 1024);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
            byte[] imageBytes = baos.toByteArray();
            // Base64.DEFAULT wraps its output with line breaks, so the string stored in
            // selectedImage contains newlines.
            return Base64.encodeToString(imageBytes, Base64.DEFAULT);
        }

        @Override
        public void onPostExecute(String result) {
            selectedImage = result;
        }
    }

    /**
     * The smaller of the two ratios is used, so the image keeps its aspect ratio and its longer
     * side becomes maxSize. For 4000x3000 with 1024 the ratios are 0.256 and about 0.341, so 0.256
     * wins and the result is 1024x768. Smaller images are scaled up the same way: 500x400 gives
     * ratio 2.048 and becomes 1024x819.
     */
    private Bitmap resizeBitmap(Bitmap bitmap, int maxSize) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float ratio = Math.min((float) maxSize / width, (float) maxSize / height);
        int newWidth = Math.round(ratio * width);
        int newHeight = Math.round(ratio * height);
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        
        // Setup Status Bar
        Window window = getWindow();
        WindowInsetsControllerCompat windowInsetsController = new WindowInsetsControllerCompat(window, getWindow().getDecorView());
        // Passing false makes the status bar icons draw light rather than dark.
        windowInsetsController.setAppearanceLightStatusBars(false);

        setContentView(R.layout.activity_profile);
        // With edge-to-edge on, the layout extends under the system bars. applyWindowInsets pads
        // the root view by the bar insets so content stays clear of them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), Profile::applyWindowInsets);

        initViews();
    }

    private static WindowInsetsCompat applyWindowInsets(View v, WindowInsetsCompat insets) {
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        return insets;
    }

    private void initViews() {
        uploadProfile = findViewById(R.id.uploadProfile);
        nameEt = findViewById(R.id.nameEt);
        phoneEt = findViewById(R.id.phoneEt);
        emailEt = findViewById(R.id.emailEt);
        updateBtn = findViewById(R.id.updateBtn);
        toolbar_title = findViewById(R.id.toolbar_title);
        oldPasswordEt = findViewById(R.id.oldPasswordEt);
        newPasswordEt = findViewById(R.id.newPasswordEt);
        confirmPasswordEt = findViewById(R.id.confirmPasswordEt);
        updatePasswordBtn = findViewById(R.id.updatePasswordBtn);
        profileCardLay = findViewById(R.id.profileCardLay);
        passwordCardLay = findViewById(R.id.passwordCardLay);

        loading = new Loading(this);
        preferenceManager = new SharedPreferenceManager(this);
        responseMsg = new ResponseMsg(this);

        // Each native call returns one endpoint URL. They are stored before fetch() so the first
        // request already has its URL.
        parameter = loadProfile();
        updateParameter = updateData();
        logoutParameter = safeLogout();
        passwordParameter = changePassword();

        // The "profile" extra picks which card is shown, and a missing extra falls back to the
        // profile card. Only "password" shows the password card. Any other value, "pin" included,
        // changes neither the title nor the card visibility, so both stay as the layout declares
        // them.
        String profile = getIntent().getStringExtra("profile");
        if (profile == null) profile = "profile";

        if (profile.equals("profile")) {
            toolbar_title.setText("Profile");
            profileCardLay.setVisibility(View.VISIBLE);
        } else if (!profile.equals("pin") && profile.equals("password")) {
            toolbar_title.setText("Change Password");
            passwordCardLay.setVisibility(View.VISIBLE);
        }

        // fetch runs in every mode, so the profile fields are filled even when only the password
        // card is visible.
        fetch();
        clickViews();
    }

    /**
     * Fills the three text fields and the avatar only when "status" is true. A false status leaves
     * the fields as they were. A missing key throws JSONException, which dismisses the dialog at
     * once instead of after the delay.
     */
    private void fetch() {
        loading.show();
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, parameter, null,
                response -> {
                    try {
                        if (response.getBoolean("status")) {
                            JSONObject jsonObject = response.getJSONObject("data");
                            nameEt.setText(jsonObject.getString("name"));
                            phoneEt.setText(jsonObject.getString("phone"));
                            emailEt.setText(jsonObject.getString("email"));
                            Glide.with(this)
                                    .load(jsonObject.getString("profile"))
                                    .placeholder(R.drawable.ic_user)
                                    .into(uploadProfile);
                        }
                        new Handler().postDelayed(() -> loading.dismiss(), 100);
                    } catch (JSONException e) {
                        loading.dismiss();
                        Log.e("@@@", "Fetch Error: " + e.getMessage());
                    }
                },
                error -> {
                    // Only errors that carry an HTTP response go to handleNetworkError, which
                    // parses the server's JSON body. Timeouts and connection failures have no
                    // response, so they only toast Volley's message.
                    if (error.networkResponse != null) {
                        handleNetworkError(error);
                    } else {
                        showErrorMessage("Network error: " + error.getMessage());
                    }
                    new Handler().postDelayed(() -> loading.dismiss(), 100);
                }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + preferenceManager.get_auth_token());
                return headers;
            }
        };
        // Caching is turned off and the queue cache is cleared after enqueuing, so repeated
        // fetches, such as the one after a successful update, go to the server rather than to a
        // stored response.
        request.setShouldCache(false);
        RequestQueue queue = RequestQueueProvider.get(this);
        request.setRetryPolicy(new TimeoutRetryPolicy(10000));
        queue.add(request);
        queue.getCache().clear();
    }

    private void clickViews() {
        findViewById(R.id.backBtn).setOnClickListener(v -> finish());
        uploadProfile.setOnClickListener(v -> showImagePickerDialog());
        updateBtn.setOnClickListener(v -> {
            // Only name and phone are validated and sent. Email is displayed but never read back
            // here.
            String name = nameEt.getText().toString().trim();
            String phone = phoneEt.getText().toString().trim();

            if (name.isEmpty()) {
                nameEt.setError("Enter Name");
                nameEt.requestFocus();
            } else if (phone.isEmpty()) {
                phoneEt.setError("Enter Mobile number");
                phoneEt.requestFocus();
            } else {
                Helper.hideKeyboard(Profile.this);
                loading.show();
                // selectedImage is null unless a photo was picked and its background encoding has
                // completed.
                proceedToUpdate(selectedImage, name, phone);
            }
        });

        updatePasswordBtn.setOnClickListener(v -> {
            String oldPassword = oldPasswordEt.getText().toString().trim();
            String newPassword = newPasswordEt.getText().toString().trim();
            String confirmPassword = confirmPasswordEt.getText().toString().trim();

            if (oldPassword.isEmpty()) {
                oldPasswordEt.setError("Current Password");
                oldPasswordEt.requestFocus();
            } else if (newPassword.length() < 6) {
                newPasswordEt.setError("Minimum 6 digits password");
                newPasswordEt.requestFocus();
            } else if (!confirmPassword.equals(newPassword)) {
                confirmPasswordEt.setError("Confirm password is not matched");
                confirmPasswordEt.requestFocus();
            } else {
                Helper.hideKeyboard(Profile.this);
                loading.show();
                // confirmPassword equals newPassword at this point, so sending either gives the
                // same request.
                proceedToChangePassword(oldPassword, confirmPassword);
            }
        });

        findViewById(R.id.logoutBtn).setOnClickListener(v -> {
            loading.show();
            // The logout request starts one second after the dialog appears. The dialog stays up
            // until logout's response or error dismisses it.
            new Handler().postDelayed(() -> logout(), 1000);
        });
    }

    private void showImagePickerDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Choose an option");
        final String[] options = {"Take Photo", "Choose from Gallery"};
        // which is the index into options, so 0 means camera and 1 means gallery. Reordering the
        // array means changing these checks too.
        builder.setItems(options, (dialog, which) -> {
            if (which == 0) openCamera();
            else if (which == 1) openGallery();
        });
        builder.create().show();
    }

    private void openCamera() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(cameraIntent, CAMERA_REQUEST);
    }

    private void openGallery() {
        Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(galleryIntent, GALLERY_REQUEST);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or null data is ignored, which keeps the previous preview and
        // selectedImage.
        if (resultCode == RESULT_OK && data != null) {
            Uri selectedImageUri;
            Bitmap imageBitmap = null;

            if (requestCode == CAMERA_REQUEST) {
                Bundle extras = data.getExtras();
                if (extras != null) {
                    // With no output URI in the capture intent, the camera returns only a small
                    // thumbnail bitmap in the "data" extra.
                    imageBitmap = (Bitmap) extras.get("data");
                }
            } else if (requestCode == GALLERY_REQUEST) {
                selectedImageUri = data.getData();
                try {
                    // Gallery images are decoded at full size from the content URI. On
                    // IOException, imageBitmap stays null and nothing changes.
                    imageBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), selectedImageUri);
                } catch (IOException e) {
                    Log.e("@@@", "Image Error: " + e.getMessage());
                }
            }

            if (imageBitmap != null) {
                uploadProfile.setImageBitmap(imageBitmap);
                // The preview changes immediately, but selectedImage is replaced only when the
                // background task finishes.
                new ImageProcessingTask().execute(imageBitmap);
            }
        }
    }

    /**
     * Posts profile, name and phone as JSON. On a true status it waits one second, then dismisses
     * the dialog, refetches (which shows the dialog again) and toasts the server message. A false
     * status with "errors" goes through handleErrors. Any other false status just dismisses the
     * dialog.
     */
    private void proceedToUpdate(String profile, String name, String phone) {
        JSONObject obj = new JSONObject();
        try {
            // Android's JSONObject.put removes the key when the value is null, so with no photo
            // picked the body carries only name and phone.
            obj.put("profile", profile);
            obj.put("name", name);
            obj.put("phone", phone);
        } catch (JSONException e) {
            Log.e("@@@", "Update JSON Error: " + e.getMessage());
            loading.dismiss();
            return;
        }

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, updateParameter, obj,
                response -> {
                    try {
                        if (response.getBoolean("status")) {
                            String message = response.getString("message");
                            new Handler().postDelayed(() -> {
                                loading.dismiss();
                                fetch();
                                Toast.makeText(Profile.this, message, Toast.LENGTH_SHORT).show();
                            }, 1000);
                        } else if (response.has("errors")) {
                            loading.dismiss();
                            handleErrors(response);
                            Log.e("@@@", "Res Error: " + response);
                        } else {
                            loading.dismiss();
                        }
                    } catch (JSONException e) {
                        loading.dismiss();
                        Log.e("@@@", "Update Response Error: " + e.getMessage());
                    }
                },
                error -> {
                    loading.dismiss();
                    Log.e("@@@", "Update Error: " + error);
                    Toast.makeText(Profile.this, "Network error. Please try again.", Toast.LENGTH_SHORT).show();
                }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + preferenceManager.get_auth_token());
                return headers;
            }
        };

        RequestQueue queue = RequestQueueProvider.get(getApplicationContext());
        request.setRetryPolicy(new TimeoutRetryPolicy(10000));
        queue.add(request);
    }

    /**
     * Success is detected by a "message" key, not by a status flag. Any response with "message"
     * toasts it and clears all three fields, even if it also has "errors". A response with only
     * "errors" puts that text on the old-password field.
     */
    private void proceedToChangePassword(String oldPassword, String newPassword) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("oldPassword", oldPassword);
            obj.put("newPassword", newPassword);
        } catch (JSONException e) {
            Log.e("@@@", "Password JSON Error: " + e.getMessage());
            loading.dismiss();
            return;
        }

        RequestQueue queue = RequestQueueProvider.get(this);

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, passwordParameter, obj,
                response -> {
                    try {
                        loading.dismiss();
                        if (response.has("message")) {
                            String message = response.getString("message");
                            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                            oldPasswordEt.setText("");
                            newPasswordEt.setText("");
                            confirmPasswordEt.setText("");
                        } else if (response.has("errors")) {
                            // getString turns a nested JSON object or array into its JSON text, so
                            // structured errors appear raw in the field error and the toast.
                            String errors = response.getString("errors");
                            oldPasswordEt.requestFocus();
                            oldPasswordEt.setError(errors);
                            Toast.makeText(Profile.this, errors, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        loading.dismiss();
                        Log.e("@@@", "Password Response Error: " + e.getMessage());
                    }
                },
                error -> {
                    loading.dismiss();
                    Log.e("@@@", "Password Error: " + error);
                    Toast.makeText(Profile.this, "Network error. Please try again.", Toast.LENGTH_SHORT).show();
                }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + preferenceManager.get_auth_token());
                return headers;
            }
        };

        request.setRetryPolicy(new TimeoutRetryPolicy(10000));
        queue.add(request);
    }

    /**
     * Expects "errors" to be an object that maps field names to arrays of messages. Only email,
     * phone and profile are handled, and other keys are ignored. If "errors" is not an object, a
     * JSONException propagates, and the update callback catches and logs it.
     */
    private void handleErrors(JSONObject errorResponse) throws JSONException {
        JSONObject obj = errorResponse.getJSONObject("errors");
        if (obj.has("email")) {
            showValidationError(obj.getJSONArray("email"), emailEt);
        }
        if (obj.has("phone")) {
            showValidationError(obj.getJSONArray("phone"), phoneEt);
        }
        if (obj.has("profile")) {
            showValidationImageError(obj.getJSONArray("profile"));
        }
    }

    /**
     * Each message overwrites the field's error, so the field ends up showing the last one, while
     * every message gets its own toast. With an empty array this only dismisses the dialog.
     */
    private void showValidationError(JSONArray jsonArray, EditText editText) throws JSONException {
        for (int i = 0; i < jsonArray.length(); i++) {
            String errorMessage = jsonArray.getString(i);
            editText.setError(errorMessage);
            Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
        }
        loading.dismiss();
    }

    private void showValidationImageError(JSONArray jsonArray) throws JSONException {
        for (int i = 0; i < jsonArray.length(); i++) {
            String errorMessage = jsonArray.getString(i);
            Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
        }
        loading.dismiss();
    }

    /**
     * Callers reach this only when networkResponse is non-null. The body is decoded with the
     * platform default charset. A 401 passes the message and session text to ResponseMsg and lets
     * it log out with this activity and the loading dialog. Any other status toasts the message.
     */
    private void handleNetworkError(VolleyError error) {
        NetworkResponse networkResponse = error.networkResponse;
        int statusCode = networkResponse.statusCode;
        String message = "An error occurred.", session = "";
        try {
            // If parsing fails, message keeps its default text and session stays an empty string.
            String responseBody = new String(networkResponse.data);
            JSONObject json = new JSONObject(responseBody);
            message = json.optString("message", "An error occurred.");
            if (json.has("errors")) {
                JSONObject errorObj = json.getJSONObject("errors");
                if (errorObj.has("session"))
                    session = errorObj.getString("session");
            }
        } catch (JSONException e) {
            Log.e("@@@", "Network JSON Error: " + e.getMessage());
        }

        if (statusCode == 401) {
            responseMsg.show();
            responseMsg.setMessage(message, session);
            responseMsg.logout(Profile.this, loading);
            // The toast shows the session text, which is an empty string when the body has no
            // errors.session.
            showErrorMessage(session);
        } else {
            showErrorMessage("Error: " + message);
        }
    }

    private void showErrorMessage(String errorMsg) {
        Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
    }

    /**
     * The stored token is cleared only after the server reports success. A false status or a
     * network error keeps the user signed in on this screen, and the error path shows nothing but
     * a log line.
     */
    private void logout() {
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, logoutParameter, null,
                response -> {
                    try {
                        if (response.getBoolean("status")) {
                            loading.dismiss();
                            preferenceManager.clear_auth_token();
                            new Handler().postDelayed(() -> {
                                Intent intent = new Intent(Profile.this, LoginActivity.class);
                                // NEW_TASK together with CLEAR_TASK removes every activity in the
                                // task, so Back cannot return to screens that were opened while
                                // signed in.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                                finish();
                            }, 600);
                        } else {
                            loading.dismiss();
                            Toast.makeText(Profile.this, "Logout Failed", Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        loading.dismiss();
                        Log.e("@@@", "Logout Error: " + e.getMessage());
                    }
                },
                error -> {
                    loading.dismiss();
                    Log.e("@@@", "Logout Error: " + error);
                }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + preferenceManager.get_auth_token());
                return headers;
            }
        };
        request.setShouldCache(false);
        RequestQueue queue = RequestQueueProvider.get(this);
        queue.add(request);
        // As in fetch, clearing the cache keeps a later logout from being answered by a stored
        // response.
        queue.getCache().clear();
    }

    // Endpoint URLs provided by native-lib
    private native String loadProfile();

    private native String updateData();

    private native String safeLogout();

    private native String changePassword();
}
