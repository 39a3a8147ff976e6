/*
 * Owns the SQLite "notes" table: it creates the table, upgrades it, and provides the insert,
 * query, update and delete calls the screens use. Each method opens its own connection through
 * getReadableDatabase or getWritableDatabase, and most close it before returning, so callers never
 * keep a connection between calls. getAllNotes returns light notes for listing (id, title, date
 * and color), while getNote loads the text, title and color of a single row for editing. Ids
 * travel as strings between these methods. The class also holds two static flags that
 * FingerprintCallback and NotesAdapter use as shared lock state.
 */
package com.renrerix.notespassowrd.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.renrerix.notespassowrd.Note;

import java.util.ArrayList;
import java.util.List;

public class NoteDatabase extends SQLiteOpenHelper {
    // Database info
    public static final String DATABASE_NAME = "SecuredNotes.db";
    /**
     * Raising this to 2 sends existing version 1 databases through onUpgrade, which adds the color
     * column.
     */
    public static final int DATABASE_VERSION = 2;

    //Table Columns names
    public static final String NOTE_ID = "_id";
    public static final String NOTE_TITLE = "title";
    public static final String NOTE_TEXT = "text";
    public static final String NOTE_DATE = "date";
    public static final String NOTE_CATEGORY = "category";
    public static final String NOTE_COLOR = "color";

    /**
     * Static, so the flag lasts for the life of the process and starts again as true when the
     * process restarts.
     */
    public static boolean locked = true;
    public static boolean authenticated = false;

    public NoteDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    // Create notes table
    @Override
    public void onCreate(SQLiteDatabase db) {
     // Text defaults to a single space instead of null, and new rows get category 0 and color
     // '#ffffff' unless insertNote supplies values. AUTOINCREMENT keeps SQLite from reusing the id
     // of a deleted row.
     db.execSQL("create table " + "notes" + "( "
             + NoteDatabase.NOTE_ID
             + " integer primary key autoincrement, "
             + NoteDatabase.NOTE_TITLE
             + " text not null, "
             + NoteDatabase.NOTE_TEXT
             + " text not null DEFAULT ' ', "
             + NoteDatabase.NOTE_DATE
             + " text, "
             + NoteDatabase.NOTE_CATEGORY
             + " INTEGER DEFAULT 0, "
             + NoteDatabase.NOTE_COLOR
             + " TEXT DEFAULT '#ffffff' )");
    }

    // Add color column when upgrading from version 1 to 2
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Only the step from 1 to 2 changes the schema. ADD COLUMN with a default gives every
        // existing row '#ffffff'.
        if(oldVersion == 1 & newVersion == 2) {
            String table = "notes";
            sqLiteDatabase.execSQL("ALTER TABLE " + table + " ADD COLUMN " + NOTE_COLOR + " text DEFAULT '#ffffff'");
        }
    }

    // Method to return all notes list
    public List<Note> getAllNotes(){
        List<Note> notes = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        // The text column is left out, so notes in this list have no body; getNote supplies it.
        String selectQuery = "select " +
                NoteDatabase.NOTE_ID
                + ", "
                + NoteDatabase.NOTE_TITLE
                + ", "
                + NoteDatabase.NOTE_DATE
                + ", "
                + NoteDatabase.NOTE_COLOR
                + " from " + "notes";

        Cursor cursor = db.rawQuery(selectQuery, null);
        // On an empty table isAfterLast is already true after moveToFirst, so the loop never runs
        // and an empty list is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()){
            Note newNote = new Note(
                    cursor.getString(cursor.getColumnIndex(NoteDatabase.NOTE_ID)),
                    cursor.getString(cursor.getColumnIndex(NoteDatabase.NOTE_TITLE)),
                    cursor.getString(cursor.getColumnIndex(NoteDatabase.NOTE_DATE)),
                    cursor.getString(cursor.getColumnIndex(NoteDatabase.NOTE_COLOR))
            );
            notes.add(newNote);
            cursor.moveToNext();
        }

        cursor.close();
        db.close();
        return notes;
    }

    // Method to delete the note
    public void deleteNote(String id){
        SQLiteDatabase db = this.getWritableDatabase();
        // The id is bound as a "?" argument. The logged count is 0 when no row has that id.
        int deleted = db.delete("notes", NoteDatabase.NOTE_ID + "=?",
                new String[]{id});
        Log.d("IS DELETED ", deleted + "");
    }

    // Save new note
    public void insertNote(String title, String text, String date, Integer category, String color){
        ContentValues values = new ContentValues();
        values.put(NoteDatabase.NOTE_TITLE, title);
        values.put(NoteDatabase.NOTE_TEXT, text);
        values.put(NoteDatabase.NOTE_DATE, date);
        // Category is stored as its decimal string, for example 3 becomes "3". The column's
        // INTEGER affinity stores it as a number again.
        values.put(NoteDatabase.NOTE_CATEGORY, category + "");
        values.put(NoteDatabase.NOTE_COLOR, color);
        SQLiteDatabase db = this.getWritableDatabase();
        db.insert("notes", null, values);
        db.close();
    }

    // Method to edit already exist note
    public void updateNote(String text, String title, String id, String color){
        SQLiteDatabase db = this.getWritableDatabase();
        // Date and category are left unchanged. String.valueOf turns a null argument into the text
        // "null", not SQL NULL.
        db.execSQL("UPDATE " + "notes" + " SET " + NoteDatabase.NOTE_TEXT + " = ?, "
                + NoteDatabase.NOTE_TITLE + " = ?, "
                + NoteDatabase.NOTE_COLOR + " = ?"
                + " WHERE " + NoteDatabase.NOTE_ID + " = ?",
                new Object[]{String.valueOf(text), String.valueOf(title), String.valueOf(color), String.valueOf(id)});
        db.close();
    }

    // Method to return only one note
    public Note getNote(String id){
        SQLiteDatabase db = this.getReadableDatabase();
        // select * is used so the text column, absent from getAllNotes, can be read.
        Cursor cursor = db.rawQuery("select * from " + "notes" + " where " + NOTE_ID + "=?", new String[]{id});
        // The first row is read without checking the result of moveToFirst, so callers must pass
        // an id that exists.
        cursor.moveToFirst();
        // Only text, title and color are filled in; id and date stay unset on the returned note.
        Note note = new Note();
        note.setText(cursor.getString(cursor.getColumnIndex(NoteDatabase.NOTE_TEXT)));
        note.setTitle(cursor.getString(cursor.getColumnIndex(NoteDatabase.NOTE_TITLE)));
        note.setColor(cursor.getString(cursor.getColumnIndex(NoteDatabase.NOTE_COLOR)));
        cursor.close();
        db.close();
        return note;
    }

    //Method to check if a notes exist
    public boolean hasNotes(){
        SQLiteDatabase db = this.getReadableDatabase();
        // Only the title column is fetched, because only the row count is needed.
        Cursor cursor = db.query("notes",
                new String[] {NOTE_TITLE},
                null,
                null,
                null,
                null,
                null);
        boolean hasNotes =  cursor.getCount() > 0;
        cursor.close();
        db.close();
        return  hasNotes;
    }
}
