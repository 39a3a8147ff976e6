// Working replacement for the rate-dialog library (not served by any registry here). It counts the app's
// launches in its own preferences and shows the given builder's dialog once the count reaches the threshold,
// unless the user already answered: yes opens the app's store page, later starts the count again, no stops it.
package com.rate.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;

public class RateDialog {
    private static final String PREFS = "rate_dialog";
    private static final String LAUNCHES = "launches";
    private static final String ANSWERED = "answered";

    private final Activity activity;
    private final SharedPreferences prefs;
    private AlertDialog.Builder builder;
    private long threshold;

    public RateDialog(Activity activity) {
        this.activity = activity;
        this.prefs = activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
    }

    public RateDialog setDialogBuilder(AlertDialog.Builder builder) {
        this.builder = builder;
        return this;
    }

    public RateDialog setThreshold(long threshold) {
        this.threshold = threshold;
        return this;
    }

    public void show() {
        if (prefs.getBoolean(ANSWERED, false)) return;
        long launches = prefs.getLong(LAUNCHES, 0) + 1;
        prefs.edit().putLong(LAUNCHES, launches).apply();
        if (launches < threshold) return;
        final AlertDialog dialog = builder.create();
        dialog.show();
        answer(dialog, DialogInterface.BUTTON_POSITIVE, new Runnable() {
            @Override
            public void run() {
                prefs.edit().putBoolean(ANSWERED, true).apply();
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + activity.getPackageName())));
            }
        });
        answer(dialog, DialogInterface.BUTTON_NEUTRAL, new Runnable() {
            @Override
            public void run() {
                prefs.edit().putLong(LAUNCHES, 0).apply();
            }
        });
        answer(dialog, DialogInterface.BUTTON_NEGATIVE, new Runnable() {
            @Override
            public void run() {
                prefs.edit().putBoolean(ANSWERED, true).apply();
            }
        });
    }

    private void answer(final AlertDialog dialog, int which, final Runnable action) {
        dialog.getButton(which).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                action.run();
                dialog.dismiss();
            }
        });
    }
}
