/*
 * Shows the splash layout and queries the server's config endpoint before moving on. The response
 * is only logged, and both success and failure lead to openNextScreen. openNextScreen requests
 * five runtime permissions through Dexter and passes this activity to SplashPermissionsListener,
 * which handles the result. playSound is public for callers outside this class, and the
 * MediaPlayer it uses is released in onDestroy.
 */
package com.midetro.topup;

import android.Manifest;
import android.annotation.SuppressLint;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import app.ApiRequest;
import app.SplashPermissionsListener;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.karumi.dexter.Dexter;
import com.midetro.topup.extras.SharedPreferenceManager;

import network.RequestQueueProvider;
import network.TimeoutRetryPolicy;

import org.json.JSONObject;

@SuppressLint("CustomSplashScreen")
public class SplashActivity extends AppCompatActivity {

    // The environment variable TOPUP_API_BASE points the app at another server.
    private static final String BASE_URL = System.getenv("TOPUP_API_BASE") != null
            ? System.getenv("TOPUP_API_BASE") : "https://api.topup-service.example/api/";

    private SharedPreferenceManager preferenceManager;
    private MediaPlayer mediaPlayer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EdgeToEdge.enable(this);

        // Light status bar icons, for a dark bar behind them
        Window window = getWindow();
        View decorView = getWindow().getDecorView();
        new WindowInsetsControllerCompat(window, decorView).setAppearanceLightStatusBars(false);
        setContentView(R.layout.activity_splash);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });
        // MediaPlayer.create returns null when the sound cannot be prepared, which is why
        // playSound and onDestroy check for null.
        mediaPlayer = MediaPlayer.create(this, R.raw.greetings);
        preferenceManager = new SharedPreferenceManager(this);
        getData();

    }

    private void getData() {
        // BASE_URL must end with a slash, since "config" is appended directly.
        String url = BASE_URL + "config";
        
        // Make API call immediately without any delay
        RequestQueue queue = RequestQueueProvider.get(this);
        Log.d("NEC_API", "Config URL: " + url);

        Request<JSONObject> request = new ApiRequest(
                this,
                url,
                response -> {
                    Log.d("NEC_API", "Config Response @@@: " + response.toString());
                    openNextScreen();
                },
                error -> {
                    Log.e("NEC_API", "Config request failed", error);
                    openNextScreen();
                },
                0
        );
        request.setRetryPolicy(new TimeoutRetryPolicy(10000)); // 10 seconds
        queue.add(request);
    }

    private void openNextScreen() {
        // All five permissions are requested in one batch; what happens after the user answers
        // depends on SplashPermissionsListener.
        Dexter.withContext(this)
                .withPermissions(
                        Manifest.permission.READ_MEDIA_IMAGES,
                        Manifest.permission.POST_NOTIFICATIONS,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA
                ).withListener(new SplashPermissionsListener(this)).check();
    }

    public void playSound() {
        if (mediaPlayer != null) mediaPlayer.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releasing frees the player's resources, and nulling the field turns any later playSound
        // call into a no-op.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
