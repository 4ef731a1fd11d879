/*
 * Wraps a website address as a contact field; equality and hashing use the exact URL string.
 */
package com.evvania.android.model;

public class Website extends EidModel {

    private String url = "";

    public Website() { }

    /**
     * A null argument keeps the empty-string default. A null from setUrl is handled by isEmpty but
     * makes equals and hashCode throw.
     */
    public Website(String url) {
        if (url != null) {
            this.url = url;
        }
    }

    @Override
    public String toString() {
        return this.url;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        Website website = (Website) o;

        // Comparison is exact and case-sensitive, so addresses differing only in letter case are
        // unequal.
        return url.equals(website.url);
    }

    @Override
    public int hashCode() {
        return url.hashCode();
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public boolean isEmpty() {
        return url == null || url.isEmpty();
    }
}
