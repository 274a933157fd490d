package com.midetro.topup;

import J2.g_2;

import P.H0_2;
import P.I0_2;
import P.K0_2;

import Q3.b_2;

import android.Manifest;
import android.annotation.SuppressLint;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import app.ApiRequest;
import app.Ids;
import app.Layouts;
import app.Raws;
import app.SplashPermissionsListener;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.karumi.dexter.Dexter;
import com.midetro.topup.extras.SharedPreferenceManager;

import org.json.JSONObject;

/**
 * Splash screen: sends the config request, and on either outcome moves on to the permission check.
 */
@SuppressLint("CustomSplashScreen")
public class SplashActivity extends AppCompatActivity {

    private static final String BASE_URL = "https://api.topup-service.example/api/";

    private SharedPreferenceManager preferenceManager;
    private MediaPlayer mediaPlayer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EdgeToEdge.enable(this);

        // Pick the window insets controller matching the platform version
        Window window = getWindow();
        View decorView = getWindow().getDecorView();
        g_2 keyboardController = new g_2(decorView);
        int sdkInt = Build.VERSION.SDK_INT;
        b_2 controller;
        // Window.getInsetsController exists only from API 30, so lower versions take the other
        // branch.
        if (sdkInt >= 30) {
            K0_2 controller30 = new K0_2(window.getInsetsController(), keyboardController);
            controller = controller30;
            controller30.k = window;
        } else {
            controller = sdkInt >= 26 ? new I0_2(window, keyboardController) : new H0_2(window, keyboardController);
        }
        controller.I(false);
        setContentView(Layouts.activity_splash);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(Ids.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });
        mediaPlayer = MediaPlayer.create(this, Raws.greetings);
        preferenceManager = new SharedPreferenceManager(this);
        getData();

    }

    private void getData() {
        // The config response is only logged. Success and failure both proceed, so the splash
        // never waits longer than the request's retry policy allows.
        String url = BASE_URL + "config";
        
        // Make API call immediately without any delay
        RequestQueue queue = Volley.newRequestQueue(this);
        Log.d("NEC_API", "Config URL: " + url);

        Request<JSONObject> request = new ApiRequest(
                this,
                response -> {
                    Log.d("NEC_API", "Config Response @@@: " + response.toString());
                    openNextScreen();
                },
                error -> {
                    Log.e("NEC_API", "Config request failed", error);
                    openNextScreen();
                }
        );
        request.setRetryPolicy(new C2.s_2(10000)); // 10 seconds
        queue.add(request);
    }

    private void openNextScreen() {
        // Every listed permission is requested in one pass, and SplashPermissionsListener decides
        // what follows.
        Dexter.withContext(this)
                .withPermissions(
                        Manifest.permission.READ_MEDIA_IMAGES,
                        Manifest.permission.POST_NOTIFICATIONS,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA
                ).withListener(new SplashPermissionsListener(this)).check();
    }

    private void playSound() {
        // The null check covers MediaPlayer.create returning null and calls made after onDestroy.
        if (mediaPlayer != null) mediaPlayer.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releasing frees the player's native resources. Setting the field to null stops playSound
        // from touching a released player.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
