package com.evvania.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    /**
     * Permission name is prefixed with the application id.
     */
    public static final class permission {
        /**
         * Allows an application to receive GCM messages.
         */
        public static final String C2D_MESSAGE = "com.evvania.android.permission.C2D_MESSAGE";
    }
}
