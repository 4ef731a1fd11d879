/*
 * Models an instant-messaging login, a handle plus a service name, as a contact field. It maps the
 * service name to Android's Im protocol constants, a drawable and an index into
 * SOCIAL_LOGIN_TYPES. Equality and hashing use both login and type.
 */
package com.evvania.android.model;

import android.provider.ContactsContract.CommonDataKinds.Im;

import com.evvania.android.R;

import java.util.Locale;

public class SocialLogin extends EidModel {
    /**
     * getIntType returns positions in this array: "Skype" is 0, "AIM" is 1.
     */
    public static final String[] SOCIAL_LOGIN_TYPES = new String[] {
            "Skype", "AIM"
    };

    /**
     * Both fields default to empty strings; equals and hashCode call methods on them, so they need
     * non-null values.
     */
    private String type = "";
    private String login = "";

    public SocialLogin() { }

    public SocialLogin(String login, String type) {
        this.login = login;
        this.type = type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        SocialLogin that = (SocialLogin) o;

        return login.equals(that.login) && type.equals(that.type);
    }

    @Override
    public int hashCode() {
        int result = login.hashCode();
        result = 31 * result + type.hashCode();
        return result;
    }

    /**
     * Returns 0 for a null type and -1 for an unknown name. Names match case-insensitively;
     * Locale.ENGLISH stops locale rules such as Turkish dotless i from changing the lowercase form
     * of "ICQ".
     */
    public int getAndroidProtocol() {
        if (type == null)
            return 0;

        int code = -1;
        if (type.toLowerCase(Locale.ENGLISH).equals("aim")) {
            code = Im.PROTOCOL_AIM;
        } else if (type.toLowerCase(Locale.ENGLISH).equals("msn")) {
            code = Im.PROTOCOL_MSN;
        } else if (type.toLowerCase(Locale.ENGLISH).equals("yahoo")) {
            code = Im.PROTOCOL_YAHOO;
        } else if (type.toLowerCase(Locale.ENGLISH).equals("skype")) {
            code = Im.PROTOCOL_SKYPE;
        } else if (type.toLowerCase(Locale.ENGLISH).equals("qq")) {
            code = Im.PROTOCOL_QQ;
        } else if (type.toLowerCase(Locale.ENGLISH).equals("google_talk")) {
            code = Im.PROTOCOL_GOOGLE_TALK;
        } else if (type.toLowerCase(Locale.ENGLISH).equals("icq")) {
            code = Im.PROTOCOL_ICQ;
        } else if (type.toLowerCase(Locale.ENGLISH).equals("jabber")) {
            code = Im.PROTOCOL_JABBER;
        } else if (type.toLowerCase(Locale.ENGLISH).equals("netmeeting")) {
            code = Im.PROTOCOL_NETMEETING;
        }

        return code;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Matching is case-sensitive: "AIM" gives 1 but "aim" gives 0, and any unknown type also gives
     * 0, the same as "Skype".
     */
    public int getIntType() {
        int i = 0;
        for (; i < SOCIAL_LOGIN_TYPES.length; ++i) {
            if (this.type.equals(SOCIAL_LOGIN_TYPES[i]))
                return i;
        }
        return 0;
    }

    /**
     * Case-insensitive; returns 0 for types other than aim and skype.
     */
    public int getSocialLoginDrawable() {
        int ret = 0;
        if (type.toLowerCase(Locale.ENGLISH).equals("aim")) {
            ret = R.drawable.login_aim;
        } else if (type.toLowerCase(Locale.ENGLISH).equals("skype")) {
            ret = R.drawable.login_skype;
        }
        return ret;
    }

    /**
     * Only the login counts; a type alone still reads as empty.
     */
    @Override
    public boolean isEmpty() {
        return login == null || login.isEmpty();
    }
}
