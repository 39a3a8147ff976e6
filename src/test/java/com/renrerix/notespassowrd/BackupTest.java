/*
 * Tests of BackupActivity: reaching it from settings, backing up the notes database to external
 * storage or to a Drive folder, and restoring from a listed backup, a browsed file or a Drive
 * file. Each test builds the backup screen over an unlocked list, makes a backup or picks a file,
 * and deletes every note in between. listAfter then checks that going back leads to an unlocked
 * list showing the restored note. grantStorage answers the screen's storage request by granting
 * the permissions in the shadow app and replaying the callback. Choosers and Drive pickers are
 * answered through callOnActivityResult. The database file and the external NotesBackup folder are
 * state that the tests create, copy or remove.
 */
package com.renrerix.notespassowrd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.widget.ListView;

import com.google.android.gms.drive.DriveId;
import com.renrerix.notespassowrd.data.NoteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    /**
     * Both permissions, in the order the screen must request them, since assertArrayEquals
     * compares them element by element.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    // The backup screen, opened from the settings of a list that holds one note
    private static ActivityController<? extends Activity> backupScreen(boolean withNote) throws Exception {
        ActivityController<MainActivity> list = Phone.unlockedList();
        if (withNote) Phone.newNote(list, "Keep me", "safe");
        shadowOf(list.get()).clickMenuItem(R.id.menu_setting);
        ShadowDialog.getLatestDialog().findViewById(R.id.backup_restore).performClick();
        // The backup button finishes the list and starts the backup screen, which Phone.follow
        // returns as the activity the list started.
        assertTrue(list.get().isFinishing());
        ActivityController<? extends Activity> backup = Phone.follow(list);
        assertTrue(backup.get() instanceof BackupActivity);
        return backup;
    }

    // Back from the backup screen: the titles of the notes list it returns to, which must be unlocked
    private static List<String> listAfter(ActivityController<? extends Activity> backup) throws Exception {
        backup.get().onBackPressed();
        ActivityController<? extends Activity> list = Phone.follow(backup);
        // The list starts nothing further. In LockScreenTest a locked list starts the lock screen,
        // so null here means the list is unlocked.
        assertNull(Phone.follow(list));
        return Phone.titles((MainActivity) list.get());
    }

    private static void deleteAllNotes() {
        NoteDatabase notes = new NoteDatabase(RuntimeEnvironment.getApplication());
        // Removes every note through the app's database class, so that the backup is the only copy
        // of the note left.
        for (Note note : notes.getAllNotes()) notes.deleteNote(note.getId());
    }

    private static void grantStorage(Activity backup) {
        // First checks that both permissions were requested, then replays the result with request
        // code 5 and both granted. The screen carries on with the pending backup or restore from
        // there.
        assertArrayEquals(STORAGE, shadowOf(backup).getLastRequestedPermission().requestedPermissions);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        backup.onRequestPermissionsResult(5, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
    }

    private static File database() {
        return RuntimeEnvironment.getApplication().getDatabasePath(NoteDatabase.DATABASE_NAME);
    }

    @Test
    public void barsHomeReturnsToAnUnlockedList() throws Exception {
        ActivityController<? extends Activity> backup = backupScreen(false);
        ActionBar bar = ((BackupActivity) backup.get()).getSupportActionBar();
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        shadowOf(backup.get()).clickMenuItem(android.R.id.home);
        ActivityController<? extends Activity> list = Phone.follow(backup);
        assertTrue(list.get() instanceof MainActivity);
        assertNull(Phone.follow(list));
    }

    @Test
    public void sdCardBackupAfterThePermissionAndRestoreFromTheListBringBackDeletedNotes() throws Exception {
        ActivityController<? extends Activity> screen = backupScreen(true);
        Activity backup = screen.get();
        backup.findViewById(R.id.sd_backup).performClick();
        grantStorage(backup);
        // Backups land in NotesBackup at the root of external storage. The one file is named
        // notes-, then 8 digits, an underscore, 6 digits and .db.
        File[] backups = new File(Environment.getExternalStorageDirectory(), "NotesBackup").listFiles();
        assertEquals(1, backups.length);
        assertTrue(backups[0].getName().matches("notes-\\d{8}_\\d{6}\\.db"));
        assertEquals("Successful saved in " + backups[0].getParent(), ShadowToast.getTextOfLatestToast());

        deleteAllNotes();
        // The permissions are revoked so that the restore has to ask again. Picking the listed
        // file then waits for the second grant in grantStorage.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(STORAGE);
        backup.findViewById(R.id.sd_restore).performClick();
        // The restore dialog lists the files in NotesBackup by name, and clicking item 0 picks the
        // single backup.
        ListView choices = (ListView) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView();
        assertEquals(backups[0].getName(), choices.getAdapter().getItem(0));
        choices.performItemClick(null, 0, 0);
        grantStorage(backup);
        assertEquals("Done", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Keep me"), listAfter(screen));
    }

    @Test
    public void sdCardFolderThatCannotBeWrittenGivesTheErrorToast() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        // A plain file named NotesBackup takes the folder's path, so the backup there cannot be
        // written and the general error toast appears.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "NotesBackup").createNewFile());
        Activity backup = backupScreen(true).get();
        backup.findViewById(R.id.sd_backup).performClick();
        assertEquals("Something went wrong", ShadowToast.getTextOfLatestToast());
    }

    // Answers the file chooser that the backup screen opened with the given file
    private static void choose(Activity backup, File file) {
        Intent chooser = shadowOf(backup).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Replays the chooser's answer under request code 6, with the file given as a file URI.
        shadowOf(backup).callOnActivityResult(6, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    @Test
    public void browsedFileIsRestoredOnlyWhenItIsANotesDatabase() throws Exception {
        ActivityController<? extends Activity> screen = backupScreen(true);
        Activity backup = screen.get();
        // The live database is copied to the cache before the notes are deleted. This gives a
        // valid notes database outside the backup folder.
        File copy = new File(RuntimeEnvironment.getApplication().getCacheDir(), "my copy.db");
        Files.copy(database().toPath(), copy.toPath());
        deleteAllNotes();

        // With the folder present, restore first shows its list dialog. The neutral button there
        // leads to browsing, which asks for storage permission before opening the chooser.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "NotesBackup").mkdirs());
        backup.findViewById(R.id.sd_restore).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        grantStorage(backup);
        File text = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.txt");
        // A text file is refused with its own toast, and nothing is restored.
        Files.write(text.toPath(), "not a database".getBytes());
        choose(backup, text);
        assertEquals("This file is not a notes database", ShadowToast.getTextOfLatestToast());

        // Once the folder is gone, restore opens the chooser directly with no list dialog, and the
        // permission is already held.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "NotesBackup").delete());
        backup.findViewById(R.id.sd_restore).performClick();
        choose(backup, copy);
        assertEquals("Done", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Keep me"), listAfter(screen));
    }

    // Answers Drive's picker, which the backup screen opened for `requestCode`, with the picked file or folder
    private static void pick(Activity backup, int requestCode, File picked) {
        // Idling lets the screen's Drive calls run up to launching the picker through an intent
        // sender.
        ShadowLooper.idleMainLooper();
        assertEquals(requestCode, shadowOf(backup).getLastIntentSenderRequest().requestCode);
        // A null file stands for backing out of the picker: no intent and RESULT_CANCELED.
        // Otherwise the Drive id is built straight from the file.
        Intent answer = picked == null ? null : new Intent().putExtra("response_drive_id", new DriveId(picked));
        shadowOf(backup).callOnActivityResult(requestCode, picked == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, answer);
    }

    @Test
    public void driveBackupGoesToThePickedFolderAndRestoreBringsBackDeletedNotes() throws Exception {
        ActivityController<? extends Activity> screen = backupScreen(true);
        Activity backup = screen.get();
        File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "drive");
        assertTrue(folder.mkdirs());
        backup.findViewById(R.id.gd_backup).performClick();
        pick(backup, 2, folder);
        // The Drive upload finishes asynchronously, so the test polls until the Done toast
        // appears.
        Phone.waitUntil(() -> "Done".equals(ShadowToast.getTextOfLatestToast()));
        File[] backups = folder.listFiles();
        assertEquals(1, backups.length);
        assertTrue(backups[0].getName().matches("notes-\\d{8}_\\d{6}\\.db"));

        deleteAllNotes();
        // Clearing the toasts keeps the first Done from satisfying the second wait.
        ShadowToast.reset();
        backup.findViewById(R.id.gd_restore).performClick();
        pick(backup, 3, backups[0]);
        Phone.waitUntil(() -> "Done".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Arrays.asList("Keep me"), listAfter(screen));
    }

    @Test
    public void cancelledDrivePickerGivesTheErrorToast() throws Exception {
        Activity backup = backupScreen(false).get();
        backup.findViewById(R.id.gd_restore).performClick();
        pick(backup, 3, null);
        assertEquals("Something went wrong", ShadowToast.getTextOfLatestToast());
    }
}
