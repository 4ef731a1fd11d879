/*
 * Runs Google sign-in as a chain of steps joined by activity results. logInWithGooglePlus checks
 * Play Services and opens the account picker. The caller passes the chosen name to
 * handleAccountPicked, getCode fetches an OAuth token off the main thread, and sendTokenApi posts
 * it through BVolley. The account name and the scope string are instance state shared by these
 * steps, so setScopes must run before getCode.
 */
package com.evvania.android.helper;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;

import co.touchlab.android.threading.eventbus.EventBusExt;

import com.android.volley.Request.Method;
import com.android.volley.VolleyError;
import com.evvania.android.EvvaniaApplication;
import com.evvania.android.Log;
import com.evvania.android.http.BRequest;
import com.evvania.android.http.BVolley;
import com.evvania.android.http.GsonRequest;
import com.evvania.android.http.MeResponse;
import com.evvania.android.http.ServicesResponse;
import com.evvania.android.model.Provider;
import com.evvania.android.model.Service;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;
import java.util.Map;

/**
 * Sign-in with Google through Play Services: the user picks a Google account, a token for the
 * scopes is fetched for it and posted to "sessions". Each step that needs the user starts an
 * activity whose result the calling activity hands back here (see BaseGoogleSigninActivity); a flow
 * that stops posts ResetLoginFlow on EventBusExt.
 */
public class GoogleHelper {
    /**
     * Request codes for startActivityForResult. The calling activity matches them on its result
     * and routes each one back to the handler for that step.
     */
    public static final int REQUEST_CODE_RESOLVE_ERR = 11111;
    public static final int REQUEST_CODE_RECOVER_AUTH = 22222;
    public static final int REQUEST_CODE_PICK_ACCOUNT = 33333;

    /**
     * Posted when a login flow ends without a session, so the sign-in screen stops its spinner.
     */
    public static class ResetLoginFlow {
    }

    /**
     * Empty until setScopes is called; until then getCode would ask for "oauth2:" with no scope.
     */
    private String scopes = "";
    private String accountName;

    public GoogleHelper(Activity activity) {
        // Starts from the last account saved in prefs, so getCode can run without a new pick;
        // handleAccountPicked replaces it.
        accountName = EvvaniaApplication.getPrefsHelper().getGoogleAccountName();
    }

    /**
     * Space-separated scopes, as ScopesHelper gives them.
     */
    public void setScopes(String scopes) {
        // Trimmed so the "oauth2:" prefix in getCode is followed directly by the first scope, e.g.
        // " a b " becomes "oauth2:a b".
        this.scopes = scopes.trim();
    }

    /**
     * Lets Play Services resolve their own problem first (result on 11111), then asks for the
     * account (result on 33333).
     */
    public void logInWithGooglePlus(Activity activity) {
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        if (status != ConnectionResult.SUCCESS) {
            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status, activity, REQUEST_CODE_RESOLVE_ERR);
            // getErrorDialog gives null for a status it cannot resolve. Then there is nothing to
            // show, and the flow ends.
            if (dialog != null) {
                dialog.show();
            } else {
                resetLoginFlow();
            }
            return;
        }

        // Only Google accounts are offered. With false, the chooser may be skipped when exactly
        // one such account exists.
        Intent intent = AccountManager.newChooseAccountIntent(null, null,
                new String[] { GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE }, false, null, null, null, null);
        activity.startActivityForResult(intent, REQUEST_CODE_PICK_ACCOUNT);
    }

    public void handleAccountPicked(String accountName, Activity activity) {
        // Stored both here and in prefs, so getCode uses it now and a later GoogleHelper starts
        // from it.
        this.accountName = accountName;
        EvvaniaApplication.getPrefsHelper().setGoogleAccountName(accountName);
        getCode(activity);
    }

    /**
     * Fetches the token off the main thread. When the user must first grant access, the screen for
     * it is started (result on 22222) and this runs again after it.
     */
    public void getCode(final Activity activity) {
        // GoogleAuthUtil takes the "oauth2:" prefix followed by space-separated scopes.
        final String scope = "oauth2:" + scopes;
        new AsyncTask<Void, Void, String>() {
            // Set in doInBackground and read in onPostExecute, which AsyncTask runs on the main
            // thread after doInBackground returns.
            private Intent recoverIntent;

            @Override
            protected String doInBackground(Void... params) {
                try {
                    return GoogleAuthUtil.getToken(activity, accountName, scope);
                } catch (UserRecoverableAuthException e) {
                    // The user must grant access first. The intent for that screen is kept and
                    // null is returned, so onPostExecute starts it.
                    recoverIntent = e.getIntent();
                } catch (IOException e) {
                    Log.e("Google token", e);
                } catch (GoogleAuthException e) {
                    Log.e("Google token", e);
                }
                return null;
            }

            @Override
            protected void onPostExecute(String token) {
                if (token != null) {
                    sendTokenApi(activity, token);
                } else if (recoverIntent != null) {
                    // Once the user grants access, the caller gets a result on 22222 and getCode
                    // is expected to run again.
                    activity.startActivityForResult(recoverIntent, REQUEST_CODE_RECOVER_AUTH);
                } else {
                    resetLoginFlow();
                }
            }
        }.execute();
    }

    /**
     * After Play Services tried to resolve their problem: on success the login starts again.
     */
    public void handleResolveError(Activity activity, boolean ok) {
        if (ok) {
            logInWithGooglePlus(activity);
        } else {
            resetLoginFlow();
        }
    }

    /**
     * Posts the token to "sessions" and handles the answer as FacebookHelper.sendTokenApi does.
     */
    private void sendTokenApi(final Activity activity, String googleToken) {
        Map<String, String> params = BRequest.createParams(
                "google_token", googleToken,
                "provider", Provider.GOOGLE.provider
        );
        BRequest.BListener<MeResponse.User> listener = new BRequest.BListener<MeResponse.User>() {

            @Override
            public void onResponse(MeResponse.User userResponse) {
                EvvaniaApplication.getPrefsHelper().handleUserResponse(userResponse);
                ServicesResponse sr = EvvaniaApplication.getPrefsHelper().getServicesResponse();
                // Google is added to the cached services as a pending connection before the
                // services are refreshed.
                sr.getServices().add(Service.createPendingAPIConnection(Provider.GOOGLE));
                BVolley.i().updateServices();
                // The login continues down the same path as Facebook sign-in, with the suggested
                // login and email from the response.
                FacebookHelper.attemptLoginWithFbInfo(userResponse.getSuggestedLoginAndEmail(), activity, activity);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);
                // The inherited error handling runs first; then the sign-in screen is told to
                // stop.
                resetLoginFlow();
            }
        };
        BVolley.iRq().add(new GsonRequest<MeResponse.User>(Method.POST, "sessions", MeResponse.User.class, null, params, listener));
    }

    private void resetLoginFlow() {
        EventBusExt.getDefault().post(new ResetLoginFlow());
    }
}
