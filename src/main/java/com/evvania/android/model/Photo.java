/*
 * Holds a contact photo's id, url and primary flag, and builds the address of a resized copy by
 * adding a face-centred fill path, then the requested width and height, to the stored url.
 */
package com.evvania.android.model;

/**
 * A contact photo on the photo server. Resized versions are served under the photo's url.
 */
public class Photo {

    private String id;
    private String url;
    private boolean primary;

    public String getUrl() {
        return url;
    }

    public void setPrimary(boolean primary) {
        this.primary = primary;
    }

    /**
     * A width of 200 and height of 100 gives url + "/resize_to_fill_center_on_faces/200x100".
     */
    public String getResizeFillFacesUrl(int width, int height) {
        return url + "/resize_to_fill_center_on_faces/" + width + "x" + height;
    }
}
