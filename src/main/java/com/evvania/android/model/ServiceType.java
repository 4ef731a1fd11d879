/*
 * Describes a kind of service the server offers, read from JSON, and starts the flow that connects
 * one. connect(Activity, boolean) picks the route: the browser through connectWeb,
 * ServiceAuthActivity for some providers on sign-in screens, the iCloud sign-in screen, or
 * FacebookHelper. connectWeb builds the browser URL from authUrl, the current access token and an
 * origin redirect chosen from the calling activity. withProvider finds a type in the list cached
 * by the preferences helper, which Service uses for ordering and placeholders.
 */
package com.evvania.android.model;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.evvania.android.EvvaniaApplication;
import com.evvania.android.activity.BaseGoogleSigninActivity;
import com.evvania.android.activity.ServiceAuthActivity;
import com.evvania.android.activity.ServicesActivity;
import com.evvania.android.activity.SignInIcloudActivity;
import com.evvania.android.activity.SignupServicesActivity;
import com.evvania.android.activity.ValidateActivity;
import com.evvania.android.helper.FacebookHelper;
import com.evvania.android.helper.GsonHelper;
import com.evvania.android.http.BVolley;

import java.io.Serializable;

public class ServiceType implements Serializable {

    /**
     * Field mapping depends on the Gson instance GsonHelper supplies.
     */
    public static ServiceType fromJson(String json) {
        return GsonHelper.defaultGson().fromJson(json, ServiceType.class);
    }

    /**
     * Returns the first cached type whose provider equals the argument. Returns null when the
     * cache is absent or nothing matches, including for a null argument.
     */
    public static ServiceType withProvider(String provider) {
        if (EvvaniaApplication.getPrefsHelper().getServiceTypes() != null) {
            for (ServiceType serviceType : EvvaniaApplication.getPrefsHelper().getServiceTypesResponse().getServiceTypes()) {
                if (serviceType.provider.equals(provider)) {
                    return serviceType;
                }
            }
        }
        return null;
    }

    private static final String LOG_TAG = ServiceType.class.getCanonicalName();
    private boolean identityService;
    private String provider;
    private String authUrl;
    private String humanName;
    private boolean onboardable;
    private boolean authable;
    private String type;

    public ServiceType() {

    }

    @Override
    public String toString() {
        return "ServiceType{" +
                "provider='" + provider + '\'' +
                '}';
    }

    public Provider getProviderObj() {
        return Provider.getProvider(this.getProvider());
    }

    /**
     * An authUrl ending in /auth gives one ending in /auth/callback.
     */
    public String getAuthUrlCallback() {
        return this.getAuthUrl() + "/callback";
    }

    public String getType() {
        return type;
    }

    public void setType(String value) {
        this.type = value;
    }

    public String getHumanName() {
        return humanName;
    }

    public void setHumanName(String value) {
        this.humanName = value;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String value) {
        this.provider = value;
    }

    public String getAuthUrl() {
        return authUrl;
    }

    public void setAuthUrl(String value) {
        this.authUrl = value;
    }

    public boolean isOnboardable() {
        return onboardable;
    }

    public void setOnboardable(boolean onboardable) {
        this.onboardable = onboardable;
    }

    public boolean isAuthable() {
        return authable;
    }

    public void setAuthable(boolean authable) {
        this.authable = authable;
    }

    public boolean isIdentityService() {
        return identityService;
    }

    public void setIdentityService(boolean identityService) {
        this.identityService = identityService;
    }

    /**
     * Service.getOrder uses this to add 500 for not-connected types that can take more than one
     * account.
     */
    public boolean allowMultiple() {
        return !identityService;
    }

    /**
     * Path telling where the connect flow was started from.
     *
     * @return "home" for the services screen, otherwise "signup".
     */
    private String getPathForUrl(Activity sourceActivity) {
        // Compares the exact class, so a subclass of ServicesActivity gets "signup", not "home".
        String setupUrl = "";

        if (sourceActivity.getClass() == ServicesActivity.class)
        {
            setupUrl += "home";
        }
        else
        {
            setupUrl += "signup";
        }
        return setupUrl;
    }

    private String getServiceTypeUrl() {
        BVolley.i();
        final String token = BVolley.getAccessToken();
        String url = null;
        if (token != null) {
            url = this.getAuthUrl()
                    + "?mobile=1&access_token=" + token;
        } else {
            url = this.getAuthUrl()
                    + "?mobile=1";
        }
        return url;
    }

