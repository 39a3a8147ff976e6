/*
 * Shows, creates and edits one encrypted note. The "edit" intent extra chooses the mode. For an
 * existing note, onCreate loads it by "_id", decrypts its title into the action bar and its HTML
 * body into a read-only TextView, and the edit menu item later moves the body into the KnifeText
 * editor with an editable title. For a new note the editable title appears at once. Saving
 * encrypts title and body, updates or inserts through NoteDatabase and finishes with RESULT_OK.
 * onPause and onStop set NoteDatabase.authenticated, and onStart reads it to send the user through
 * PasswordActivity again.
 */
package com.renrerix.notespassowrd;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renrerix.notespassowrd.data.NoteDatabase;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import io.github.mthli.knife.KnifeText;

import lib.crypto.aes.AesCipher;

public class TextActivity extends AppCompatActivity {

    /**
     * True for an existing note. It is never cleared, so after menu_edit the save item still takes
     * the update branch.
     */
    boolean editMode = false;
    private KnifeText knifeText;
    private EditText titleEditText;
    private RelativeLayout editOnLayout;
    private RelativeLayout editOffLayout;
    private TextView noteTextView;
    NoteDatabase noteDatabase;
    String noteId;
    Note note;
    MenuItem saveItem, editItem, shareItem, colorItem;
    /**
     * List position from the launching intent, -1 when absent, returned unchanged as
     * "position_back" after an update.
     */
    int position;
    AesCipher cipherHelper;
    /**
     * Same alias, secret and iv values as in PasswordActivity, passed to AesCipher.create in
     * onCreate.
     */
    String keyAlias = "secure_notepad";
    String secret = "ENCRYPTION_SALT_PLACEHOLDER";
    byte[] iv = new byte[16];
    /**
     * The color saved with the note. "#ffffff" means no tint, and the action bar then falls back
     * to colorPrimary.
     */
    String rowColor = "#ffffff";

