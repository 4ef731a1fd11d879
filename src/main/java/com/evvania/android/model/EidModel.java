/*
 * Shared base for the entry types. Subclasses add their own fields and define isEmpty.
 */
package com.evvania.android.model;

/**
 * Base of the contact entries the user can see verified, edit and delete (emails, phone numbers,
 * websites, ...). verified comes from the server; editAdded is transient and marks an entry added
 * during the current edit, so the form can focus it.
 */
public abstract class EidModel {

    /**
     * False unless set from the server's data.
     */
    private boolean verified;

    /**
     * transient keeps it out of Java serialization and, under Gson's defaults, out of JSON.
     */
    private transient boolean editAdded;

    public EidModel() { }

    public boolean isVerified() {
        return verified;
    }

    public boolean isEditAdded() {
        return editAdded;
    }

    public void setEditAdded(boolean editAdded) {
        this.editAdded = editAdded;
    }

    /**
     * An empty entry is dropped from the contact when the form is saved.
     */
    public abstract boolean isEmpty();
}
