/*
 * Tests of the note editor: the KnifeText format toolbar, undo and redo, the names shown on long
 * press, and whether formats survive saving, reopening and saving again. KnifeText.contains takes
 * formats numbered 1 to 6, and FORMAT_BUTTONS holds the button for format n at index n-1. Every
 * editor is opened through Phone.newEditor on a freshly unlocked list. The final test reads the
 * stored note back through NoteDatabase and decrypts it with Phone.cipher.
 */
package com.renrerix.notespassowrd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.QuoteSpan;
import android.text.style.StyleSpan;
import android.widget.TextView;

import com.renrerix.notespassowrd.data.NoteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import io.github.mthli.knife.KnifeText;

@RunWith(RobolectricTestRunner.class)
public class EditorTest {
    // the buttons in the order of their formats, 1 bold .. 6 quote
    private static final int[] FORMAT_BUTTONS = {R.id.bold, R.id.italic, R.id.underline, R.id.strikethrough, R.id.bullet, R.id.quote};

    /**
     * Each call builds a new unlocked list and opens a new editor over it.
     */
    private static Activity editor() throws Exception {
        return Phone.newEditor(Phone.unlockedList()).get();
    }

    @Test
    public void eachFormatButtonSetsItsFormatOnTheSelectionAndClearsItAgain() throws Exception {
        Activity editor = editor();
        KnifeText knife = editor.findViewById(R.id.knife);
        knife.setText("first line\nsecond line");
        // The selection covers "first", the first five characters. Each button toggles its format
        // there, so a second click must clear it before the next format is tried.
        knife.setSelection(0, 5);
        for (int format = 1; format <= 6; format++) {
            editor.findViewById(FORMAT_BUTTONS[format - 1]).performClick();
            assertTrue("format " + format, knife.contains(format));
            editor.findViewById(FORMAT_BUTTONS[format - 1]).performClick();
            assertFalse("format " + format, knife.contains(format));
        }
    }

    @Test
    public void longPressOnEachButtonNamesIt() throws Exception {
        Activity editor = editor();
        String[] names = {"Bold", "Italic", "Underline", "Strikethrough", "Bullet", "Quote", "Undo", "Redo"};
        for (int i = 0; i < names.length; i++) {
            // Index 0 to 5 maps to the format buttons, 6 to undo and 7 to redo. performLongClick
            // is true only when a listener handled it.
            assertTrue(editor.findViewById(i < 6 ? FORMAT_BUTTONS[i] : i == 6 ? R.id.undo : R.id.redo).performLongClick());
            assertEquals(names[i], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void undoAndRedoStepThroughTypingAndFormats() throws Exception {
        Activity editor = editor();
        KnifeText knife = editor.findViewById(R.id.knife);
        // Two appends and a bold make three undo steps. The first undo drops the bold and keeps
        // the text, the second removes " there", and the two redos bring back the text and then
        // the bold.
        knife.append("Hi");
        knife.append(" there");
        knife.setSelection(0, 2);
        editor.findViewById(R.id.bold).performClick();

        editor.findViewById(R.id.undo).performClick();
        assertEquals("Hi there", knife.getText().toString());
        assertEquals(0, knife.getText().getSpans(0, 8, StyleSpan.class).length);
        editor.findViewById(R.id.undo).performClick();
        assertEquals("Hi", knife.getText().toString());
        editor.findViewById(R.id.redo).performClick();
        editor.findViewById(R.id.redo).performClick();
        assertEquals("Hi there", knife.getText().toString());
        knife.setSelection(0, 2);
        assertTrue(knife.contains(1));
    }

    @Test
    public void formatsSurviveSaveReopenAndASecondSave() throws Exception {
        ActivityController<MainActivity> list = Phone.unlockedList();
        ActivityController<? extends Activity> editor = Phone.newEditor(list);
        KnifeText knife = editor.get().findViewById(R.id.knife);
        knife.setText("Hello world\nwise words");
        knife.setSelection(0, 5);
        editor.get().findViewById(R.id.bold).performClick();
        // "Hello world\n" is 12 characters long, so offset 14 falls in "wise", and quote applies
        // to the second line.
        knife.setSelection(14, 14);
        editor.get().findViewById(R.id.quote).performClick();
        Phone.save(list, editor);

        // Clicking the first row opens the viewer, whose text view shows the saved note as spans.
        Phone.rows(list.get()).get(0).performClick();
        ActivityController<? extends Activity> viewer = Phone.follow(list);
        Spanned shown = (Spanned) ((TextView) viewer.get().findViewById(R.id.note_text)).getText();
        StyleSpan[] bold = shown.getSpans(0, shown.length(), StyleSpan.class);
        assertEquals(Typeface.BOLD, bold[0].getStyle());
        assertEquals("Hello", shown.subSequence(shown.getSpanStart(bold[0]), shown.getSpanEnd(bold[0])).toString());
        assertEquals(1, shown.getSpans(0, shown.length(), QuoteSpan.class).length);

        // The edit menu turns the viewer into an editor in place, so the knife view is found on
        // the same activity.
        shadowOf(viewer.get()).clickMenuItem(R.id.menu_edit);
        knife = viewer.get().findViewById(R.id.knife);
        knife.setSelection(0, 5);
        assertTrue(knife.contains(1));
        knife.setSelection(14, 14);
        assertTrue(knife.contains(6));
        Phone.save(list, viewer);
        NoteDatabase notes = new NoteDatabase(RuntimeEnvironment.getApplication());
        // Notes are stored encrypted. Decrypting with Phone.cipher gives the saved HTML, which
        // must still hold the bold and blockquote tags after the second save.
        String html = Phone.cipher().decrypt(notes.getNote(notes.getAllNotes().get(0).getId()).getText());
        assertTrue(html, html.contains("<b>Hello</b>") && html.contains("<blockquote>"));
    }
}
