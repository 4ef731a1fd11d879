/*
 * Holds the Facebook and Google permission scopes fetched from the server's "_scopes" endpoint,
 * behind a process-wide singleton. initialize() must run before getInstance(), and getScopes()
 * must succeed before the scope getters are called, because both getters throw until data has
 * loaded. getScopes() shows a progress dialog, queues the request and fills both fields in the
 * success callback.
 */
package com.evvania.android.helper;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.evvania.android.R;
import com.evvania.android.http.BRequest;
import com.evvania.android.http.BVolley;
import com.evvania.android.http.GsonRequest;
import com.crashlytics.android.Crashlytics;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class ScopesHelper {
    /**
     * Created once by initialize(). getInstance() throws instead of creating it lazily, so startup
     * code must call initialize() first.
     */
    private static ScopesHelper instance = null;

    private List<String> facebookScopes;

    /**
     * Null until a successful fetch. After that it holds the Google scopes joined into a single
     * string.
     */
    private String googleScopes;

    public ScopesHelper() {
        facebookScopes = new ArrayList<String>();
    }

    public static void initialize() {
        if (instance == null)
            instance = new ScopesHelper();
    }

    public static ScopesHelper getInstance() {
        if (instance == null)
            throw new RuntimeException("Need to initialize ScopesHelper");
        return instance;
    }

     /**
      * An empty list is taken to mean not loaded, so a server reply with no Facebook scopes also
      * makes this throw.
      */
     public List<String> getFacebookScopes() {
        if (facebookScopes.isEmpty())
            throw new RuntimeException("Need to load ScopesHelper");

        return facebookScopes;
     }

    public boolean hasFacebookScopes() {
        return !facebookScopes.isEmpty();
    }

    public String getGoogleScopes() {
        if (googleScopes == null)
            throw new RuntimeException("Need to load ScopesHelper");

        return googleScopes;
     }

    /**
     * A fetch that returns an empty google array still sets this field to "", so this reports
     * true.
     */
    public boolean hasGoogleScopes() {
        return googleScopes != null;
    }

    public static class ScopesDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            ProgressDialog progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle(getActivity().getString(R.string.signing_in));
            return progressDialog;
        }
    }

    public static final String ACTION_SCOPES_RECEIVED = "com.evvania.android.scopes_received";

    /**
     * Shows a progress dialog, then fetches scopes. The dialog is dismissed on success, on error
     * and on cancel, but the handler runs only on success. The returned request lets the caller
     * cancel it.
     */
    public Request getScopes(final Activity activity, final Runnable onScopesHandler) {
        FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
        final ScopesDialogFragment newFragment = new ScopesDialogFragment();
        newFragment.setStyle(DialogFragment.STYLE_NO_INPUT, R.style.EvvaniaAppTheme);
        newFragment.show(ft, "dialog");

        GsonRequest.SimpleGsonRequest<JsonObject> scopesRequest = new GsonRequest.SimpleGsonRequest<JsonObject>(Request.Method.GET, "_scopes", null, null, new BRequest.BListener<JsonObject>() {
            @Override
            public void onResponse(JsonObject response) {
                JsonArray facebook = response.getAsJsonArray("facebook");
                // The array is turned into a raw List through Gson, which replaces any earlier
                // scopes.
                facebookScopes = GsonHelper.defaultGson().fromJson(facebook, List.class);
                JsonArray google = response.getAsJsonArray("google");
                // Each scope is followed by one space. For example, ["a","b"] gives "a b ".
                googleScopes = "";
                for (int i = 0; i < google.size(); i++)
                    googleScopes = googleScopes + google.get(i).getAsString() + " ";
                // The dialog is dismissed before the handler runs, so the handler can start new UI
                // over a clear screen.
                safeDismissDialogFragment(newFragment);
                if (onScopesHandler != null)
                    onScopesHandler.run();
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                safeDismissDialogFragment(newFragment);
                Toast.makeText(activity, "Error accessing servers.", Toast.LENGTH_SHORT).show();
            }
        }) {
            // Cancelling through the returned request also dismisses the dialog; Volley does not
            // call the listener after a cancel.
            @Override
            public void cancel() {
                super.cancel();
                safeDismissDialogFragment(newFragment);
            }
        };
        return BVolley.iRq().add(scopesRequest);
    }

    /**
     * Dismissing can throw if the activity's state has already been saved or it is gone. The
     * exception is sent to Crashlytics instead of crashing the app.
     */
    private void safeDismissDialogFragment(DialogFragment fragment) {
        if (fragment != null && !fragment.isDetached()) {
            try {
                fragment.dismiss();
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }
    }
}
