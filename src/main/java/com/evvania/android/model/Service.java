/*
 * Holds one of the user's accounts with a provider and its connection flags. It derives display
 * data from the Provider enum and from the service types cached in the preferences helper. Factory
 * methods build placeholder entries from a ServiceType, for a pending API connection or for a
 * not-connected offer. getOrder turns provider and state into a sort key. For the ANDROID
 * provider, getDroidAbId and getPublicUriDeviceReady turn the public URL into a contacts URI.
 * Lookups read the preferences helper at call time, so they see whatever lists were stored last.
 */
package com.evvania.android.model;

import android.net.Uri;
import android.provider.ContactsContract;

import com.evvania.android.EvvaniaApplication;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Service implements Serializable {

    private String id;
    private String publicUrl;
    private String displayName;
    private String provider;
    /**
     * Boxed, so it can be null as well as true or false.
     */
    private Boolean following;
    private boolean connected;
    /**
     * Kept apart from connected, so both flags can be false at once; canConnect and getOrder read
     * only this one.
     */
    private boolean notConnected;
    private boolean reauthNeeded;
    private boolean canDeauth;
    private Boolean pendingAPIConnection;
    private String humanName;
    private String type;

    public boolean canConnect() {
        return notConnected;
    }

    public Provider getProviderObj() {
        return Provider.getProvider(getProvider());
    }

    public int getProviderImageRes() {
        int ret = 0;
        Provider p = getProviderObj();
        if (p != null) {
            ret = p.imageRes;
        }
        return ret;
    }

    /**
     * Sort key: the provider's ordinal (100 for an unknown provider), plus 1000 when notConnected
     * is false, or plus 500 for a not-connected type that is authable and not an identity service.
     * Example: ordinal 3 and connected gives 1003; ordinal 3, not connected, authable,
     * non-identity gives 503; the same but an identity service gives 3.
     */
    public int getOrder() {
        int ret = 100;
        Provider p = Provider.getProvider(getProvider());
        ServiceType serviceType = ServiceType.withProvider(getProvider());
        if (p != null)
            ret = p.ordinal();

        if (!isNotConnected()) {
            ret += 1000;
        } else if (serviceType != null && serviceType.isAuthable() && serviceType.allowMultiple()) {
            ret += 500;
        }

        return ret;
    }

    public String getId() {
        return id;
    }

    public void setId(String value) {
        this.id = value;
    }

    /**
     * Other providers parse publicUrl as is. ANDROID appends the raw-contact id from
     * getDroidAbId(null) to RawContacts.CONTENT_URI, so the device id in the URL is not checked.
     */
    public Uri getPublicUriDeviceReady() {
        if (getPublicUrl() == null)
            return null;
        else if (getProviderObj() != Provider.ANDROID)
            return Uri.parse(getPublicUrl());
        else
            return Uri.withAppendedPath(ContactsContract.RawContacts.CONTENT_URI,
                    String.valueOf(getDroidAbId(null)));
    }

    public String getPublicUrl() {
        return publicUrl;
    }

    public void setPublicUrl(String value) {
        this.publicUrl = value;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String value) {
        this.displayName = value;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String value) {
        this.provider = value;
    }

    public Boolean getFollowing() {
        return following;
    }

    public void setFollowing(Boolean value) {
        this.following = value;
    }

    public boolean getConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public Boolean getPendingAPIConnection() {
        return pendingAPIConnection;
    }

    public void setPendingAPIConnection(Boolean value) {
        this.pendingAPIConnection = value;
    }

    /**
     * Only type, provider, humanName and pendingAPIConnection are set; id and publicUrl stay null
     * and notConnected stays false.
     */
    public static Service createPendingAPIConnection(ServiceType serviceType) {
        Service ret = new Service();
        ret.setPendingAPIConnection(true);
        ret.setType(serviceType.getType());
        ret.setProvider(serviceType.getProvider());
        ret.setHumanName(serviceType.getHumanName());
        return ret;
    }

    /**
     * notConnected is true, so canConnect() returns true and getOrder adds no 1000.
     */
    public static Service createNotConnected(ServiceType serviceType) {
        Service ret = new Service();
        ret.setType(serviceType.getType());
        ret.setProvider(serviceType.getProvider());
        ret.setNotConnected(true);
        ret.setHumanName(serviceType.getHumanName());
        return ret;
    }

    /**
     * The provider must be in the cached service types; otherwise withProvider returns null and
     * the overload throws NullPointerException on getType().
     */
    public static Service createPendingAPIConnection(Provider provider) {
        ServiceType serviceType = ServiceType.withProvider(provider.provider);
        return Service.createPendingAPIConnection(serviceType);
    }

    /**
     * Linear scan of the stored services; returns the first whose provider string matches, or
     * null.
     */
    public static Service getServiceWithProvider(Provider provider) {
        for (Service service : EvvaniaApplication.getPrefsHelper().getServices()) {
            if (service.getProvider().equals(provider.provider))
                return service;
        }
        return null;
    }

    public String getHumanName() {
        return humanName;
    }

    public void setHumanName(String value) {
        this.humanName = value;

    }

    /**
     * Falls back to the Provider's readable name when humanName is unset; returns null when
     * neither is known.
     */
    public String getHumanNameSure() {
        if (this.humanName != null)
            return this.humanName;

        final Provider provider = this.getProviderObj();
        if (provider != null) {
            return provider.getReadableName();
        } else {
            System.out.print("");
        }
        return null;
    }

    public boolean isNotConnected() {
        return notConnected;
    }

    public void setNotConnected(boolean notConnected) {
        this.notConnected = notConnected;
    }

    public String getType() {
        return type;
    }

    public void setType(String value) {
        this.type = value;
    }

    public boolean isReauthNeeded() {
        return reauthNeeded;
    }

    public void setReauthNeeded(boolean reauthNeeded) {
        this.reauthNeeded = reauthNeeded;
    }

    public boolean canDeauth() {
        return this.canDeauth;
    }

    /**
     * Returns false for an unknown provider and for the seven providers listed in the switch;
     * every other known provider returns true.
     */
    public boolean shouldShowInContact() {
        final Provider provider = this.getProviderObj();
        if (provider == null) {
            return false;
        }

        switch (provider) {
            case ANDROID:
            case GMAIL:
            case GOOGLE:
            case IPHONE:
            case GOOGLEPLUS:
            case GOOGLECARDDAV:
            case YAHOO:
                return false;
            default:
                break;
        }

        return true;
    }

    public String getDroidAbId(String deviceId) {
        final Provider provider = getProviderObj();
        if (provider != Provider.ANDROID) {
            return null;
        }

        final String url = getPublicUrl();
        final Pattern pattern = Pattern.compile("^x-brewster://droidab/(.*?)/(.*)$");
        final Matcher matcher = pattern.matcher(url);
        String id = null;
        if (matcher.matches()) {
            String urlDeviceId = matcher.group(1);
            id = matcher.group(2);
            if (deviceId != null && !deviceId.equals(urlDeviceId)) {
                id = null; // wrong device id
            }
        }

        return id;
    }
}
