/*
 * Holds one note's fields as plain strings. Id, title, date and color come in through the
 * four-argument constructor, and text is filled in afterwards with setText.
 */
package com.renrerix.notespassowrd;

public class Note {
    private String text, id, title,encryptedText, color="#ffffff", date;

    /**
     * This constructor overwrites the white default color even when color is null, which is why
     * TextActivity checks getColor for null before parsing it.
     */
    public Note(String id, String title, String date, String color) {
        this.date = date;
        this.title = title;
        this.id = id;
        this.color=color;
    }

    public Note() {

    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getDate() {
        return date;
    }

    public String getEncryptedText() {
        return encryptedText;
    }



    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setColor(String color){
        this.color=color;
    }

    public String getColor(){
        return this.color;
    }

}
