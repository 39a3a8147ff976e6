/*
 * Test-side helpers that act as the device around the app: launch resolves the launcher activity,
 * follow moves to whatever the front activity started, and back or backWithResult return to the
 * one behind it. The helpers share the app's state through its "sec_notes" preferences, the
 * NoteDatabase static flags and the main looper, which they run before reading any views. The
 * password must be stored before launch, and each step must follow the start that it answers.
 * Higher helpers such as unlockedList, newNote, rows and titles are built from these steps.
 */
package com.renrerix.notespassowrd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.renrerix.notespassowrd.data.NoteDatabase;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import lib.crypto.aes.AesCipher;

// The host's part, as a phone's system does it: start the launcher activity, bring each activity that
// the one in front starts to the front (the one behind is paused and stopped), and take a screenshot.
final class Phone {
    /**
     * The unlock code that storePassword saves encrypted and that unlockedList types into the lock
     * screen.
     */
    static final String PASSWORD = "1234";

    private Phone() {
    }

    /**
     * Builds a new cipher on every call; tests use it to encrypt the stored password and to
     * decrypt the titles the app stored.
     */
    static AesCipher cipher() {
        return AesCipher.create("secure_notepad", "ENCRYPTION_SALT_PLACEHOLDER", new byte[16]);
    }

    /**
     * The app's preferences on the test application, which hold the password and the text_size
     * setting.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("sec_notes", Context.MODE_PRIVATE);
    }

    static void storePassword() {
        // apply updates the in-memory preferences at once, so the launch that follows already
        // finds the password.
        prefs().edit().putString("password", cipher().encrypt(PASSWORD)).apply();
    }

    // The notes list behind its lock screen, unlocked with the stored password
    @SuppressWarnings("unchecked")
    static ActivityController<MainActivity> unlockedList() throws ClassNotFoundException {
        // The password has to be in place before the launch, because the lock screen checks
        // against it.
        storePassword();
        ActivityController<MainActivity> list = (ActivityController<MainActivity>) launch();
        // The launcher activity starts the lock screen, and follow brings that lock screen
        // forward.
        ActivityController<? extends Activity> lock = follow(list);
        ((EditText) lock.get().findViewById(R.id.password)).setText(PASSWORD);
        // No button is pressed: the test sets only the password text and then goes back to the
        // list, so it relies on the lock screen acting on the text as it changes.
        back(list);
        return list;
    }

    static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        // a new process: the app's static state starts afresh
        NoteDatabase.locked = true;
        // The lock flags are reset so that every launch meets the lock screen again, even within
        // one test run in the same JVM.
        NoteDatabase.authenticated = false;
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Finds the activity declared in the manifest with MAIN and LAUNCHER for this package.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        return start(launcher.activityInfo.name, main);
    }

    // Brings the activity that `behind` started to the front; null when it started none
    static ActivityController<? extends Activity> follow(ActivityController<? extends Activity> behind)
            throws ClassNotFoundException {
        // Each call removes one intent from the shadow's queue; intents after the first app intent
        // stay queued for later calls.
        Intent next = shadowOf(behind.get()).getNextStartedActivity();
        // system screens (permissions, pickers, choosers) are not the app's
        while (next != null && next.getComponent() == null) next = shadowOf(behind.get()).getNextStartedActivity();
        if (next == null) return null;
        // A finishing activity is not paused or stopped here.
        if (!behind.get().isFinishing()) behind.pause().stop();
        // Starts a new instance and hands it the started intent, so its extras reach that
        // instance.
        return start(next.getComponent().getClassName(), next);
    }

    // Back to `back` once the activity in front of it finished
    static void back(ActivityController<? extends Activity> back) {
        // The lifecycle of a stopped activity that comes back to the front.
        back.restart().start().resume();
    }

    // The same, handing on the result of `front`, which `back` started for one
    static void backWithResult(ActivityController<? extends Activity> back, Activity front) {
        // front.getIntent() is the intent that follow passed on, which Robolectric matches to the
        // earlier request so the activity behind gets onActivityResult.
        shadowOf(back.get()).receiveResult(front.getIntent(), shadowOf(front).getResultCode(), shadowOf(front).getResultIntent());
        back(back);
    }

    @SuppressWarnings("unchecked")
    private static ActivityController<? extends Activity> start(String name, Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
        // setup runs create, start, post-create, resume and makes the window visible; an unknown
        // class name throws ClassNotFoundException.
        return Robolectric.buildActivity(type, intent).setup();
    }

    // The editor, opened from the list's FAB
    static ActivityController<? extends Activity> newEditor(ActivityController<MainActivity> list) throws ClassNotFoundException {
        list.get().findViewById(R.id.fab).performClick();
        // Gives null if the button started nothing.
        return follow(list);
    }

    // Saves what the editor holds and returns to the list with the editor's result
    static void save(ActivityController<MainActivity> list, ActivityController<? extends Activity> editor) {
        // The editor sets its result when it saves, so the result exists before backWithResult
        // reads it.
        shadowOf(editor.get()).clickMenuItem(R.id.menu_save);
        backWithResult(list, editor.get());
    }

    static void newNote(ActivityController<MainActivity> list, String title, String text) throws ClassNotFoundException {
        ActivityController<? extends Activity> editor = newEditor(list);
        titleField(editor.get()).setText(title);
        ((EditText) editor.get().findViewById(R.id.knife)).setText(text);
        save(list, editor);
    }

    static EditText titleField(Activity editor) {
        // In TextActivity the title field is the action bar's custom view; any other activity
        // fails this cast.
        return (EditText) ((TextActivity) editor).getSupportActionBar().getCustomView();
    }

    // The rows the list shows, in the adapter's order
    static List<View> rows(MainActivity list) {
        RecyclerView recycler = list.findViewById(R.id.recycler_view);
        // Runs posted work so the adapter's latest data is laid out; every row must be on screen,
        // since the lookup gives no holder for rows that are not laid out.
        ShadowLooper.idleMainLooper();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < recycler.getAdapter().getItemCount(); i++)
            rows.add(recycler.findViewHolderForAdapterPosition(i).itemView);
        return rows;
    }

    static List<String> titles(MainActivity list) {
        List<String> titles = new ArrayList<>();
        for (View row : rows(list)) titles.add(((TextView) row.findViewById(R.id.note_name)).getText().toString());
        return titles;
    }

    // Runs the main looper until `done` holds, for work handed back from other threads
    static void waitUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds, each followed by running the main looper.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        if (!done.getAsBoolean()) throw new AssertionError("timed out");
    }

    /**
     * Draws the laid-out decor view into a bitmap; a view with no width or height makes
     * createBitmap throw.
     */
    static File screenshot(Activity activity, String name) throws IOException {
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must exist before
        // the file can be opened.
        File file = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
