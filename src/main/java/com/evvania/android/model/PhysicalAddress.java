/*
 * Holds the parts of a postal address and its type, and maps the type name to an index into
 * ADDRESS_TYPES. The non-empty parts are joined into one display line. That same line is the
 * search text handed to a maps app and also decides emptiness, so changing the joining rule
 * changes both.
 */
package com.evvania.android.model;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Postal address entry.
 */
public class PhysicalAddress extends EidModel {
    /**
     * Each name's position is the value getIntType returns.
     */
    public static final String[] ADDRESS_TYPES = new String[] {
            "Home", "Work", "Other"
    };

    private String street;
    private String city;
    private String state;
    private String postalCode;
    private String country;
    private String type;

    public PhysicalAddress() { }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Case-insensitive match. No type or an unknown one gives 0, the same as "Home".
     */
    public int getIntType() {
        for (int i = 0; i < ADDRESS_TYPES.length; ++i) {
            // equalsIgnoreCase is false for a null argument, so a null type never matches and
            // falls through to the 0 below.
            if (ADDRESS_TYPES[i].equalsIgnoreCase(type))
                return i;
        }
        return 0;
    }

    /**
     * The parts that are set, in postal order, e.g. "1 Main St, San Francisco, CA 94105, USA".
     */
    @Override
    public String toString() {
        StringBuilder ret = new StringBuilder();
        append(ret, ", ", street);
        append(ret, ", ", city);
        append(ret, ", ", state);
        // With a state, the postal code follows it after a space ("CA 94105"); with no state it
        // takes a comma like the other parts, so city "Paris" and code "75001" give "Paris,
        // 75001".
        append(ret, state == null || state.isEmpty() ? ", " : " ", postalCode);
        append(ret, ", ", country);
        return ret.toString();
    }

    private static void append(StringBuilder sb, String separator, String part) {
        if (part == null || part.isEmpty())
            return;
        // The separator goes only between parts, so a missing leading part leaves no stray comma:
        // a city alone gives "San Francisco", not ", San Francisco".
        if (sb.length() > 0)
            sb.append(separator);
        sb.append(part);
    }

    /**
     * Shows the address in a maps app.
     */
    public void goToMapAddress(Context context) {
        // Coordinates 0,0 with a q parameter ask the map app to search for the text rather than
        // show a point, and Uri.encode keeps the commas and spaces of the address from breaking
        // the URI. startActivity throws ActivityNotFoundException when no app handles geo URIs.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(toString()))));
    }

    /**
     * Counts as empty when no part of the address is set.
     */
    @Override
    public boolean isEmpty() {
        // append drops null and empty parts, so the line is empty exactly when street, city,
        // state, postal code and country are all null or empty; type plays no part.
        return toString().isEmpty();
    }
}
