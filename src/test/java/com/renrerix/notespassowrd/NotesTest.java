/*
 * Robolectric tests that drive the notes app the way a user would, from the unlocked list through
 * the editor and the viewer, with Phone playing the system's part. Each test starts at
 * Phone.unlockedList and adds notes through the editor and its save item. It then checks two
 * things: what the list rows show, and what NoteDatabase holds, where titles are stored encrypted
 * and are read back with Phone.cipher. Helpers here reach the views a finger would touch (rows,
 * the colour dialog, the swipe callback, the sort popup) and always run the main looper before
 * reading the screen.
 */
package com.renrerix.notespassowrd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.renrerix.notespassowrd.data.NoteDatabase;
import com.renrerix.notespassowrd.data.NoteSorter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NotesTest {
    /**
     * Reads the notes through a fresh NoteDatabase on the test application, so it sees what the
     * app wrote rather than what the list shows; titles come back as ciphertext.
     */
    private static List<Note> stored() {
        return new NoteDatabase(RuntimeEnvironment.getApplication()).getAllNotes();
    }

    /**
     * Taps the row at adapter position `row` and brings forward whatever activity that tap
     * started; follow gives null if the tap started none.
     */
    private static ActivityController<? extends Activity> open(ActivityController<MainActivity> list, int row)
            throws ClassNotFoundException {
        Phone.rows(list.get()).get(row).performClick();
        return Phone.follow(list);
    }

    @Test
    public void savedNoteIsStoredEncryptedAndListedWithItsTimeAndColour() throws Exception {
        ActivityController<MainActivity> list = Phone.unlockedList();
        Phone.newNote(list, "Shopping", "milk and bread");
        // An empty title is allowed; the list then labels the note from its text.
        Phone.newNote(list, "", "call the bank about the card");

        List<Note> notes = stored();
        assertEquals(2, notes.size());
        // The first stored note is the first one saved, and its title is ciphertext that the
        // test's cipher turns back into the plain title.
        assertEquals("Shopping", Phone.cipher().decrypt(notes.get(0).getTitle()));
        // The untitled note is listed under the first 24 characters of its text, trailing space
        // included: "call the bank about the card" becomes "call the bank about the ".
        assertEquals(Arrays.asList("Shopping", "call the bank about the "), Phone.titles(list.get()));
        View row = Phone.rows(list.get()).get(0);
        assertTrue(((TextView) row.findViewById(R.id.time_date)).getText().length() > 0);
        // A note saved without picking a colour gets a white row.
        assertEquals(Color.WHITE, ((ColorDrawable) row.getBackground()).getColor());
    }

    @Test
    public void tappedRowOpensTheNoteInViewModeAndEditSavesChanges() throws Exception {
        ActivityController<MainActivity> list = Phone.unlockedList();
        Phone.newNote(list, "Shopping", "milk and bread");
        ActivityController<? extends Activity> viewer = open(list, 0);
        TextActivity note = (TextActivity) viewer.get();
        assertEquals("Shopping", note.getSupportActionBar().getTitle().toString());
        assertEquals("milk and bread", ((TextView) note.findViewById(R.id.note_text)).getText().toString().trim());
        // The viewer opens in view mode, which shows the edit_off view.
        assertEquals(View.VISIBLE, note.findViewById(R.id.edit_off).getVisibility());

        // The edit item swaps to the editable field and fills it, and the title field, with the
        // saved values.
        shadowOf(note).clickMenuItem(R.id.menu_edit);
        EditText knife = note.findViewById(R.id.knife);
        assertEquals("milk and bread", knife.getText().toString());
        assertEquals("Shopping", Phone.titleField(note).getText().toString());
        knife.setText("milk, bread and eggs");
        Phone.titleField(note).setText("Groceries");
        // The saved title replaces the old one in the same row, so the list still has a single
        // entry.
        Phone.save(list, viewer);

        assertEquals(Arrays.asList("Groceries"), Phone.titles(list.get()));
        // Reopening from the list shows that the new text reached storage, not just the open
        // viewer.
        note = (TextActivity) open(list, 0).get();
        assertEquals("milk, bread and eggs", ((TextView) note.findViewById(R.id.note_text)).getText().toString().trim());
    }

    /**
     * Reads the action bar container's private mBackground through reflection and assumes it is a
     * plain ColorDrawable.
     */
    private static int barColour(Activity activity) {
        View bar = activity.findViewById(android.support.v7.appcompat.R.id.action_bar_container);
        return ((ColorDrawable) ReflectionHelpers.getField(bar, "mBackground")).getColor();
    }

    /**
     * Opens the colour menu and then clicks `id` in the newest dialog, so the menu item must be
     * the one that shows that dialog.
     */
    private static void pickColour(Activity editor, int id) {
        shadowOf(editor).clickMenuItem(R.id.menu_color);
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
    }

    @Test
    public void colourChoiceColoursTheBarAndTheNotesRow() throws Exception {
        ActivityController<MainActivity> list = Phone.unlockedList();
        ActivityController<? extends Activity> editor = Phone.newEditor(list);
        ((EditText) editor.get().findViewById(R.id.knife)).setText("red one");
        // Picking the main colour gives the bar colorPrimary; the later red pick is the one that
        // gets saved.
        pickColour(editor.get(), R.id.view_color_main);
        assertEquals(ContextCompat.getColor(editor.get(), R.color.colorPrimary), barColour(editor.get()));
        pickColour(editor.get(), R.id.view_color_red);
        Phone.save(list, editor);

        // The colour is stored as its hex string and drives the list row and the viewer's bar
        // alike.
        assertEquals("#E57373", stored().get(0).getColor());
        assertEquals(Color.parseColor("#E57373"), ((ColorDrawable) Phone.rows(list.get()).get(0).getBackground()).getColor());
        assertEquals(Color.parseColor("#E57373"), barColour(open(list, 0).get()));
    }

    @Test
    public void shareSendsTheTitleAndTheNotesText() throws Exception {
        ActivityController<MainActivity> list = Phone.unlockedList();
        Phone.newNote(list, "Shopping", "milk and bread");
        Activity viewer = open(list, 0).get();
        shadowOf(viewer).clickMenuItem(R.id.menu_share);

        // Sharing starts a chooser that wraps the real ACTION_SEND intent.
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        // The shared text is the title, a blank line and the note's text; trim drops any
        // surrounding whitespace.
        assertEquals("Shopping\n\nmilk and bread", send.getStringExtra(Intent.EXTRA_TEXT).trim());
    }

    /**
     * Calls onSwiped on the list's swipe callback directly instead of faking a touch gesture; the
     * ItemTouchHelper is found among the RecyclerView's item decorations, and nothing happens if
     * there is none.
     */
    private static void swipeLeft(MainActivity list, int row) {
        RecyclerView recycler = list.findViewById(R.id.recycler_view);
        // Lays out the rows first, so the view holder at `row` exists.
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < recycler.getItemDecorationCount(); i++) {
            if (recycler.getItemDecorationAt(i) instanceof ItemTouchHelper) {
                ItemTouchHelper.Callback swipe = ReflectionHelpers.getField(recycler.getItemDecorationAt(i), "mCallback");
                swipe.onSwiped(recycler.findViewHolderForAdapterPosition(row), ItemTouchHelper.LEFT);
            }
        }
        // Runs the work the swipe posted, such as the snackbar.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void swipedNoteCanBeUndoneAndOtherwiseLeavesTheDatabase() throws Exception {
        ActivityController<MainActivity> list = Phone.unlockedList();
        Phone.newNote(list, "One", "first");
        Phone.newNote(list, "Two", "second");

        swipeLeft(list.get(), 0);
        // The swiped row leaves the list at once, before the snackbar has gone.
        assertEquals(Arrays.asList("Two"), Phone.titles(list.get()));
        TextView message = list.get().findViewById(android.support.design.R.id.snackbar_text);
        assertEquals("Note deleted", message.getText().toString());
        list.get().findViewById(android.support.design.R.id.snackbar_action).performClick();
        // Five seconds of looper time lets the snackbar's timeout pass after the undo, and both
        // notes are still stored.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(Arrays.asList("One", "Two"), Phone.titles(list.get()));
        assertEquals(2, stored().size());

        swipeLeft(list.get(), 0);
        // Without an undo, the note is removed from the database only once the snackbar's time has
        // run out.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(Arrays.asList("Two"), Phone.titles(list.get()));
        assertEquals(1, stored().size());
        assertEquals("Two", Phone.cipher().decrypt(stored().get(0).getTitle()));
    }

    @Test
    public void searchFiltersByDecryptedTitleAsOneTypes() throws Exception {
        ActivityController<MainActivity> list = Phone.unlockedList();
        Phone.newNote(list, "Shopping", "milk");
        Phone.newNote(list, "Work plan", "meetings");
        Phone.newNote(list, "Workshop hours", "nine to five");

        list.get().searchView.setQuery("SHOP", false);
        // The filter matches any part of the decrypted title, ignoring case: "SHOP" keeps
        // "Shopping" and "Workshop hours" but drops "Work plan"; the result does not arrive in the
        // same looper pass, so the test polls.
        Phone.waitUntil(() -> Phone.titles(list.get()).size() == 2);
        assertEquals(Arrays.asList("Shopping", "Workshop hours"), Phone.titles(list.get()));
        list.get().searchView.setQuery("", false);
        // An empty query brings all three notes back.
        Phone.waitUntil(() -> Phone.titles(list.get()).size() == 3);
    }

    private static ListView sortPopup(MainActivity list) {
        shadowOf(list).clickMenuItem(R.id.menu_sort);
        ShadowLooper.idleMainLooper();
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The popup's content view is either the ListView itself or a wrapper whose first child is
        // that ListView.
        return popup instanceof ListView ? (ListView) popup : (ListView) ((ViewGroup) popup).getChildAt(0);
    }

    @Test
    public void sortPopupSortsTicksAndIsAppliedAtTheNextStart() throws Exception {
        ActivityController<MainActivity> list = Phone.unlockedList();
        Phone.newNote(list, "Banana", "b");
        Phone.newNote(list, "Apple", "a");
        Phone.newNote(list, "Cherry", "c");

        ListView popup = sortPopup(list.get());
        // Position 1 is the title sort, which orders Banana, Apple, Cherry as Cherry, Banana,
        // Apple.
        popup.performItemClick(null, 1, 1);
        assertEquals(Arrays.asList("Cherry", "Banana", "Apple"), Phone.titles(list.get()));
        // The choice is saved as the menu id R.id.sort_title under NoteSorter's key.
        assertEquals(R.id.sort_title, list.get().getSharedPreferences(NoteSorter.sharedSortPrefs, 0).getInt(NoteSorter.sortTypeKey, -1));
        // A fresh popup ticks the item that is now in use.
        assertTrue(((MenuItem) sortPopup(list.get()).getAdapter().getItem(1)).isChecked());

        // After the list is destroyed, a new launch and unlock still sorts by the saved choice.
        list.pause().stop().destroy();
        assertEquals(Arrays.asList("Cherry", "Banana", "Apple"), Phone.titles(Phone.unlockedList().get()));
    }

    @Test
    public void textSizeChosenInSettingsIsUsedByEditorAndViewer() throws Exception {
        ActivityController<MainActivity> list = Phone.unlockedList();
        Phone.newNote(list, "Shopping", "milk");
        shadowOf(list.get()).clickMenuItem(R.id.menu_setting);
        Spinner sizes = ShadowDialog.getLatestDialog().findViewById(R.id.spinner_text_size);
        // Runs the looper before and after setSelection so the spinner is ready and its selection
        // reaches the listener.
        ShadowLooper.idleMainLooper();
        sizes.setSelection(3);
        ShadowLooper.idleMainLooper();
        // Position 3 in the spinner stores 26 under text_size in the app's preferences.
        assertEquals(26, Phone.prefs().getInt("text_size", 0));

        Activity viewer = open(list, 0).get();
        assertEquals(26f, ((TextView) viewer.findViewById(R.id.note_text)).getTextSize(), 0.01f);
        // The viewer's text and its hidden edit field both take the stored size.
        assertEquals(26f, ((TextView) viewer.findViewById(R.id.knife)).getTextSize(), 0.01f);
    }
}
