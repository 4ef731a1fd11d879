package com.evvania.android.helper;

public class PhotoHelper {

    /**
     * Example: a size of 200 appends "/resize_to_fill_center_on_faces/200x200" to `src`.
     */
    public static String getCenteredSquarePicture(final String src, int size) {
        return src + "/resize_to_fill_center_on_faces/" + size + "x" + size;
    }
}
