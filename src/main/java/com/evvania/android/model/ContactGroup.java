package com.evvania.android.model;

import android.text.Html;
import android.text.Spanned;

import java.util.List;

public class ContactGroup {
    private String id;
    private String title;
    private int total;
    private List<Contact> contacts;
    private String subtitle;
    private String url;
    private String type;

    /**
     * Widens the id's string hash to long, so distinct ids can collide.
     */
    public long getLongId() {
        return id.hashCode();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Shows the title in bold followed by the total; e.g. title Friends with total 12 gives
     * <b>Friends</b> 12.
     */
    public Spanned getTitleAndCount() {
        return Html.fromHtml(String.format("<b>%s</b> %d", getTitle(), getTotal()));
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public List<Contact> getContacts() {
        return contacts;
    }

    public void setContacts(List<Contact> contacts) {
        this.contacts = contacts;
    }

    /**
     * A position at or past the end gives null rather than throwing; the position must not be
     * negative.
     */
    public Contact getContact(int position) {
        return position >= contacts.size() ? null : contacts.get(position);
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getNativeUrl() {
        if ("list".equals(type)) {
            return String.format("evvania://lists/%s", getId());
        }

        return url.startsWith("/v0/") ? url.replace("/v0/", "evvania://") : getUrl();
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
