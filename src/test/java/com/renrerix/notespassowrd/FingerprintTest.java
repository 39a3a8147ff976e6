/*
 * Tests of turning on fingerprint unlock from settings and of using a fingerprint on the lock
 * screen. Before each test, the AndroidKeyStore provider is registered again with a new instance.
 * Hardware, enrolled fingers, keyguard and permission are set through Robolectric shadows one at a
 * time, and each tick of the checkbox then passes one more check. The "Fingerprint" preference and
 * the key under PasswordActivity.keyAlias are what settings leaves for the lock screen.
 */
package com.renrerix.notespassowrd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.hardware.fingerprint.FingerprintManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.renrerix.notespassowrd.data.NoteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowLooper;

import java.security.KeyStore;
import java.security.Security;
import java.util.concurrent.TimeUnit;

import keystore.AndroidKeyStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class FingerprintTest {
    @Before
    public void deviceKeyStore() {
        // Removing the provider first matters because Security.addProvider ignores a provider
        // whose name is already installed.
        Security.removeProvider(AndroidKeyStoreProvider.NAME);
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    private static ShadowFingerprintManager fingerprintShadow(FingerprintManager manager) {
        return Shadow.extract(manager);
    }

    private static void grantFingerprintPermission() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
    }

    @Test
    public void tickingFingerprintChecksPermissionFingerAndKeyguardThenMakesTheKey() throws Exception {
        ActivityController<MainActivity> list = Phone.unlockedList();
        MainActivity activity = list.get();
        FingerprintManager fingerprints = activity.getSystemService(FingerprintManager.class);
        // Hardware is marked present before the settings dialog opens, and the dialog then shows
        // the fingerprint row.
        fingerprintShadow(fingerprints).setIsHardwareDetected(true);
        shadowOf(activity).clickMenuItem(R.id.menu_setting);
        Dialog settings = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.fingerprint_layout).getVisibility());
        CheckBox box = settings.findViewById(R.id.checkbox_fingerprint);

        // Every failed check unticks the box again. Without the permission, the activity requests
        // USE_FINGERPRINT.
        box.setChecked(true);
        assertArrayEquals(new String[]{Manifest.permission.USE_FINGERPRINT},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertFalse(box.isChecked());

        grantFingerprintPermission();
        box.setChecked(true);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.text_error_nofinger).getVisibility());
        assertFalse(box.isChecked());

        // With a finger enrolled but no secure keyguard, the lock error shows and the preference
        // stays off.
        fingerprintShadow(fingerprints).setHasEnrolledFingerprints(true);
        box.setChecked(true);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.text_error_lock).getVisibility());
        assertFalse(box.isChecked());
        assertFalse(Phone.prefs().getBoolean("Fingerprint", false));

        // Once every check passes, the preference is set and a key exists under keyAlias.
        // load(null) opens the Android keystore, which needs no stream.
        shadowOf(activity.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        box.setChecked(true);
        assertTrue(Phone.prefs().getBoolean("Fingerprint", false));
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        assertTrue(keyStore.containsAlias(PasswordActivity.keyAlias));

        // Reading with a default of true proves that unticking wrote false.
        box.setChecked(false);
        assertFalse(Phone.prefs().getBoolean("Fingerprint", true));
    }

    @Test
    public void fingerprintOnTheLockScreenUnlocksOrShakesThePasswordField() throws Exception {
        // The preference and the permission are set before launch, so the lock screen offers
        // fingerprint unlock.
        Phone.storePassword();
        Phone.prefs().edit().putBoolean("Fingerprint", true).apply();
        grantFingerprintPermission();
        ActivityController<? extends Activity> lock = Phone.follow(Phone.launch());
        FingerprintManager fingerprints = lock.get().getSystemService(FingerprintManager.class);
        EditText field = lock.get().findViewById(R.id.password);

        // Frames advance only with the looper clock, so five 20 ms steps run 100 ms of the shake
        // on a failed fingerprint.
        ShadowChoreographer.setPaused(true);
        fingerprintShadow(fingerprints).authenticationFails();
        for (int frame = 0; frame < 5; frame++) ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        assertTrue(field.getTranslationX() > 1f);
        assertFalse(lock.get().isFinishing());

        // A match finishes the lock screen and clears the static NoteDatabase.locked flag.
        fingerprintShadow(fingerprints).authenticationSucceeds();
        assertTrue(lock.get().isFinishing());
        assertFalse(NoteDatabase.locked);
    }
}
