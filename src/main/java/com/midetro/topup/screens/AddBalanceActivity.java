/*
 * Reads four string extras from its starting intent and writes them into three TextViews in
 * onCreate; it makes no requests and returns no result.
 */
package com.midetro.topup.screens;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.midetro.topup.R;

/**
 * Shows what NCCFragment's add money button hands over: the amount and its currency, the converted
 * BDT amount and the cash notice.
 */
public class AddBalanceActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_balance);

        Intent intent = getIntent();
        // received_amount is null until a conversion succeeds, notice until the dashboard loads.
        String received = intent.getStringExtra("received_amount");

        TextView amountTv = findViewById(R.id.amountTv);
        TextView receivedTv = findViewById(R.id.receivedTv);
        TextView noticeTv = findViewById(R.id.noticeTv);

        // A missing add_balance or selected_currency extra is joined in as the word "null"; only
        // received_amount falls back to a dash.
        amountTv.setText("Amount: " + intent.getStringExtra("add_balance") + " "
                + intent.getStringExtra("selected_currency"));
        receivedTv.setText("You receive: " + (received == null ? "—" : received) + " BDT");
        // A null notice shows no text.
        noticeTv.setText(intent.getStringExtra("notice"));
    }
}
