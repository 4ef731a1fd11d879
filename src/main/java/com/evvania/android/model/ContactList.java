/*
 * Holds only an id and a title, with no accessors.
 */
package com.evvania.android.model;

/**
 * A list the user has put the contact in.
 */
public class ContactList {

    private String id;
    private String title;
}
