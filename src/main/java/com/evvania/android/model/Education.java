/*
 * Education entry whose year is kept as a nullable Integer but read and written as text through
 * getYearStr and setYear.
 */
package com.evvania.android.model;

/**
 * Education entry: a school and the year, which is null while unknown.
 */
public class Education extends EidModel {

    private String school;
    /**
     * Boxed so null can mean no year, while 0 stays an ordinary value.
     */
    private Integer year;

    public Education() { }

    public String getSchool() {
        return school;
    }

    public void setSchool(String school) {
        this.school = school;
    }

    /**
     * The year as text, "" while unknown.
     */
    public String getYearStr() {
        return year == null ? "" : year.toString();
    }

    /**
     * Empty text clears the year; text that is not a number leaves it as it was.
     */
    public void setYear(String year) {
        if (year == null || year.trim().isEmpty()) {
            this.year = null;
            return;
        }
        try {
            // Whitespace is trimmed first: " 2010 " stores 2010, while "20x0" throws and keeps the
            // previous year.
            this.year = Integer.valueOf(year.trim());
        } catch (NumberFormatException e) {
        }
    }

    /**
     * Counts as empty when school is null or empty, whatever its year.
     */
    @Override
    public boolean isEmpty() {
        return school == null || school.isEmpty();
    }
}
