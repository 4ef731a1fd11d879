/*
 * Note entry whose text is its body. toString returns the body, so a Note used where text is
 * expected shows its body, and a null body gives null.
 */
package com.evvania.android.model;

/**
 * Free-text note (tag) on a contact. toString gives the body, which is how device contacts send
 * their notes.
 */
public class Note extends EidModel {

    private String body;

    public Note() { }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    @Override
    public String toString() {
        return body;
    }

    /**
     * Counts as empty when body is null or empty.
     */
    @Override
    public boolean isEmpty() {
        return body == null || body.isEmpty();
    }
}
