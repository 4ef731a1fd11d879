/*
 * Persists the app's login state, onboarding flags, sync settings and cached server responses in
 * the app's default SharedPreferences, one string key per value. Setters write through the typed
 * put helpers, and some of them also send an app-wide broadcast so listeners can react to the
 * change. Service and service-type responses are stored as Gson JSON strings and parsed again on
 * every read. The two welcome-step counters are static fields held only in memory, so all
 * instances share them and they are not saved to disk. clear() wipes the whole preferences file
 * and resets the current welcome step.
 */
package com.evvania.android.helper;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.evvania.android.EvvaniaApplication;
import com.evvania.android.Log;
import com.evvania.android.http.BRequest;
import com.evvania.android.http.BVolley;
import com.evvania.android.http.GsonRequest;
import com.evvania.android.http.MeResponse;
import com.evvania.android.http.ServiceTypesResponse;
import com.evvania.android.http.ServicesResponse;
import com.evvania.android.model.Provider;
import com.evvania.android.model.Service;
import com.evvania.android.model.ServiceType;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * All keys share the package prefix so that they can live in the default preferences file next to
 * keys written by other code.
 */
public class PrefsHelper {
    private static final String PREFERENCES_PACKAGE = "com.evvania.android";

    private static final String KEY_ACCESS_TOKEN = PREFERENCES_PACKAGE + ".prefs.accessToken";

    private static final String KEY_LOGIN = PREFERENCES_PACKAGE + ".prefs.login";

    private static final String KEY_READY = PREFERENCES_PACKAGE + ".prefs.ready";

    private static final String KEY_VALID = PREFERENCES_PACKAGE + ".prefs.valid";

	public static final String KEY_GCM_ID = PREFERENCES_PACKAGE + ".prefs.c2dId";

    public static final String KEY_GCM_VERSION = PREFERENCES_PACKAGE + ".prefs.c2dVersion";

    private static final String KEY_INVITE_PITCH_DONE = PREFERENCES_PACKAGE + ".prefs.invitePitchDone";
    private static final String KEY_IMPROVE_CONTACTS_INVITE_DONE = PREFERENCES_PACKAGE + ".prefs.improveContactsInvite";

    private static final String KEY_READY_WELCOMED = PREFERENCES_PACKAGE + ".prefs.readyWelcomed";

    private static final String KEY_SYNC_PROMO_SHOWN = PREFERENCES_PACKAGE + ".prefs.syncPromoShown";

    public static final String KEY_IS_CARDDAV_ENABLED = PREFERENCES_PACKAGE + ".prefs.isCarddavEnabled";

    private static final String KEY_SUGGESTED_LOGIN = PREFERENCES_PACKAGE + ".prefs.suggest_login";
    private static final String KEY_SUGGESTED_EMAIL = PREFERENCES_PACKAGE + ".prefs.suggested_email";

    public static final String KEY_FIRST_RUN_SYNC_CHECK = PREFERENCES_PACKAGE + ".prefs.firstRunSyncCheck";

    private static final String KEY_ARE_CONTACTS_SYNCED = PREFERENCES_PACKAGE + ".prefs.ARE_CONTACTS_SYNCED";

    private static final String KEY_IS_SYNC_INFO_SHOWN = PREFERENCES_PACKAGE + ".prefs.isSyncInfoShown";

    private static final String KEY_LAST_VERSION = PREFERENCES_PACKAGE + ".prefs.lastVersion";

    private static final String KEY_SERVICES_DONE = PREFERENCES_PACKAGE + ".prefs.servicesDone";
    private static final String KEY_SERVICES_DONE_CLIENT = PREFERENCES_PACKAGE + ".prefs.servicesDoneClient";

    private static final String KEY_SIGNUP_FACEBOOK_DONE = PREFERENCES_PACKAGE + ".prefs.signupFacebookDone";

    private static final String KEY_SIGNUP_LINKEDIN_DONE = PREFERENCES_PACKAGE + ".prefs.signupLinkedinDone";

    private static final String KEY_SIGNUP_LINKEDIN_SENT = PREFERENCES_PACKAGE + ".prefs.signupLinkedinSent";

    private static final String KEY_SERVICE_TYPES_RESPONSE = PREFERENCES_PACKAGE + ".prefs.ServiceTypes";

    private static final String KEY_SERVICES_RESPONSE = PREFERENCES_PACKAGE + ".prefs.Services";

