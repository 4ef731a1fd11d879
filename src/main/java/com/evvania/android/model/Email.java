/*
 * Email entry that holds only an address string; ContactHelper picks from these and opens a mail
 * message.
 */
package com.evvania.android.model;

/**
 * Email address entry.
 */
public class Email extends EidModel {

    private String address;

    public Email() { }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * Counts as empty when address is null or empty.
     */
    @Override
    public boolean isEmpty() {
        return address == null || address.isEmpty();
    }
}
