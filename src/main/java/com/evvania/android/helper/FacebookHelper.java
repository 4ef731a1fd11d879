/*
 * Signs a user in with a Facebook SDK session and trades the access token for an app session on
 * the backend. `login` opens a session with the configured app id and scopes. When the session
 * opens, its callback posts the token to "sessions". When native login fails and the user did not
 * cancel, it falls back to `loginForceWeb`. On a good response the user data is stored, a pending
 * Facebook service is added, and `attemptLoginWithFbInfo` moves on to the next signup screen. The
 * hosting activity must pass its results to `onActivityResult` so the session can finish opening.
 */
package com.evvania.android.helper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;

import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.evvania.android.EvvaniaApplication;
import com.evvania.android.R;
import com.evvania.android.http.BRequest;
import com.evvania.android.http.BVolley;
import com.evvania.android.http.GsonRequest;
import com.evvania.android.http.MeResponse;
import com.evvania.android.http.ServicesResponse;
import com.evvania.android.model.Provider;
import com.evvania.android.model.Service;
import com.evvania.android.model.ServiceType;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FacebookHelper {

    public static void login(final Activity activity) {
        Session.StatusCallback statusCallback = new Session.StatusCallback() {

            @Override
            public void call(Session session, SessionState state, Exception exception) {
                if (session.isOpened()) {
                    // The activity is passed twice, once as the `Activity` and once as the
                    // `Context` used to start the next screen.
                    sendTokenApi(activity, session.getAccessToken(), activity);
                } else if (!(exception instanceof FacebookOperationCanceledException)
                        && SessionState.CLOSED_LOGIN_FAILED.equals(session.getState())) {
                    // fall back to web login
                    loginForceWeb(activity);
                }
            }
        };

        // A new session is built on each call and replaces the active one.
        Session session = new Session.Builder(activity).setApplicationId(
                EvvaniaApplication.getConfig().getFacebookAppId())
                .build();
        Session.setActiveSession(session);
        // A session that is neither open nor closed asks for the read scopes from the scopes
        // helper; otherwise `openActiveSession` reopens it with the login UI allowed.
        if (!session.isOpened() && !session.isClosed()) {
            session.openForRead(new Session.OpenRequest(activity).setPermissions(getFacebookScopes()).setCallback(statusCallback));
        } else {
            Session.openActiveSession(activity, true, statusCallback);
        }

    }

    public static void loginForceWeb(Activity activity) {
        ServiceType st = ServiceType.withProvider(Provider.FACEBOOK.provider);
        // When the Facebook service type is not loaded yet, this call only asks for the service
        // types to be refreshed and does not connect.
        if (st == null) {
            BVolley.i().updateServiceTypes();
        } else {
            st.connect(activity, true);
        }
    }
    private static List<String> getFacebookScopes() {
        return EvvaniaApplication.getInstance().getScopesHelper().getFacebookScopes();
    }

    private static ProgressDialog progressDialog;

    public static void sendTokenApi(final Activity activity, String facebookToken, final Context context) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("facebook_token", facebookToken);
        params.put("provider", Provider.FACEBOOK.provider);
        RequestQueue queue = BVolley.iRq();
        BRequest.BListener listener = new BRequest.BListener<MeResponse.User>() {

            @Override
            public void onResponse(final MeResponse.User userResponse) {
                // The stored user is updated from the response before the stored services response
                // is read and changed.
                EvvaniaApplication.getPrefsHelper().handleUserResponse(userResponse);
                ServicesResponse sr = EvvaniaApplication.getPrefsHelper().getServicesResponse();
                // A pending Facebook connection is added to the local services list before
                // `updateServices` is asked to sync.
                sr.getServices().add(Service.createPendingAPIConnection(Provider.FACEBOOK));
                BVolley.i().updateServices();
                attemptLoginWithFbInfo(userResponse.getSuggestedLoginAndEmail(), context, activity);
            }

            // The empty body replaces the base error handling, whereas the validate listener below
            // calls `super`.
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        };
        // POSTs the token and provider to the "sessions" path and parses the reply as
        // `MeResponse.User`.
        GsonRequest<MeResponse.User> request = new GsonRequest<MeResponse.User>(Method.POST, "sessions", MeResponse.User.class, null, params, listener);
        queue.add(request);
    }

    public static boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Returns false when there is no active session; otherwise the session decides whether the
        // result was its own.
        return (Session.getActiveSession() != null) ? Session.getActiveSession().onActivityResult(activity, requestCode, resultCode, data) : false;
    }

    public static void attemptLoginWithFbInfo(final MeResponse.SuggestedLoginAndEmail loginInfo, final Context context, final Activity activity) {
        final String email = loginInfo.getEmail();
        final String login = loginInfo.getLogin();
        // When there is a next signup step it is started and the current activity is finished; the
        // validation below still runs after that.
        Intent intent = SignUpHelper.getNextSignupIntent(context, activity);
        if (intent != null) {
            // `FLAG_ACTIVITY_NEW_TASK` lets `startActivity` work even when `context` is not an
            // activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            activity.finish();
        }
        // The suggested email and login are checked only while the stored prefs are not valid; on
        // success the login is saved.
        if(!EvvaniaApplication.getPrefsHelper().isValid()){
            RequestQueue queue = BVolley.iRq();

            Map<String, String> params = BRequest.createParams(
                    "email", email,
                    "login", login
            );

            BRequest.BListener listener = new BRequest.BListener<JsonObject>() {

                @Override
                public void onResponse(JsonObject response) {
                    EvvaniaApplication.getPrefsHelper().setLogin(login);
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    super.onErrorResponse(error);
                }

                // A network error with no response, or any status other than 400, still shows a
                // toast.
                @Override
                public boolean shouldShowToastError(VolleyError error) {
                    // no toast for HTTP 400 responses
                    return (error.networkResponse == null || error.networkResponse.statusCode != 400);
                }

            };

            GsonRequest<?> request = new GsonRequest<JsonObject>(Method.POST, "users/validate", JsonObject.class, null, params, listener);
            queue.add(request);
        }
    }

    /**
     * The static dialog is created and shown only while the field is null; nothing in this class
     * resets it, so later calls show nothing.
     */
    private static void createAndShowDialog(Activity activity) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setTitle(R.string.signing_in);
            progressDialog.show();
        }
    }

}
