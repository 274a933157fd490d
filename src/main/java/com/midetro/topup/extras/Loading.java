/*
 * Builds one Dialog around a bare ProgressBar and keeps it, so dismiss always closes the same
 * instance that show opened.
 */
package com.midetro.topup.extras;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

/**
 * A progress dialog that the user cannot cancel.
 */
public class Loading {

    private final Dialog dialog;

    public Loading(Context context) {
        dialog = new Dialog(context);
        dialog.setContentView(new ProgressBar(context));
        dialog.setCancelable(false);
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
