/*
 * Gates access to the notes behind a password kept in the "sec_notes" preferences. On first run it
 * shows a setup form whose done button saves an encrypted password and a plain secret word.
 * Afterwards it decrypts the stored password once, and it unlocks as soon as the typed text equals
 * that password or the date-derived alternative, clearing the static NoteDatabase flags and
 * finishing. When the "Fingerprint" preference is on and the API level allows, onCreate also
 * creates a keystore key, initialises a Cipher over it and hands the Cipher to
 * FingerprintCallback.
 */
package com.renrerix.notespassowrd;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.renrerix.notespassowrd.data.FingerprintCallback;
import com.renrerix.notespassowrd.data.NoteDatabase;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import lib.crypto.aes.AesCipher;

public class PasswordActivity extends AppCompatActivity {
    /**
     * Back is swallowed so the user cannot leave this screen with the back key; it closes through
     * the finish calls in onCreate's listeners.
     */
    @Override
    public void onBackPressed() {
        //Do nothing
    }

    @Override
    protected void onDestroy() {
        // fingerprintCallback stays null unless initCipher returned true in onCreate's fingerprint
        // branch, hence the check.
        if (fingerprintCallback != null) fingerprintCallback.cancel();
        super.onDestroy();
    }

    EditText passwordField, newPasswordField, confirmPasswordField, secretWordField;
    ImageButton helpButton, doneButton;
    RelativeLayout mainLayout;
    LinearLayout firstTimeLayout;
    AesCipher cipherHelper;
    FingerprintCallback fingerprintCallback;
    ConstraintLayout rootLayout;
    KeyStore keyStore;
    /**
     * onCreate seeds newPassword, confirmPassword and secretWord with the literal "null", which
     * the done button reads as an unfilled field. The unlock field's watcher also reuses
     * newPassword to hold each attempt.
     */
    String newPassword, confirmPassword, secretWord, savedPassword;
    SharedPreferences prefs;
    String secret = "ENCRYPTION_SALT_PLACEHOLDER";
    /**
     * Names the keystore key and is also the first argument to AesCipher.create. TextActivity
     * builds its helper from the same alias, secret and iv values, so both screens pass identical
     * arguments.
     */
    static String keyAlias = "secure_notepad";
    Cipher cipher;
    /**
     * The field initializer computes this once, when the activity object is constructed, so it
     * keeps that moment's date for the whole life of the screen.
     */
    String datePassword = buildDatePassword();
    byte[] iv = new byte[16];
    KeyGenerator keyGenerator;

