/*
 * Employment entry with two free-text fields, where only company decides whether it is empty, so a
 * position without a company is treated as empty.
 */
package com.evvania.android.model;

/**
 * Employment entry: a company and the position held there.
 */
public class Employment extends EidModel {

    private String company;
    private String position;

    public Employment() { }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    /**
     * Counts as empty when company is null or empty, whatever its position.
     */
    @Override
    public boolean isEmpty() {
        // E.g. company "" with position "Engineer" gives true.
        return company == null || company.isEmpty();
    }
}
