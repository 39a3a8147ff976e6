package com.renrerix.notespassowrd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.renrerix.notespassowrd.data.NoteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotesTest {
    private static List<Note> stored() {
        return new NoteDatabase(RuntimeEnvironment.getApplication()).getAllNotes();
    }

    private static ActivityController<? extends Activity> open(ActivityController<MainActivity> list, int row)
            throws ClassNotFoundException {
        Phone.rows(list.get()).get(row).performClick();
        return Phone.follow(list);
    }

    @Test
    public void savedNoteIsStoredEncryptedAndListedWithItsTimeAndColour() throws Exception {
        ActivityController<MainActivity> list = Phone.unlockedList();
        Phone.newNote(list, "Shopping", "milk and bread");
        Phone.newNote(list, "", "call the bank about the card");

        List<Note> notes = stored();
        assertEquals(2, notes.size());
        assertNotEquals("Shopping", notes.get(0).getTitle());
        assertEquals("Shopping", Phone.cipher().decrypt(notes.get(0).getTitle()));
        assertEquals(Arrays.asList("Shopping", "call the bank about the "), Phone.titles(list.get()));
        View row = Phone.rows(list.get()).get(0);
        assertTrue(((TextView) row.findViewById(R.id.time_date)).getText().length() > 0);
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
        assertEquals(View.VISIBLE, note.findViewById(R.id.edit_off).getVisibility());

        shadowOf(note).clickMenuItem(R.id.menu_edit);
        EditText knife = note.findViewById(R.id.knife);
        assertEquals("milk and bread", knife.getText().toString());
        assertEquals("Shopping", Phone.titleField(note).getText().toString());
        knife.setText("milk, bread and eggs");
        Phone.titleField(note).setText("Groceries");
        Phone.save(list, viewer);

        assertEquals(Arrays.asList("Groceries"), Phone.titles(list.get()));
        note = (TextActivity) open(list, 0).get();
        assertEquals("milk, bread and eggs", ((TextView) note.findViewById(R.id.note_text)).getText().toString().trim());
    }
}
