/*
 * Fills a logo, a name and a balance line from the starting intent's extras: sIcon as the Glide
 * image source, sName as text, and balance with a taka sign appended.
 */
package com.midetro.topup.screens;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.midetro.topup.R;

/**
 * The provider picked in NCCFragment's mobile banking sheet, with the user's balance.
 */
public class MobileBanking extends AppCompatActivity {
    private int mId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mobile_banking);

        Intent intent = getIntent();
        // 0 when the extra is absent.
        mId = intent.getIntExtra("mId", 0);
        // balance is null when the sheet was used before the dashboard loaded.
        String balance = intent.getStringExtra("balance");

        ImageView logoIv = findViewById(R.id.logoIv);
        TextView nameTv = findViewById(R.id.nameTv);
        TextView balanceTv = findViewById(R.id.balanceTv);

        // Tied to this activity, the load stops when the activity is destroyed; the placeholder
        // covers both loading and a failed or missing URL.
        Glide.with(this)
                .load(intent.getStringExtra("sIcon"))
                .placeholder(R.drawable.ic_flag_placeholder)
                .error(R.drawable.ic_flag_placeholder)
                .into(logoIv);
        nameTv.setText(intent.getStringExtra("sName"));
        // Example: "250.00" shows "Balance: 250.00৳"; a null balance shows a dash without the
        // sign.
        balanceTv.setText("Balance: " + (balance == null ? "—" : balance + "৳"));
    }
}
