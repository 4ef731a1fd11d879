/*
 * Location entry whose address has a getter but no setter, so nothing here changes it after
 * creation.
 */
package com.evvania.android.model;

/**
 * A place on a contact (current city, hometown), given by its address.
 */
public class Location extends EidModel {

    private String address;

    public Location() { }

    public String getAddress() {
        return address;
    }

    /**
     * Counts as empty when address is null or empty.
     */
    @Override
    public boolean isEmpty() {
        return address == null || address.isEmpty();
    }
}