    public static final String ACTION_ACCESS_TOKEN_SET = "com.evvania.actions.ACCESS_TOKEN_SET";

    public static final String ACTION_LOGIN_UPDATE = "com.evvania.actions.LOGIN_UPDATE";

    public static final String ACTION_SERVICE_RESPONSE_UPDATE = "com.evvania.actions.SERVICE_RESPONSE_UPDATE";

    /**
     * Static rather than stored, so every instance sees the same value and it resets to 1 when the
     * process restarts or clear() is called.
     */
    private static int welcomeCurrentStep = 1;
    private static int welcomeMaxStep = 5;

    public static final String ACTION_READY_WELCOMED = "com.evvania.actions.READY_WELCOMED";

    public static final String ACTION_CARDDAV_ENABLED = "com.evvania.actions.CARDDAV_ENABLED";

    public static final String ACTION_CONTACTS_SYNCED = "com.evvania.actions.CONTACTS_SYNCED";

    public static final String KEY_CARDDAV_SECRET = PREFERENCES_PACKAGE + ".prefs.CARDDAV_SECRET";
    public static final String KEY_CARDDAV_READY = PREFERENCES_PACKAGE + ".prefs.CARDDAV_READY";

    private static final String KEY_GOOGLE_ACCOUNT_NAME = PREFERENCES_PACKAGE + ".prefs.google_account_name";

    private SharedPreferences sharedDefaultPreferences;