    // Format ids checked on the editor: 1 bold, 2 italic, 3 underline, 4 strikethrough, 5 bullet, 6 quote
    private void bindBoldButton() {
        ImageButton bold = (ImageButton) findViewById(R.id.bold);

        bold.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing the negation of contains makes the button a toggle: where the selection
                // already has format 1 the style is removed, and otherwise it is applied. The
                // other format buttons follow the same pattern with their own ids.
                knifeText.bold(!knifeText.contains(1));
            }
        });

        bold.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press only names the button. Returning true consumes the event, so the
                // click toggle does not also run.
                Toast.makeText(TextActivity.this, R.string.toast_bold, Toast.LENGTH_SHORT).show();
                return true;
            }
        });
    }

    private void bindItalicButton() {
        ImageButton italic = (ImageButton) findViewById(R.id.italic);

        italic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                knifeText.italic(!knifeText.contains(2));
            }
        });

        italic.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Toast.makeText(TextActivity.this, R.string.toast_italic, Toast.LENGTH_SHORT).show();
                return true;
            }
        });
    }

    private void bindUnderlineButton() {
        ImageButton underline = (ImageButton) findViewById(R.id.underline);

        underline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                knifeText.underline(!knifeText.contains(3));
            }
        });

        underline.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Toast.makeText(TextActivity.this, R.string.toast_underline, Toast.LENGTH_SHORT).show();
                return true;
            }
        });
    }

    private void bindStrikethroughButton() {
        ImageButton strikethrough = (ImageButton) findViewById(R.id.strikethrough);

        strikethrough.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                knifeText.strikethrough(!knifeText.contains(4));
            }
        });

        strikethrough.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Toast.makeText(TextActivity.this, R.string.toast_strikethrough, Toast.LENGTH_SHORT).show();
                return true;
            }
        });
    }

    private void bindBulletButton() {
        ImageButton bullet = (ImageButton) findViewById(R.id.bullet);

        bullet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                knifeText.bullet(!knifeText.contains(5));
            }
        });

        bullet.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Toast.makeText(TextActivity.this, R.string.toast_bullet, Toast.LENGTH_SHORT).show();
                return true;
            }
        });
    }

    private void bindQuoteButton() {
        ImageButton quote = (ImageButton) findViewById(R.id.quote);

        quote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                knifeText.quote(!knifeText.contains(6));
            }
        });

        quote.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Toast.makeText(TextActivity.this, R.string.toast_quote, Toast.LENGTH_SHORT).show();
                return true;
            }
        });
    }

    private void bindUndoButton() {
        ImageButton undo = (ImageButton) findViewById(R.id.undo);

        undo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Undo and redo step through KnifeText's own edit history; this activity keeps
                // none of its own.
                knifeText.undo();
            }
        });

        undo.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Toast.makeText(TextActivity.this, R.string.undo, Toast.LENGTH_SHORT).show();
                return true;
            }
        });
    }

    private void bindRedoButton() {
        ImageButton redo = (ImageButton) findViewById(R.id.redo);

        redo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                knifeText.redo();
            }
        });

        redo.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Toast.makeText(TextActivity.this, R.string.redo, Toast.LENGTH_SHORT).show();
                return true;
            }
        });
    }

    /**
     * Sets the result on the parent when this activity is embedded in one, and otherwise on
     * itself, then finishes. The caller's intent carries the extras.
     */
    void finishWithResult(int resultCode, Intent data) {
        Activity parent = getParent();
        if (parent == null)
            setResult(resultCode, data);
        else
            parent.setResult(resultCode, data);
        super.finish();
    }

    /**
     * Without a parent, the result is always RESULT_OK whatever resultCode is; the argument
     * reaches only a parent activity. The sole caller passes RESULT_OK, so both paths give the
     * same outcome.
     */
    void finishWithResultCode(int resultCode) {
        Activity parent = getParent();
        if (parent != null)
            parent.setResult(resultCode);
        else
            setResult(RESULT_OK);
        super.finish();
    }

    /**
     * Returns a fresh single-line title field on each call, with padding in pixels. menu_edit
     * builds a new one, which replaces the reference held in titleEditText.
     */
    EditText createTitleEditText() {
        EditText et = new EditText(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        et.setLayoutParams(params);
        et.setPadding(15, 10, 15, 10);
        et.setHint(R.string.title);
        et.setBackgroundResource(R.drawable.rounded_corners);
        et.setMaxLines(1);
        return et;
    }

    /**
     * One listener serves all six swatches. The switch maps the clicked id to a hex color, and an
     * unmatched id keeps the previous rowColor. Only rowColor is persisted later by menu_save; the
     * icon tint and action bar color set here are just a preview.
     */
    void showColorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.choose_row_color);
        View view = getLayoutInflater().inflate(R.layout.color_dialog, null, false);
        builder.setView(view);
        final AlertDialog dialog = builder.create();
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.view_color_blue:
                        rowColor = "#64B5F6";
                        break;
                    case R.id.view_color_green:
                        rowColor = "#81C784";
                        break;
                    case R.id.view_color_main:
                        rowColor = "#ffffff";
                        break;
                    case R.id.view_color_orange:
                        rowColor = "#FFB74D";
                        break;
                    case R.id.view_color_pink:
                        rowColor = "#F48FB1";
                        break;
                    case R.id.view_color_red:
                        rowColor = "#E57373";
                        break;
                }

                // colorItem is set in onCreateOptionsMenu, which has run by the time the color
                // menu item can open this dialog.
                colorItem.getIcon().setColorFilter(Color.parseColor(rowColor), PorterDuff.Mode.MULTIPLY);

                if (getSupportActionBar() != null) {
                    // White is treated as no color, so the bar returns to the theme's colorPrimary
                    // instead of turning white.
                    if (rowColor.equals("#ffffff")) {
                        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(TextActivity.this, R.color.colorPrimary)));
                    } else {
                        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(rowColor)));
                    }
                }
                dialog.dismiss();
            }
        };
        view.findViewById(R.id.view_color_main).setOnClickListener(listener);
        view.findViewById(R.id.view_color_blue).setOnClickListener(listener);
        view.findViewById(R.id.view_color_green).setOnClickListener(listener);
        view.findViewById(R.id.view_color_orange).setOnClickListener(listener);
        view.findViewById(R.id.view_color_pink).setOnClickListener(listener);
        view.findViewById(R.id.view_color_red).setOnClickListener(listener);
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text);
        // FLAG_SECURE blocks screenshots and blanks the window in the recent-apps view.
        getWindow().addFlags(LayoutParams.FLAG_SECURE);

        AdView adView = (AdView) findViewById(R.id.adView);
        SharedPreferences prefs = getSharedPreferences("sec_notes", Context.MODE_PRIVATE);
        if (prefs.getBoolean("remove_ads", false)) {
            // With ads removed, the view is kept but shrunk to 1 pixel high, and no ad request is
            // made.
            adView.getLayoutParams().height = 1;
        } else {
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }


        cipherHelper = AesCipher.create(keyAlias, secret, iv);
        noteDatabase = new NoteDatabase(this);
        // The stored size, 18 by default, is applied to both the viewer and the editor, so
        // switching modes keeps the same size.
        int textSize = prefs.getInt("text_size", 18);


        editOnLayout = (RelativeLayout) findViewById(R.id.edit_on);
        editOffLayout = (RelativeLayout) findViewById(R.id.edit_off);


        noteTextView = (TextView) findViewById(R.id.note_text);
        noteTextView.setTextSize(textSize);

        titleEditText = createTitleEditText();

        knifeText = (KnifeText) findViewById(R.id.knife);
        knifeText.setTextSize(textSize);
        knifeText.clearFocus();
        bindBoldButton();
        bindItalicButton();
        bindUnderlineButton();
        bindStrikethroughButton();
        bindBulletButton();
        bindQuoteButton();
        bindUndoButton();
        bindRedoButton();

        editMode = getIntent().getBooleanExtra("edit", false);
        if (editMode) {
            noteId = getIntent().getStringExtra("_id");
            note = noteDatabase.getNote(noteId);
            editOnLayout.setVisibility(View.INVISIBLE);
            editOffLayout.setVisibility(View.VISIBLE);
            position = getIntent().getIntExtra("position", -1);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(cipherHelper.decrypt(note.getTitle()));
                // Color can be null when the note was built with a null one, so it is checked
                // before parsing; white keeps the theme's bar.
                if (note.getColor() != null && !note.getColor().equals("#ffffff"))
                    getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(note.getColor())));
            }
            // Copying the stored color means that saving after an edit without picking a color
            // keeps the note's color, even a null one.
            rowColor = note.getColor();
            // The body is stored as encrypted HTML. Decrypting it and passing it through
            // Html.fromHtml renders the spans the editor produced.
            noteTextView.setText(Html.fromHtml(cipherHelper.decrypt(note.getText())));
        } else {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setCustomView(titleEditText);
                // 18 is ActionBar.DISPLAY_SHOW_CUSTOM (16) plus DISPLAY_SHOW_HOME (2), so the
                // plain title is hidden in favour of the custom title field.
                getSupportActionBar().setDisplayOptions(18);
                getSupportActionBar().setDisplayShowCustomEnabled(true);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.text_menu, menu);
        saveItem = menu.findItem(R.id.menu_save);
        editItem = menu.findItem(R.id.menu_edit);
        shareItem = menu.findItem(R.id.menu_share);
        colorItem = menu.findItem(R.id.menu_color);
        // The icon starts tinted white in both modes. menu_edit retints it with the note's color,
        // and the color dialog retints it with each pick.
        colorItem.getIcon().setColorFilter(Color.parseColor("#ffffff"), PorterDuff.Mode.MULTIPLY);
        // Viewing an existing note offers edit and share. A new note offers color and hides share,
        // and save keeps whatever visibility the menu resource gives it.
        if (editMode) {
            saveItem.setVisible(false);
            editItem.setVisible(true);
            shareItem.setVisible(true);
            colorItem.setVisible(false);
        } else {
            colorItem.setVisible(true);
            shareItem.setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_save:

                if (editMode) {
                    knifeText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                    knifeText.setSingleLine(false);
                    // Argument order is encrypted body, encrypted title, id, color. The title
                    // comes from the field that menu_edit filled with the decrypted title.
                    noteDatabase.updateNote(cipherHelper.encrypt(knifeText.toHtml()), cipherHelper.encrypt(titleEditText.getText().toString()), noteId, rowColor);
                    Intent i = new Intent();
                    // position_back tells the caller which row changed.
                    i.putExtra("position_back", position);
                    finishWithResult(RESULT_OK, i);
                } else {
                    knifeText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                    knifeText.setSingleLine(false);

                    String title, encryptedText;
                    String simpleText = knifeText.getText().toString();
                    // An empty body is stored as the editor's raw HTML without going through
                    // cipherHelper; any non-empty text is encrypted.
                    encryptedText = simpleText.isEmpty() ? knifeText.toHtml() : cipherHelper.encrypt(knifeText.toHtml());

                    if (titleEditText.getText().toString().equals("")) {
                        // With no title typed, one is derived from the plain text. Under 35 chars
                        // it takes the whole text, otherwise the first 30, then it cuts after the
                        // last space when there is more than one word. Example: "Buy milk and
                        // eggs" (17 chars) has four words and lastIndexOf(" ") is 12, so the title
                        // becomes "Buy milk and ". Empty text gives "", whose split has length 1,
                        // so nothing is cut.
                        title = simpleText.substring(0, simpleText.length() < 35 ? simpleText.length() : 30);
                        if (title.split(" ").length > 1)
                            title = title.substring(0, title.lastIndexOf(" ") + 1);
                    } else {
                        title = titleEditText.getText().toString();
                    }

                    // The creation time goes in as a millisecond string. The title is always
                    // encrypted here, even when the body was left empty.
                    noteDatabase.insertNote(
                            cipherHelper.encrypt(title),
                            encryptedText,
                            String.valueOf(System.currentTimeMillis()),
                            0,
                            rowColor);
                    finishWithResultCode(RESULT_OK);
                }
                return true;
            // Switches to editing in place: the editor gets the decrypted HTML body, and a new
            // title field holds the decrypted title. editMode stays true, so the next save updates
            // this note.
            case R.id.menu_edit:
                editOffLayout.setVisibility(View.GONE);
                editOnLayout.setVisibility(View.VISIBLE);
                editItem.setVisible(false);
                saveItem.setVisible(true);
                shareItem.setVisible(false);
                if (note.getColor() != null)
                    colorItem.getIcon().setColorFilter(Color.parseColor(note.getColor()), PorterDuff.Mode.MULTIPLY);
                colorItem.setVisible(true);
                knifeText.fromHtml(cipherHelper.decrypt(note.getText()));
                if (getSupportActionBar() != null) {
                    titleEditText = createTitleEditText();
                    getSupportActionBar().setCustomView(titleEditText);
                    getSupportActionBar().setDisplayOptions(18);
                    getSupportActionBar().setDisplayShowCustomEnabled(true);
                    titleEditText.setText(cipherHelper.decrypt(note.getTitle()));
                }
                return true;
            case R.id.menu_share:
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                // Shares plain text: the action bar title plus the TextView's rendered text, so
                // formatting spans are dropped.
                String shareText = (getSupportActionBar() != null ? getSupportActionBar().getTitle().toString() : "") +
                        "\n\n" + noteTextView.getText().toString();
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, getString(R.string.share_using)));
                return true;
            case R.id.menu_color:
                showColorDialog();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        // Any pause marks the session as needing the password. onStart then launches
        // PasswordActivity, whose unlock paths clear the flag before this activity starts again.
        NoteDatabase.authenticated = true;
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Opening the share chooser or leaving the app passes through onPause and onStop, so
        // returning here shows the password screen. Launching PasswordActivity itself pauses this
        // activity and sets the flag again until that screen clears it.
        if (NoteDatabase.authenticated) {
            Intent intent = new Intent(this, PasswordActivity.class);
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            startActivity(intent);
        }
    }

    @Override
    protected void onStop() {
        NoteDatabase.authenticated = true;
        super.onStop();
    }
}
