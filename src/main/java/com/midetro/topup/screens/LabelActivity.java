/*
 * Builds its content from one TextView created in code, so subclasses need no layout file;
 * getTitle returns the activity's label.
 */
package com.midetro.topup.screens;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * A plain screen that shows its manifest label, for the screens that nothing is handed to.
 */
public abstract class LabelActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView titleTv = new TextView(this);
        titleTv.setText(getTitle());
        setContentView(titleTv);
    }
}
