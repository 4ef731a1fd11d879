/*
 * Each list starts empty, so the getters return a list the caller can read or add to without a
 * null check, as long as nothing replaces it.
 */
package com.evvania.android.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The parts of a contact's name: first, middle and last names, each possibly several.
 */
public class NameSplit {

    private List<String> first = new ArrayList<String>();
    private List<String> middle = new ArrayList<String>();
    private List<String> last = new ArrayList<String>();

    public List<String> getFirst() {
        return first;
    }

    public List<String> getMiddle() {
        return middle;
    }

    public List<String> getLast() {
        return last;
    }
}