    /**
     * Every instance built from the same application's context reads and writes the same default
     * preferences file, so instances can be created freely.
     */
    public PrefsHelper(Context context) {
        sharedDefaultPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public SharedPreferences getPrefs() {
        return sharedDefaultPreferences;
    }

    /**
     * The typed getters fall back to null, false and 0 when the key is missing. Callers cannot
     * tell a missing key from a stored default.
     */
    public String getString(String key) {
        return getPrefs().getString(key, null);
    }

    public boolean getBoolean(String key) {
        return getPrefs().getBoolean(key, false);
    }

    public int getInt(String key) {
        return getPrefs().getInt(key, 0);
    }

    /**
     * apply() updates the in-memory map at once and writes to disk in the background, so a read
     * right after this call already sees the new value.
     */
    public void put(String key, String value) {
        Editor editor = getPrefs().edit();
        editor.putString(key, value);
        editor.apply();
    }

    public void put(String key, boolean value) {
       Editor editor = getPrefs().edit();
       editor.putBoolean(key, value);
       editor.apply();
    }

    public void put(String key, int value) {
        Editor editor = getPrefs().edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public String getAccessToken() {
        return getString(KEY_ACCESS_TOKEN);
    }

    /**
     * The token is stored before the broadcast so receivers that call getAccessToken() get the new
     * value.
     */
    public void setAccessToken(String accessToken) {
        put(KEY_ACCESS_TOKEN, accessToken);
        EvvaniaApplication.getInstance().sendBroadcast(new Intent(ACTION_ACCESS_TOKEN_SET));
    }

    public String getLogin() {
        return getString(KEY_LOGIN);
    }

    public void setLogin(String login) {
        put(KEY_LOGIN, login);
        EvvaniaApplication.getInstance().sendBroadcast(new Intent(ACTION_LOGIN_UPDATE));
    }

    public boolean isValid() {
        return getBoolean(KEY_VALID);
    }

    public void setValid(boolean valid) {
        put(KEY_VALID, valid);
    }

    public boolean isReady() {
        return getBoolean(KEY_READY);
    }

    public void setReady(boolean ready) {
        put(KEY_READY, ready);
    }

    /**
     * True only when the ready flag is set and a login has been stored; isServicesDone() and
     * isServicesDoneClient() use this as their fallback.
     */
    public boolean isReadyTotal() {
        return isReady() && getLogin() != null;
    }

    public void setImproveContactsInviteDone(boolean improveContactsInviteDone) {
        put(KEY_IMPROVE_CONTACTS_INVITE_DONE, improveContactsInviteDone);
    }

    /**
     * Boxes the primitive result, so it is never null.
     */
    public Boolean isImproveContactsInviteDone() {
        return getBoolean(KEY_IMPROVE_CONTACTS_INVITE_DONE);
    }

    public void setKeyInvitePitchDone(boolean invitePitchDone) {
        put(KEY_INVITE_PITCH_DONE, invitePitchDone);
    }

    public boolean isSharePitchDone() {
        return getBoolean(KEY_INVITE_PITCH_DONE);
    }

    /**
     * The value is stored either way, but the broadcast goes out only when the flag becomes true.
     */
    public void setKeyReadyWelcomed(boolean readyWelcomed) {
        put(KEY_READY_WELCOMED, readyWelcomed);
        if (readyWelcomed)
            EvvaniaApplication.getInstance().sendBroadcast(new Intent(ACTION_READY_WELCOMED));
    }

    public boolean isReadyWelcomed() {
        return getBoolean(KEY_READY_WELCOMED);
    }

    public int getWelcomeCurrentStep() {
        return welcomeCurrentStep;
    }

    public void setWelcomeCurrentStep(int currentStep) {
        welcomeCurrentStep = currentStep;
    }

    public int getWelcomeMaxStep() {
        return welcomeMaxStep;
    }

    public void setWelcomeMaxStep(int maxStep) {
        welcomeMaxStep = maxStep;
    }

    public void setKeySyncPromoShown(boolean syncPromoShown) {
        put(KEY_SYNC_PROMO_SHOWN, syncPromoShown);
    }

    public boolean isSyncPromoShown() {
        return getBoolean(KEY_SYNC_PROMO_SHOWN);
    }

    /**
     * The broadcast goes out for both true and false and carries the new value as an extra under
     * the key's own name. Only enabling also tells the server, through a fire-and-forget POST.
     */
    public void setKeyIsCarddavEnabled(boolean isCarddavEnabled) {
        put(KEY_IS_CARDDAV_ENABLED, isCarddavEnabled);
        Intent intent = new Intent(ACTION_CARDDAV_ENABLED);
        intent.putExtra(KEY_IS_CARDDAV_ENABLED, isCarddavEnabled);
        EvvaniaApplication.getInstance().sendBroadcast(intent);
        if (isCarddavEnabled) {
            // The success body is ignored and failures are only logged, so the local flag stays
            // set even if the server never hears of it.
            GsonRequest.SimpleGsonRequest<JsonObject> enableCarddavRequest = new GsonRequest.SimpleGsonRequest<>(Request.Method.POST, "me/enable_carddav", null, null, new BRequest.BListener<JsonObject>() {
                @Override
                public void onResponse(JsonObject response) {

                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e("Failed to send carddav enabled alert", error);
                }
            });
            BVolley.iRq().add(enableCarddavRequest);
        }
    }

    public boolean isCarddavEnabled() {
        return getBoolean(KEY_IS_CARDDAV_ENABLED);
    }

    /**
     * Unlike the getBoolean helper, this defaults to true, so the check counts as pending until
     * something stores false.
     */
    public boolean isFirstRunSyncCheck() {
        return getPrefs().getBoolean(KEY_FIRST_RUN_SYNC_CHECK, true);
    }

    public void setFirstRunSyncCheck(boolean firstRunSyncCheck) {
        put(KEY_FIRST_RUN_SYNC_CHECK, firstRunSyncCheck);
    }

    public void setKeyIsSyncInfoShown(boolean isSyncInfoShown) {
        put(KEY_IS_SYNC_INFO_SHOWN, isSyncInfoShown);
    }

    public boolean isSyncInfoShown() {
        return getBoolean(KEY_IS_SYNC_INFO_SHOWN);
    }

    public int getLastVersion() {
        return getInt(KEY_LAST_VERSION);
    }

    public void setLastVersion(int version) {
        put(KEY_LAST_VERSION, version);
    }


    /**
     * Writes the same key as setServicesDone() but sends no broadcast.
     */
    public void setRequiredServicesDone(boolean requiredDone) {
        put(KEY_SERVICES_DONE, requiredDone);
    }

    /**
     * A stored false is not final. If the user is now ready and has a login, the flag is saved as
     * true and a broadcast is sent. For example: stored false, ready true, login "abc" gives
     * setServicesDone(true) and a return of true, and later calls read true directly.
     */
    public boolean isServicesDone() {
        boolean ret = getBoolean(KEY_SERVICES_DONE);
        if (!ret) {
            ret = isReadyTotal();
            if (ret)
                setServicesDone(true);
        }
        return ret;
    }
    /**
     * The broadcast carries the new value under EXTRA_SERVICES_DONE_BOOLEAN, so receivers need not
     * read preferences again.
     */
    public void setServicesDone(boolean servicesDone) {
        put(KEY_SERVICES_DONE, servicesDone);
        Intent intent = new Intent(ACTION_SERVICES_DONE_UPDATE);
        intent.putExtra(EXTRA_SERVICES_DONE_BOOLEAN, servicesDone);
        EvvaniaApplication.getInstance().sendBroadcast(intent);
    }

    /**
     * Same lazy upgrade from isReadyTotal() as isServicesDone(), but on its own key and without a
     * broadcast.
     */
    public boolean isServicesDoneClient() {
        boolean ret = getBoolean(KEY_SERVICES_DONE_CLIENT);
        if (!ret) {
            ret = isReadyTotal();
            if (ret)
                setServicesDoneClient(true);
        }
        return ret;
    }

    public void setServicesDoneClient(boolean servicesDoneClient) {
        put(KEY_SERVICES_DONE_CLIENT, servicesDoneClient);
    }

    public void setSignupFacebookDone(boolean signupFacebookDone) {
        put(KEY_SIGNUP_FACEBOOK_DONE, signupFacebookDone);
    }

    public boolean isSignupFacebookDoneClient() {
        return getBoolean(KEY_SIGNUP_FACEBOOK_DONE);
    }

    public void setSignupLinkedinDone(boolean signupLinkedinDone) {
        put(KEY_SIGNUP_LINKEDIN_DONE, signupLinkedinDone);
    }

    public boolean isSignupLinkedinDoneClient() {
        return getBoolean(KEY_SIGNUP_LINKEDIN_DONE);
    }

    public void setSignupLinkedinSent(boolean signupLinkedinSent) {
        put(KEY_SIGNUP_LINKEDIN_SENT, signupLinkedinSent);
    }

    public boolean isSignupLinkedinSentClient() {
         return getBoolean(KEY_SIGNUP_LINKEDIN_SENT);
    }


    /**
     * Writes all user fields in one editor, so they change together. commit() writes
     * synchronously, so the values are already on disk before the token broadcast goes out. A null
     * currentUser or a null suggested-login object throws before anything is written.
     */
    public void handleUserResponse(MeResponse.User currentUser) {
        Editor editor = getPrefs().edit();
        editor.putString(KEY_ACCESS_TOKEN, currentUser.getAccessToken());
        editor.putBoolean(KEY_READY, currentUser.isReady());
        editor.putBoolean(KEY_VALID, currentUser.isValid());
        editor.putString(KEY_LOGIN, currentUser.getLogin());
        editor.putString(KEY_SUGGESTED_EMAIL, currentUser.getSuggestedLoginAndEmail().getEmail());
        editor.putString(KEY_SUGGESTED_LOGIN, currentUser.getSuggestedLoginAndEmail().getLogin());
        editor.commit();
        EvvaniaApplication.getInstance().sendBroadcast(new Intent(ACTION_ACCESS_TOKEN_SET));
    }

    /**
     * If nothing has been cached, json is null and Gson returns null, which getServiceTypes()
     * passes on as a null list.
     */
    public ServiceTypesResponse getServiceTypesResponse() {
        String json = getString(KEY_SERVICE_TYPES_RESPONSE);
        Gson gson = GsonHelper.defaultGson();

        return gson.fromJson(json, ServiceTypesResponse.class);
    }

    /**
     * Copies the parsed types into a new list. It returns null, not an empty list, when no
     * response has been stored.
     */
    public List<ServiceType> getServiceTypes() {
        ServiceTypesResponse response = getServiceTypesResponse();

        List<ServiceType> ret = null;
        if (response != null) {
            ret = new ArrayList<ServiceType>();

            for (ServiceType serviceType: response.getServiceTypes())
                ret.add(serviceType);
        }
        return ret;
    }

    /**
     * The response is serialized before the broadcast. The broadcast also carries the object
     * itself as an extra, so receivers can use it without reparsing.
     */
    public void updateServiceTypesResponse(ServiceTypesResponse serviceTypesResponse) {
        put(KEY_SERVICE_TYPES_RESPONSE, GsonHelper.defaultGson().toJson(serviceTypesResponse));
        Intent intent = new Intent(PrefsHelper.ACTION_SERVICE_TYPES_RESPONSE_UPDATE);
        intent.putExtra(PrefsHelper.EXTRA_SERVICE_TYPES_RESPONSE, serviceTypesResponse);
        EvvaniaApplication.getInstance().sendBroadcast(intent);
    }

    public static final String ACTION_SERVICE_TYPES_RESPONSE_UPDATE = "com.evvania.actions.SERVICE_TYPES_UPDATE";
    public static final String EXTRA_SERVICE_TYPES_RESPONSE = "com.evvania.android.prefs.EXTRA_SERVICE_TYPES_RESPONSE";

    public ServicesResponse getServicesResponse() {
        String json = getString(KEY_SERVICES_RESPONSE);
        // A missing cache is parsed from an empty services array, so callers get a response with
        // no services instead of null.
        if (json == null)
            json = "{\"services\":[]}";
        Gson gson = GsonHelper.defaultGson();

        return gson.fromJson(json, ServicesResponse.class);
    }

    public List<Service> getServices() {
        ServicesResponse response = getServicesResponse();

        List<Service> ret = null;
        if (response != null)
            ret = response.getServices();
        return ret;
    }

    /**
     * Matches providers by reference and treats a service as connected unless it reports
     * isNotConnected(). It returns true on the first match and false if no stored service matches.
     */
    public boolean isServiceConnected(Provider provider) {
        for (Service service: getServices())
            if (service.getProviderObj() == provider && !service.isNotConnected())
                return true;

        return false;
    }

    /**
     * Same store-then-broadcast order as updateServiceTypesResponse(), but under the services key
     * and extra.
     */
    public void updateServicesResponse(ServicesResponse servicesResponse) {
        put(KEY_SERVICES_RESPONSE, GsonHelper.defaultGson().toJson(servicesResponse));
        Intent intent = new Intent(PrefsHelper.ACTION_SERVICE_RESPONSE_UPDATE);
        intent.putExtra(PrefsHelper.EXTRA_SERVICE_RESPONSE, servicesResponse);
        EvvaniaApplication.getInstance().sendBroadcast(intent);
    }

    public static final String ACTION_SERVICES_DONE_UPDATE = "com.evvania.actions.SERVICES_DONE_UPDATE";
    public static final String EXTRA_SERVICES_DONE_BOOLEAN = "com.evvania.android.prefs.EXTRA_SERVICES_DONE_BOOLEAN";
    public static final String EXTRA_SERVICE_RESPONSE = "com.evvania.android.prefs.EXTRA_SERVICE_RESPONSE";

    /**
     * Removes every key in the default preferences file, including ones this class does not
     * define, and commits synchronously. Only the current welcome step is reset; the max step
     * keeps its value.
     */
    public void clear() {
        welcomeCurrentStep = 1;
        Editor editor = getPrefs().edit();
        editor.clear();
        editor.commit();
    }

    public String getGCMId() {
        return getString(KEY_GCM_ID);
    }

    public void setGCMId(String id) {
        put(KEY_GCM_ID, id);
    }

    public int getKeyGCMVersion() {
        return getInt(KEY_GCM_VERSION);
    }

    public void setKeyGCMVersion(int version) {
        put(KEY_GCM_VERSION, version);
    }

    public String getCarddavSecret() {
        return getString(KEY_CARDDAV_SECRET);
    }

    public void setCarddavSecret(String carddavSecret) {
        put(KEY_CARDDAV_SECRET, carddavSecret);
    }

    public boolean isCarddavReady() {
        return getBoolean(KEY_CARDDAV_READY);
    }

    public void setCarddavReady(boolean carddavReady) {
        put(KEY_CARDDAV_READY, carddavReady);
    }

    public String getSuggestedEmail() {
        return getString(KEY_SUGGESTED_EMAIL);
    }

    public String getSuggestedLogin() {
        return getString(KEY_SUGGESTED_LOGIN);
    }

    public String getGoogleAccountName() {
        return getString(KEY_GOOGLE_ACCOUNT_NAME);
    }

    public void setGoogleAccountName(String accountName) {
        put(KEY_GOOGLE_ACCOUNT_NAME, accountName);
    }

    public void setContactsSynced(boolean contacsSynced) {
        put(KEY_ARE_CONTACTS_SYNCED, contacsSynced);
    }

    public boolean areContactsSynced() {
        return getBoolean(KEY_ARE_CONTACTS_SYNCED);
    }
}
