/*
 * Phone number entry that maps its free-text type to PHONE_TYPES positions for pickers, and starts
 * dial or message intents for its number. getIntType and isCustom share the rule that the last
 * position means custom, so a new type must go before "Custom".
 */
package com.evvania.android.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.evvania.android.helper.PhoneCallHelper;

/**
 * Phone number entry. type is one of PHONE_TYPES or, for the custom position, any text.
 */
public class PhoneNumber extends EidModel {
    /**
     * Each name's position is the value getIntType returns; position 0 is the default and the
     * last one is the custom type.
     */
    public static final String[] PHONE_TYPES = new String[] {
            "Mobile", "Home", "Work", "Other", "Custom"
    };

    private String number;
    private String type;

    public PhoneNumber() { }

    public PhoneNumber(String number, String type) {
        this.number = number;
        this.type = type;
    }

    /**
     * With five types, only 4 is custom.
     */
    public static boolean isCustom(int intType) {
        return intType == PHONE_TYPES.length - 1;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Case-insensitive match. No type gives 0, the default; a type that matches none is custom.
     */
    public int getIntType() {
        // E.g. null or "" gives 0 (Mobile), "work" gives 2, and "Pager" gives 4 (custom).
        if (type == null || type.isEmpty())
            return 0;
        for (int i = 0; i < PHONE_TYPES.length; ++i) {
            if (PHONE_TYPES[i].equalsIgnoreCase(type))
                return i;
        }
        return PHONE_TYPES.length - 1;
    }

    /**
     * Opens the dialer on this number. From an activity, the activity's intent is started again
     * once the call ends.
     */
    public void call(Context context) {
        if (context instanceof Activity) {
            // The listener is registered before the dialer starts, with the intent that opened
            // this activity.
            PhoneCallHelper.addPhoneListener(((Activity) context).getIntent(), context);
        }
        // ACTION_DIAL only fills in the dialer; the user places the call.
        context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null)));
    }

    /**
     * Opens the messaging app on this number.
     */
    public void text(Context context) {
        // smsto opens a new message addressed to this number.
        context.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", number, null)));
    }

    /**
     * Counts as empty when number is null or empty.
     */
    @Override
    public boolean isEmpty() {
        return number == null || number.isEmpty();
    }
}
