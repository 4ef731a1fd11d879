/*
 * Lists each supported service with its display name and icon, and derives the lower-case name the
 * server uses from the constant's own name. It maps services to and from login request codes by
 * ordinal. Lookups scan values() in declaration order, so the name lookup and the request-code
 * mapping both depend on that order.
 */
package com.evvania.android.model;

import com.evvania.android.R;

import java.util.Locale;

/**
 * The services a contact or a login can come from. provider is the name the server uses for it;
 * the declaration order is the order services are listed in.
 */
public enum Provider {
    FACEBOOK("Facebook", R.drawable.ic_service_facebook),
    LINKEDIN("LinkedIn", R.drawable.ic_service_linkedin),
    TWITTER("Twitter", R.drawable.ic_service_twitter),
    GOOGLE("Google", R.drawable.ic_service_google),
    GOOGLEPLUS("Google+", R.drawable.ic_service_google_plus),
    GMAIL("Gmail", R.drawable.ic_service_gmail),
    GOOGLECARDDAV("Google Contacts", R.drawable.ic_service_google),
    YAHOO("Yahoo!", R.drawable.ic_service_yahoo),
    ICLOUD("iCloud", R.drawable.ic_service_iphone),
    IPHONE("iPhone", R.drawable.ic_service_iphone),
    ANDROID("Android", R.drawable.ic_service_android),
    FOURSQUARE("Foursquare", R.drawable.ic_service_foursquare),
    INSTAGRAM("Instagram", R.drawable.ic_service_instagram);

    /**
     * Request codes of the provider logins are RESULT_CODE_BASE plus the ordinal, so they stay
     * clear of the app's other request codes (1000 and up).
     */
    private static final int RESULT_CODE_BASE = 100;

    public final String provider;
    public final int imageRes;
    private final String readableName;

    Provider(String readableName, int imageRes) {
        this.provider = name().toLowerCase(Locale.ENGLISH);
        this.readableName = readableName;
        this.imageRes = imageRes;
    }

    public String getReadableName() {
        return readableName;
    }

    /**
     * Null for a null or unknown name.
     */
    public static Provider getProvider(String provider) {
        for (Provider p : values()) {
            // The stored name is the receiver of equals, so a null argument simply fails to match.
            if (p.provider.equals(provider))
                return p;
        }
        return null;
    }

    public static int getResultCode(Provider provider) {
        // GOOGLE has ordinal 3, so its code is 103; inserting or reordering constants shifts every
        // later code.
        return RESULT_CODE_BASE + provider.ordinal();
    }

    /**
     * Null when the code is no provider's, e.g. 33333 from the Google account picker.
     */
    public static Provider getProviderByResultCode(int resultCode) {
        int ordinal = resultCode - RESULT_CODE_BASE;
        // Codes below the base give a negative ordinal and large ones run past the array: 33333
        // gives 33233, far beyond the 13 constants, so both cases return null.
        if (ordinal < 0 || ordinal >= values().length)
            return null;
        return values()[ordinal];
    }
}
