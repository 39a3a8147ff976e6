/*
 * Tests for the dialogs the app shows on its own at launch: the rating prompt, which counts
 * launches, and the warning to back up before an update. Every launch goes through Phone.launch
 * and runs the main looper; the newest dialog is then taken as that launch's dialog. The launch
 * count and the answers carry over between launches in the same test, so each expected count
 * depends on the launches that came before it.
 */
package com.renrerix.notespassowrd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.renrerix.notespassowrd.data.NoteDatabase;
import com.renrerix.notespassowrd.data.NoteSorter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class PromptsTest {
    private static final String RATE = "Do you like the app? Please rate it.";

    /**
     * The activity from the latest launch, used to read the intents it started.
     */
    private Activity launched;

    // The dialog that this launch of the app shows, or null
    private Dialog dialogAtLaunch() throws Exception {
        // Clears the previous dialog so that a launch showing none gives null.
        ShadowDialog.reset();
        launched = Phone.launch().get();
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    private void launchWithoutDialog(int times) throws Exception {
        for (int i = 0; i < times; i++) assertNull(dialogAtLaunch());
    }

    /**
     * This works only for dialogs built as android.app.AlertDialog; the update warning is a
     * support-library dialog and is clicked directly.
     */
    private static void answer(Dialog dialog, int which) {
        ((android.app.AlertDialog) dialog).getButton(which).performClick();
    }

    @Test
    public void rateDialogAsksFromTheSeventhLaunchAndLaterStartsTheCountAgain() throws Exception {
        // Launches one to six are quiet, and the seventh asks.
        launchWithoutDialog(6);
        Dialog rate = dialogAtLaunch();
        assertEquals(RATE, AdsTest.message(rate));
        // The neutral answer starts the count again, so the next prompt comes seven launches
        // later.
        answer(rate, DialogInterface.BUTTON_NEUTRAL);
        launchWithoutDialog(6);
        // The negative answer stops the prompts; seven more launches show nothing.
        answer(dialogAtLaunch(), DialogInterface.BUTTON_NEGATIVE);
        launchWithoutDialog(7);
    }

    @Test
    public void rateDialogsYesOpensTheStorePageAndStopsAsking() throws Exception {
        launchWithoutDialog(6);
        answer(dialogAtLaunch(), DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(launched).getNextStartedActivity();
        while (store.getComponent() != null) store = shadowOf(launched).getNextStartedActivity();
        assertEquals("market://details?id=com.renrerix.notespassowrd", store.getDataString());
        launchWithoutDialog(7);
    }

    @Test
    public void updateWarningShowsWithNotesUntilConfirmed() throws Exception {
        // AsyncTasks run at once on the calling thread, so the launch's check for notes finishes
        // before the dialog is read.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // With no notes stored, a launch shows no warning.
        launchWithoutDialog(1);
        new NoteDatabase(RuntimeEnvironment.getApplication()).insertNote(Phone.cipher().encrypt("Old note"), "", "1", 0, "#ffffff");
        Dialog warning = dialogAtLaunch();
        assertEquals("Make a backup of your notes before you update the app.", AdsTest.message(warning));
        ((android.support.v7.app.AlertDialog) warning).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Confirming stores the flag in the sort preferences, and later launches do not warn
        // again.
        assertTrue(launched.getSharedPreferences(NoteSorter.sharedSortPrefs, 0).getBoolean(NoteSorter.warningMessageKey, false));
        launchWithoutDialog(1);
    }
}
