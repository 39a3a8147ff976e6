package com.renrerix.notespassowrd;

public class Note {
    private String text, id, title,encryptedText, color="#ffffff";

    public Note(String text, String title, String id, String color) {
        this.encryptedText = text;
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
