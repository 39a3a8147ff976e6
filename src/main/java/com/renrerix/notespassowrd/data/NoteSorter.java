/*
 * Reorders a note list in place by title, date or color, then has the adapter refresh its search
 * source and redraw. It also stores the chosen menu id in the SHARED_SORT preferences so the same
 * order can be restored later. Titles are stored encrypted, so sorting by title decrypts them
 * during every comparison. ShowWarningTask checks on a background thread whether any notes exist.
 * If they do, it shows a one-button notice, and pressing OK stores a flag under the warning key in
 * the same preferences file.
 */
package com.renrerix.notespassowrd.data;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;

import com.renrerix.notespassowrd.Note;
import com.renrerix.notespassowrd.R;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import lib.crypto.aes.AesCipher;

public class NoteSorter {
    public static String sharedSortPrefs = "SHARED_SORT";
    public static String sortTypeKey = "SORT_TYPE";
    public static String warningMessageKey = "WARNING_MESSAGE";
    // Sorting notes by title
    public static void sortByTitle(final Context context, List<Note> notes, final NotesAdapter adapter){
        // Uses the same alias, secret and iv as NotesAdapter's cipher, so titles decrypt the same
        // way here as in the list.
        final AesCipher cipher = AesCipher.create("secure_notepad", "ENCRYPTION_SALT_PLACEHOLDER", new byte[16]);
        Collections.sort(notes, new Comparator<Note>() {
            @Override
            public int compare(Note o1, Note o2) {
                // Each comparison decrypts two titles, so sorting 100 notes takes roughly 660
                // comparisons and about 1,300 decryptions.
                return cipher.decrypt(o1.getTitle()).compareTo(cipher.decrypt(o2.getTitle()));
            }
        });
        // The ascending sort is reversed, so titles end up in descending order. Because
        // String.compareTo is case-sensitive, "A","B","a","b" becomes "b","a","B","A".
        Collections.reverse(notes);
        // The new order reaches the screen only when notes is the list the adapter shows.
        // resetNotes then copies that order into the list the search filter reads from.
        adapter.resetNotes();
        adapter.notifyDataSetChanged();
        SharedPreferences preferences = context.getSharedPreferences(sharedSortPrefs, Context.MODE_PRIVATE);
        // The stored value is the menu item's resource id, one of R.id.sort_title, sort_date or
        // sort_color.
        preferences.edit().putInt(sortTypeKey, R.id.sort_title).apply(); // Save the chosen sort type
    }

    // Sorting notes by when they are created
    public static void sortByDate(final Context context, List<Note> notes, NotesAdapter adapter){
        Collections.sort(notes, new Comparator<Note>() {
            @Override
            public int compare(Note note, Note note1) {
                // Oldest first with no reversal. Dates are compared as strings, so the order is
                // chronological only while all values have the same number of digits; for example,
                // "999" sorts after "1000".
                return note.getDate().compareTo(note1.getDate());
            }
        });
        adapter.resetNotes();
        adapter.notifyDataSetChanged();
        SharedPreferences preferences = context.getSharedPreferences(sharedSortPrefs, Context.MODE_PRIVATE);
        preferences.edit().putInt(sortTypeKey, R.id.sort_date).apply();
    }

    // Sorting notes by color they took
    public static void sortByColor(final Context context, List<Note> notes, NotesAdapter adapter){
        Collections.sort(notes, new Comparator<Note>() {
            @Override
            public int compare(Note note, Note note1) {
                // Hex strings compare as text, for example "#ff0000" before "#ffffff". The reverse
                // below then puts "#ffffff" first.
                return note.getColor().compareTo(note1.getColor());
            }
        });
        Collections.reverse(notes);
        adapter.resetNotes();
        adapter.notifyDataSetChanged();
        SharedPreferences preferences = context.getSharedPreferences(sharedSortPrefs, Context.MODE_PRIVATE);
        preferences.edit().putInt(sortTypeKey, R.id.sort_color).apply();
    }

    // Asynchronously check for notes and show a warning before update
    public static class ShowWarningTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * A weak reference keeps the task from holding a finished activity in memory, and
         * onPostExecute checks it for null.
         */
        WeakReference<Activity> activityRef;
        NoteDatabase database;

        public ShowWarningTask(Activity activity){
            database = new NoteDatabase(activity);
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Runs off the main thread, because hasNotes opens and queries the database.
            return database.hasNotes();
        }

        @Override
        protected void onPostExecute(Boolean hasNotes) {
            final Activity activity = activityRef.get();
            boolean hasActivity = activity != null;
            // The dialog appears only when at least one note exists and the activity is still
            // alive.
            if(hasNotes & hasActivity){
                AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                dialog.setTitle(R.string.message);
                dialog.setMessage(R.string.message_before_update);
                dialog.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Store that the warning was confirmed
                        SharedPreferences preferences = activity.getSharedPreferences(sharedSortPrefs, Context.MODE_PRIVATE);
                        preferences.edit().putBoolean(warningMessageKey, true).apply();
                    }
                });
                dialog.create().show();
            }
        }
    }
}