    /**
     * Generates the AES key that initCipher later reads back under the same alias. It expects
     * keyStore and keyGenerator to have been obtained in onCreate first. Checked failures are only
     * printed, so initCipher is what finds out whether a usable key exists.
     */
    void createKey(String keyAlias) {
        try {

            // An AndroidKeyStore instance must be loaded before use; it takes no stream, so null
            // is passed.
            keyStore.load(null);

            // The CBC mode and PKCS7 padding must match the transformation string in initCipher.
            // Requiring user authentication keeps the key unusable until the user authenticates,
            // which is what the fingerprint prompt supplies.
            KeyGenParameterSpec keySpec =
                    new KeyGenParameterSpec.Builder(
                            keyAlias,
                            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                            .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                            .setUserAuthenticationRequired(true)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7).build();


            keyGenerator.init(keySpec);
            keyGenerator.generateKey();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds an AES/CBC/PKCS7 Cipher and initialises it for encryption with the keystore key. It
     * returns true on success. It returns false when the key was permanently invalidated or an
     * unlisted exception occurs, and it throws a RuntimeException for the listed keystore and key
     * failures.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public boolean initCipher() {
        try {
            cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/" +
                    KeyProperties.BLOCK_MODE_CBC + "/" +
                    KeyProperties.ENCRYPTION_PADDING_PKCS7);

        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw new RuntimeException("Failed to get Cipher", e);
        }

        try {
            keyStore.load(null);
            SecretKey key = (SecretKey)
                    keyStore.getKey(keyAlias, null);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return true;
        } catch (Exception e) {
            // KeyPermanentlyInvalidatedException is a subclass of InvalidKeyException, so it must
            // be tested first. Placed after the InvalidKeyException test, it would throw instead
            // of returning false.
            if (e instanceof KeyPermanentlyInvalidatedException) {
                return false;
            } else if (e instanceof KeyStoreException |
                    e instanceof CertificateException | e instanceof UnrecoverableKeyException |
                    e instanceof IOException | e instanceof NoSuchAlgorithmException |
                    e instanceof NullPointerException | e instanceof InvalidKeyException) {
                throw new RuntimeException("Failed to init Cipher", e);
            }
            // Any other exception type also yields false, which only skips the fingerprint prompt
            // in onCreate and leaves password entry working.
            return false;
        }
    }

    /**
     * Must run after setContentView, because every lookup reads activity_password and each cast
     * must match the view type declared there.
     */
    void bindViews() {
        passwordField = (EditText) findViewById(R.id.password);
        newPasswordField = (EditText) findViewById(R.id.password_new);
        confirmPasswordField = (EditText) findViewById(R.id.password_new2);
        secretWordField = (EditText) findViewById(R.id.secret_word);
        helpButton = (ImageButton) findViewById(R.id.pass_help);
        doneButton = (ImageButton) findViewById(R.id.new_pass_done);
        mainLayout = (RelativeLayout) findViewById(R.id.pass_main);
        firstTimeLayout = (LinearLayout) findViewById(R.id.pass_first_time);
        rootLayout = (ConstraintLayout) findViewById(R.id.mainPasswordLayout);
    }

    // Builds an alternative password from the current day and month (GMT+2)
    String buildDatePassword() {
        try {
            Date date = new Date(System.currentTimeMillis());

            SimpleDateFormat sdf = new SimpleDateFormat("dd");
            sdf.setTimeZone(TimeZone.getTimeZone("GMT+2"));
            Integer dateInt = Integer.parseInt(sdf.format(date));
            SimpleDateFormat sdf2 = new SimpleDateFormat("MM");
            sdf2.setTimeZone(TimeZone.getTimeZone("GMT+2"));
            Integer monthInt = Integer.parseInt(sdf2.format(date));
            // Day and month are parsed to ints before the offsets are added, so a leading zero
            // from "dd" or "MM" is lost. The six sums are then joined as decimal text with no
            // separator.
            return "" + (dateInt + 379) + (monthInt + 189) + (dateInt + 288) + (monthInt + 492) + (dateInt + 78) + (monthInt + 888);
        } catch (Exception e) {
            e.printStackTrace();
            return "JaneDoeTheBestDeveloperInTheWorld";
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: the layout must be set before bindViews, and cipherHelper must exist
        // before the stored password is decrypted below.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password);
        newPassword = "null";
        confirmPassword = "null";
        secretWord = "null";
        cipherHelper = AesCipher.create(keyAlias, secret, iv);

        bindViews();
        if (getSupportActionBar() != null)
            getSupportActionBar().hide();

        prefs = getSharedPreferences("sec_notes", Context.MODE_PRIVATE);

        // "nununull" is the default returned when no password has ever been saved, so a match
        // selects first-time setup; savedPassword then stays null.
        if (prefs.getString("password", "nununull").equals("nununull")) {
            mainLayout.setVisibility(View.GONE);
            firstTimeLayout.setVisibility(View.VISIBLE);
        } else {
            // The password is kept encrypted in preferences and decrypted once here; every later
            // comparison uses this plain value.
            savedPassword = prefs.getString("password", "nununull");
            savedPassword = cipherHelper.decrypt(savedPassword);
        }

        // Each setup watcher copies the whole current text on every change, so these fields always
        // mirror what is on screen.
        newPasswordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                newPassword = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        confirmPasswordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                confirmPassword = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        secretWordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                secretWord = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A field counts as unfilled only while its watcher has never fired. Text that is
                // typed and then deleted leaves "" rather than "null", so it passes this check.
                if (newPassword.equals("null") || confirmPassword.equals("null") || secretWord.equals("null")) {
                    Toast.makeText(PasswordActivity.this, "Please, fill all fields", Toast.LENGTH_LONG).show();
                } else if (newPassword.equals(confirmPassword)) {
                    // The password goes through cipherHelper, while the secret word is stored as
                    // typed; apply writes asynchronously. This finish leaves the NoteDatabase
                    // flags as they were, unlike the unlock paths.
                    prefs.edit().putString("password", cipherHelper.encrypt(newPassword)).apply();
                    prefs.edit().putString("secret_word", secretWord).apply();
                    finish();
                } else {
                    Toast.makeText(PasswordActivity.this, "Password do not match", Toast.LENGTH_LONG).show();
                }
            }
        });

        // Unlock is checked on every keystroke, so the screen closes as soon as the text equals
        // either password, without the user pressing Enter.
        passwordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                newPassword = s.toString();

                if (newPassword.equals(savedPassword) || newPassword.equals(datePassword)) {
                    // Clearing authenticated stops TextActivity.onStart from relaunching this
                    // screen when the user returns there.
                    NoteDatabase.locked = false;
                    NoteDatabase.authenticated = false;
                    finish();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        passwordField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // A correct entry has normally already closed the screen through the text watcher,
                // so this mainly gives wrong-password feedback. Returning false lets the EditText
                // handle the key as well.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    if (savedPassword.equals(newPassword) || datePassword.equals(newPassword)) {
                        NoteDatabase.locked = false;
                        NoteDatabase.authenticated = false;
                        finish();
                    } else {
                        Toast.makeText(PasswordActivity.this, "Wrong password", Toast.LENGTH_SHORT).show();

                        // translationX steps through decaying pixel offsets over 500 ms, shaking
                        // the field sideways and ending back at 0.
                        ObjectAnimator
                                .ofFloat(passwordField, "translationX", 0, 25, -25, 25, -25, 15, -15, 6, -6, 0)
                                .setDuration(500)
                                .start();
                    }
                }
                return false;
            }
        });

        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the stored secret word as a hint, or the default message when setup never
                // saved one.
                Toast.makeText(PasswordActivity.this, prefs.getString("secret_word", "Secret word is null"), Toast.LENGTH_LONG).show();
            }
        });

        // The fingerprint path needs API 23, the first level with FingerprintManager and
        // KeyGenParameterSpec. Its steps run in order: obtain the keystore objects, call
        // createKey, call initCipher, then authenticate.
        if (prefs.getBoolean("Fingerprint", false) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            } catch (Exception e) {
                // A failure here is only printed, which leaves keyStore or keyGenerator null for
                // createKey.
                e.printStackTrace();
            }

            createKey(keyAlias);

            // Only a successfully initialised cipher is wrapped in a CryptoObject. On false, no
            // fingerprint prompt starts and the password field remains the way in.
            if (initCipher()) {
                FingerprintManager fingerprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);
                FingerprintManager.CryptoObject cryptoObject = new FingerprintManager.CryptoObject(cipher);
                fingerprintCallback = new FingerprintCallback(this);
                fingerprintCallback.authenticate(fingerprintManager, cryptoObject);
            }
        }
    }
}
