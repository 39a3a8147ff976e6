/*
 * Listens for a fingerprint scan for the lock screen activity and turns each outcome into a
 * visible reaction. authenticate starts the scan and keeps the CancellationSignal that cancel
 * later uses, so cancel has an effect only after authenticate has run. Every framework callback
 * funnels into handleAuthResult. Success clears the shared NoteDatabase flags and closes the
 * activity, while errors, failed matches and help messages all shake the password field.
 */
package com.renrerix.notespassowrd.data;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;

import com.renrerix.notespassowrd.R;

public class FingerprintCallback extends FingerprintManager.AuthenticationCallback {
    /**
     * Must be an AppCompatActivity whose layout contains R.id.password, because handleAuthResult
     * casts it and looks that field up.
     */
    private Context context;
    private CancellationSignal signal;
    // Pass the activity context to the class
    public FingerprintCallback(Context context){
        this.context = context;
    }

    private void handleAuthResult(boolean passed) {
        final EditText passwordField = (EditText)((AppCompatActivity) this.context).findViewById(R.id.password);
        if(passed) {
            AppCompatActivity activity = (AppCompatActivity)this.context;
            // These static flags are the process-wide lock state that other screens read, so a
            // successful scan changes them before the activity closes.
            NoteDatabase.locked = false;
            NoteDatabase.authenticated = false;
            passwordField.setText("password");
            activity.finish();
        } else{
            // The offsets are in pixels and shrink from 25 to 6 before ending at 0, so the field
            // shakes for 700 ms and settles back where it was.
            ObjectAnimator.ofFloat(passwordField, "translationX",
                    0, 25, -25, 25, -25, 15, -15, 6, -6, 0)
                    .setDuration(700)
                    .start();
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void authenticate(FingerprintManager manager, FingerprintManager.CryptoObject cryptoObject) {
        // Each call makes a new signal, so cancel always stops the most recent scan.
        signal = new CancellationSignal();
        // Checking permission to prevent error
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            // Without the permission no scan starts, no callback ever fires, and the lock screen
            // stays open.
            return;
        }
        // With a null handler the framework delivers callbacks on the main looper, which
        // handleAuthResult needs because it touches views.
        manager.authenticate(cryptoObject, signal, 0, this, null);
    }

    // Stops listening for a finger, once the lock screen is gone
    public void cancel() {
        if (signal != null) signal.cancel();
    }

    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
        handleAuthResult(false);
    }

    @Override
    public void onAuthenticationFailed() {
        handleAuthResult(false);
    }

    @Override
    public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
        // Hints such as a partial scan are handled like a failed match and also shake the field.
        handleAuthResult(false);
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        handleAuthResult(true);
    }
}
