/*
 * Plain holder pairing an int resource id with a String code. They stay 0 and null until set, and
 * the setters do no checks.
 */
package com.prisavel.app.car.entity;

/**
 * An emoji of the chat face panel: its drawable id and the text code it stands for.
 */
public class ChatEmoji {

    private int id;

    private String character;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCharacter() {
        return character;
    }

    public void setCharacter(String character) {
        this.character = character;
    }
}
