/*
 * Tests of PasswordActivity: storing the first password and secret word, the form's checks,
 * unlocking by password, by the day's alternative password or with the secret-word hint, resetting
 * from settings, and locking again when the list or editor leaves the screen. The static
 * NoteDatabase.locked flag is the state that the tests check after each unlock or refusal.
 * lockScreenOf follows the activity that a screen started and asserts that it is the lock screen.
 */
package com.renrerix.notespassowrd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.renrerix.notespassowrd.data.NoteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static ActivityController<? extends Activity> lockScreenOf(ActivityController<? extends Activity> list)
            throws ClassNotFoundException {
        ActivityController<? extends Activity> lock = Phone.follow(list);
        assertTrue(lock.get() instanceof PasswordActivity);
        return lock;
    }

    @Test
    public void firstTimeFormStoresTheEncryptedPasswordAndSecretWord() throws Exception {
        Activity lock = lockScreenOf(Phone.launch()).get();
        type(lock, R.id.password_new, "secret1");
        type(lock, R.id.password_new2, "secret1");
        type(lock, R.id.secret_word, "my cat");
        lock.findViewById(R.id.new_pass_done).performClick();

        // The stored password is not the plain text, but Phone.cipher decrypts it back. The secret
        // word is stored as typed.
        assertNotEquals("secret1", Phone.prefs().getString("password", null));
        assertEquals("secret1", Phone.cipher().decrypt(Phone.prefs().getString("password", null)));
        assertEquals("my cat", Phone.prefs().getString("secret_word", null));
        assertTrue(lock.isFinishing());
    }

    @Test
    public void firstTimeFormWantsAllFieldsAndMatchingPasswords() throws Exception {
        Activity lock = lockScreenOf(Phone.launch()).get();
        // With the secret word left empty, the fill-all-fields toast comes first. Only then is a
        // mismatch reported.
        type(lock, R.id.password_new, "secret1");
        type(lock, R.id.password_new2, "secret1");
        lock.findViewById(R.id.new_pass_done).performClick();
        assertEquals("Please, fill all fields", ShadowToast.getTextOfLatestToast());

        type(lock, R.id.secret_word, "my cat");
        type(lock, R.id.password_new2, "secret2");
        lock.findViewById(R.id.new_pass_done).performClick();
        assertEquals("Password do not match", ShadowToast.getTextOfLatestToast());
        assertFalse(lock.isFinishing());
        // A refused form stores no password.
        assertNull(Phone.prefs().getString("password", null));
    }

    @Test
    public void savedPasswordUnlocksToTheNotesList() throws Exception {
        Phone.storePassword();
        ActivityController<? extends Activity> list = Phone.launch();
        Activity lock = lockScreenOf(list).get();
        assertEquals(View.VISIBLE, lock.findViewById(R.id.pass_main).getVisibility());
        // Back on the lock screen does not finish it, so the notes stay out of reach.
        lock.onBackPressed();
        assertFalse(lock.isFinishing());

        // Typing the right password finishes the lock screen at once, with no Enter press.
        type(lock, R.id.password, Phone.PASSWORD);
        assertTrue(lock.isFinishing());
        assertFalse(NoteDatabase.locked);
        // Back on the list, no lock screen is started, and the notes are shown.
        Phone.back(list);
        assertNull(shadowOf(list.get()).getNextStartedActivity());
        assertTrue(list.get().findViewById(R.id.recycler_view).isShown());
    }

    @Test
    public void wrongPasswordOnEnterIsRefusedAndShakesTheField() throws Exception {
        Phone.storePassword();
        Activity lock = lockScreenOf(Phone.launch()).get();
        EditText field = lock.findViewById(R.id.password);
        // A wrong password typed this way does not finish the screen. Refusal with a toast comes
        // on Enter.
        field.setText("4321");
        // animation frames follow the looper's clock
        ShadowChoreographer.setPaused(true);
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
        // Five 20 ms frames run 100 ms of the shake, which moves the field sideways.
        for (int frame = 0; frame < 5; frame++) ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        assertTrue(field.getTranslationX() > 1f);
        assertFalse(lock.isFinishing());
        assertTrue(NoteDatabase.locked);
    }

    @Test
    public void helpButtonShowsTheSecretWord() throws Exception {
        Phone.storePassword();
        Phone.prefs().edit().putString("secret_word", "my cat").apply();
        Activity lock = lockScreenOf(Phone.launch()).get();
        lock.findViewById(R.id.pass_help).performClick();
        assertEquals("my cat", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theDaysAlternativePasswordUnlocks() throws Exception {
        Phone.storePassword();
        PasswordActivity lock = (PasswordActivity) lockScreenOf(Phone.launch()).get();
        // The activity builds the day's alternative password itself, so the test needs no
        // knowledge of its value.
        type(lock, R.id.password, lock.buildDatePassword());
        assertTrue(lock.isFinishing());
        assertFalse(NoteDatabase.locked);
    }

    @Test
    public void resetPasswordOpensTheFirstTimeForm() throws Exception {
        ActivityController<MainActivity> list = Phone.unlockedList();
        shadowOf(list.get()).clickMenuItem(R.id.menu_setting);
        Dialog settings = ShadowDialog.getLatestDialog();
        settings.findViewById(R.id.reset_password).performClick();

        // Reset stores exactly this string as the password. The list then starts the lock screen
        // in its first-time form.
        assertEquals("nununull", Phone.prefs().getString("password", null));
        Activity lock = lockScreenOf(list).get();
        assertEquals(View.VISIBLE, lock.findViewById(R.id.pass_first_time).getVisibility());
    }

    @Test
    public void leavingTheListOrAnOpenNoteLocksIt() throws Exception {
        ActivityController<MainActivity> list = Phone.unlockedList();
        // Pausing, stopping and coming back locks the list, so it starts the lock screen. The
        // editor behaves the same way.
        list.pause().stop();
        Phone.back(list);
        lockScreenOf(list);

        list = Phone.unlockedList();
        ActivityController<? extends Activity> editor = Phone.newEditor(list);
        editor.pause().stop();
        Phone.back(editor);
        lockScreenOf(editor);
    }

    @Test
    public void returningFromTheEditorWithAResultStaysUnlocked() throws Exception {
        ActivityController<MainActivity> list = Phone.unlockedList();
        ActivityController<? extends Activity> editor = Phone.newEditor(list);
        // Finishing the editor with a result delivers it to the list, which then stays unlocked
        // and starts nothing.
        editor.get().setResult(Activity.RESULT_CANCELED, new Intent());
        editor.get().finish();
        Phone.backWithResult(list, editor.get());
        assertNull(shadowOf(list.get()).getNextStartedActivity());
        assertFalse(NoteDatabase.locked);
    }
}
