/*
 * Shows notes in a RecyclerView, decrypting each title for display and search, and opens
 * TextActivity for editing when a row is tapped. It keeps two lists. visibleNotes is the caller's
 * own list, which the adapter displays and the filter overwrites. allNotes is a private copy that
 * the filter searches. updateNotes and resetNotes refresh that copy, and an empty search restores
 * every note from it.
 */
package com.renrerix.notespassowrd.data;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.renrerix.notespassowrd.Note;
import com.renrerix.notespassowrd.R;
import com.renrerix.notespassowrd.TextActivity;
import com.github.curioustechizen.ago.RelativeTimeTextView;

import java.util.ArrayList;
import java.util.List;

import lib.crypto.aes.AesCipher;

public class NotesAdapter extends RecyclerView.Adapter<NotesAdapter.NoteViewHolder> implements Filterable {
    private Context context;
    /**
     * This is the list passed to the constructor, not a copy, so each filter run also changes the
     * caller's list.
     */
    private List<Note> visibleNotes;
    /**
     * Source for searching; it keeps every note while visibleNotes is narrowed by a search.
     */
    private List<Note> allNotes = new ArrayList<>();
    String keyAlias = "secure_notepad";
    String secret = "ENCRYPTION_SALT_PLACEHOLDER";
    byte[] iv = new byte[16];
    AesCipher cipher;

    public NotesAdapter(Context context, List<Note> notes){
        this.visibleNotes = notes;
        this.context = context;
        allNotes.addAll(notes);
        // Uses the same alias, secret and iv as NoteSorter.sortByTitle, so both decrypt titles the
        // same way.
        this.cipher = AesCipher.create(keyAlias, secret, iv);
    }

    @Override
    public int getItemCount() {
        return visibleNotes.size();
    }

    // Creating the viewholder and notes
    @Override
    public NoteViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
        View view =
                LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.notes_row, parent, false);
        return new NotesAdapter.NoteViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final NoteViewHolder holder, int position) {
        // The decrypted title is parsed as HTML, so markup in a title is shown as formatting.
        holder.title.setText(Html.fromHtml(cipher.decrypt(visibleNotes.get(position).getTitle())));
        // The date must be a decimal string of epoch milliseconds; Long.parseLong throws on
        // anything else.
        holder.time.setReferenceTime(Long.parseLong(visibleNotes.get(position).getDate()));
        // When a note has no color, the row's background is left unchanged.
        if(visibleNotes.get(position).getColor() != null){
            holder.itemView.setBackgroundColor(Color.parseColor(visibleNotes.get(position).getColor()));
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, TextActivity.class);
                //Pass id of note when clicked
                intent.putExtra("edit", true);
                // getAdapterPosition is read at click time, not bind time, so the tapped row opens
                // the right note even if the list has changed since binding.
                intent.putExtra("_id", visibleNotes.get(holder.getAdapterPosition()).getId());
                intent.putExtra("position", holder.getAdapterPosition());
                NoteDatabase.authenticated = false;
                ((Activity)context).startActivityForResult(intent, 2);
                // Transition animation between activities
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ((Activity)context).overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
            }
        });
    }

    // Method to set list of Note
    public void updateNotes(List<Note> notes){
        // Only the search source is replaced. visibleNotes keeps its contents until the next
        // filter run publishes results, so this redraw shows the old list.
        allNotes.clear();
        allNotes.addAll(notes);
        notifyDataSetChanged();
    }

    // Method to reset the filter source to the currently shown notes
    public void resetNotes(){
        allNotes.clear();
        allNotes.addAll(visibleNotes);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            //Filtering method to search note in realtime
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                // Matching is a case-insensitive substring test on the decrypted title, so "sHop"
                // matches "Shopping list".
                String searchString = charSequence.toString();
                List<Note> filteredNotes = new ArrayList<>();
                // Check if user write something in search if yes, return if not show from default
                if(searchString.isEmpty()){
                    // Empty text copies back every note, undoing any earlier search.
                    filteredNotes.addAll(allNotes);
                } else{
                    // Decrypt the note title
                    for(Note note : allNotes){
                        String noteTitle = cipher.decrypt(note.getTitle());
                        if(noteTitle.toLowerCase().contains(searchString.toLowerCase())){
                            filteredNotes.add(note);
                        }
                    }
                }
                FilterResults filterResults = new FilterResults();
                // performFiltering runs on a worker thread and builds a new list, so visibleNotes
                // is changed only in publishResults on the UI thread.
                filterResults.values = filteredNotes;
                filterResults.count = filteredNotes.size();

                return filterResults;
            }

            // Show results on screen
            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // The list is refilled in place rather than replaced, so the caller's list
                // reference stays in step with the screen.
                visibleNotes.clear();
                visibleNotes.addAll((List<Note>)filterResults.values);
                NotesAdapter.this.notifyDataSetChanged();
            }
        };
    }

    /**
     * Holds a row's title and time views, looked up once when the row is inflated and reused on
     * every bind.
     */
    static class NoteViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        RelativeTimeTextView time;

        NoteViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.note_name);
            time = itemView.findViewById(R.id.time_date);
        }
    }
}