    /**
     * The origin parameter holds the redirect for "home" or "signup". The browser is opened with
     * startActivity, so nothing comes back through onActivityResult. NO_HISTORY keeps the browser
     * activity out of the back stack once the user leaves it.
     */
    public void connectWeb(final Activity sourceActivity) {
        Uri.Builder uri = Uri.parse(getAuthUrl()).buildUpon();

        // append the access token if there is one.
        BVolley.i();
        final String token = BVolley.getAccessToken();
        if (!TextUtils.isEmpty(token)) {
            uri.appendQueryParameter("access_token", token);
        }

        final String path = getPathForUrl(sourceActivity);
        // appendQueryParameter encodes the redirect URL, so its own query characters survive as
        // one value.
        uri.appendQueryParameter("origin", SignupServicesActivity.redirectUrlForService(path).toString());

        // show the UI in the web browser
        Intent i = new Intent();
        i.setData(uri.build());
        i.setAction(Intent.ACTION_VIEW);
        i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK);

        sourceActivity.startActivity(i);
        sourceActivity.overridePendingTransition(android.R.anim.fade_in,
                android.R.anim.fade_out);
    }

    /**
     * The request code from Provider.getResultCode lets the caller's onActivityResult tell this
     * login apart from others.
     */
    private void connectFacebookLogin(final Activity sourceActivity) {
        Intent intent = new Intent(sourceActivity, ServiceAuthActivity.class);
        intent.putExtra(ServiceAuthActivity.EXTRA_PROVIDER, this.provider);
        sourceActivity.startActivityForResult(intent, Provider.getResultCode(Provider.FACEBOOK));
    }

    public void connect(final Activity sourceActivity) {
        this.connect(sourceActivity, false);
    }

    /**
     * Always sends TWITTER, whatever this type's provider is.
     */
    public void connectTwitterLogin(final Activity sourceActivity) {
        Intent intent = new Intent(sourceActivity, ServiceAuthActivity.class);
        intent.putExtra(ServiceAuthActivity.EXTRA_PROVIDER, Provider.TWITTER.provider);
        sourceActivity.startActivityForResult(intent, Provider.getResultCode(Provider.TWITTER));
    }

    public void connectLogin(final Activity sourceActivity, Provider provider) {
        Intent intent = new Intent(sourceActivity, ServiceAuthActivity.class);
        intent.putExtra(ServiceAuthActivity.EXTRA_PROVIDER, provider.provider);
        sourceActivity.startActivityForResult(intent, Provider.getResultCode(provider));
    }

    /**
     * forceWeb true still uses in-app login for FACEBOOK or GOOGLE when the caller is a
     * BaseGoogleSigninActivity (subclasses included), and for TWITTER from that or a
     * ValidateActivity; all other cases open the browser. With forceWeb false, ICLOUD and FACEBOOK
     * have their own screens, and unknown or other providers use the browser. Example: TWITTER
     * from ValidateActivity goes to the browser with false and to in-app login with true.
     */
    public void connect(final Activity sourceActivity, boolean forceWeb) {
        final Provider serviceProvider = this.getProviderObj();
        if (forceWeb) {

            // On the sign-in screens some providers use the in-app login instead of the browser.
            if (serviceProvider == Provider.FACEBOOK && sourceActivity instanceof BaseGoogleSigninActivity) {
                this.connectFacebookLogin(sourceActivity);
            } else if (serviceProvider == Provider.GOOGLE && sourceActivity instanceof BaseGoogleSigninActivity) {
                this.connectLogin(sourceActivity, serviceProvider);
            } else if (serviceProvider == Provider.TWITTER && (sourceActivity instanceof BaseGoogleSigninActivity || sourceActivity instanceof ValidateActivity)) {
                this.connectTwitterLogin(sourceActivity);
            } else {
                this.connectWeb(sourceActivity);
            }
        } else if (serviceProvider == null) {
            this.connectWeb(sourceActivity);
        } else {
            switch (serviceProvider) {
                case ICLOUD:
                    SignInIcloudActivity.callMe(sourceActivity, false);
                    break;
                case FACEBOOK:
                    FacebookHelper.login(sourceActivity);
                    break;
                default:
                    this.connectWeb(sourceActivity);
                    break;
            }
        }
    }
}
