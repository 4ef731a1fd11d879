/*
 * Lets the user pick suggested contacts, posts share requests for them, then moves on through
 * signup or closes the screen. onCreate builds a SharingAdapter and seeds it with suggestions
 * parsed from a JSON intent extra; onCreateView attaches it to a multiple-choice ListView.
 * submitShares has two modes chosen by the selectAll flag: select-all posts the ids of unchecked
 * rows plus changed emails to "shares/create_all", and the other mode posts the recipients of
 * checked rows to "shares". The select button sets the flag before submitting, and both response
 * callbacks reset it.
 */
package com.evvania.android.fragment;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.evvania.android.EvvaniaApplication;
import com.evvania.android.R;
import com.evvania.android.activity.BaseActivity;
import com.evvania.android.activity.SharingAppActivity;
import com.evvania.android.adapter.SharingAdapter;
import com.evvania.android.helper.GsonHelper;
import com.evvania.android.helper.SignUpHelper;
import com.evvania.android.http.BRequest;
import com.evvania.android.http.BVolley;
import com.evvania.android.http.GsonRequest;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SharingFragment extends Fragment {

    private SharingAdapter adapter;

    private Button selectButton;
    private MenuItem submitShareButton;
    private ListView listView;

    /**
     * True only from a tap on the select button until the server answers; it picks both the
     * request body and the endpoint.
     */
    private boolean selectAll = false;

    /**
     * Body for the "shares" endpoint: the selected recipient of each checked row.
     */
    public static class SharePostBody {
        public List<SharingAdapter.Recipient> recipients = new ArrayList<>();
    }

    /**
     * Body for "shares/create_all": ids of unchecked rows in exclude, and for checked rows whose
     * email changed, id mapped to the chosen email.
     */
    public static class ShareExcludePostBody {
        public List<String> exclude = new ArrayList<>();
        public HashMap<String, String> altEmails = new HashMap<>();
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        this.adapter = new SharingAdapter(getActivity());

        // The extra is optional; without it the adapter is not seeded here and only initialLoad
        // fills it.
        String suggestionsJsonStr = getActivity().getIntent().getStringExtra(SharingAppActivity.EXTRA_SUGGESTIONS_JSON_STR);
        if (suggestionsJsonStr != null) {
            // The TypeToken keeps the generic element type, so Gson builds ShareSuggestion objects
            // instead of generic maps.
            Type collectionType = new TypeToken<List<SharingAdapter.ShareSuggestion>>(){}.getType();
            List<SharingAdapter.ShareSuggestion> suggestions = GsonHelper.defaultGson().fromJson(suggestionsJsonStr, collectionType);

            adapter.populateInitialSuggestions(suggestions);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View ret = inflater.inflate(R.layout.fragment_sharing, container, false);

        listView = (ListView) ret.findViewById(R.id.listViewSharing);
        // The adapter gets its fragment reference before initialLoad and before it is attached to
        // the list.
        adapter.setFragment(this);
        adapter.initialLoad();
        listView.setAdapter(adapter);
        // Multiple-choice mode is what makes getCheckedItemPositions track check states, which
        // submitShares and selectAll read.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });

        selectButton = (Button) ret.findViewById(R.id.unselectAll);
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before selectAll() and submitShares(), since both depend on
                // isButtonSelectAll.
                selectAll = true;
                selectAll();
                submitShares();
            }
        });

        return ret;
    }

    public void submitShares(){
        // Holds entries only for positions whose check state has been set, and an entry may be
        // false.
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        String strBody;
        final SharePostBody recipientsPostBody = new SharePostBody();
        final ShareExcludePostBody changedEmailsPostBody = new ShareExcludePostBody();
        // Every adapter row is examined. Example: rows 0–2 with row 1 unchecked and row 2's email
        // changed give exclude ["id of row 1"] and altEmails {id of row 2: its selected email}.
        if(isButtonSelectAll()){
            for(int i=0; i < adapter.getCount(); i++){
                SharingAdapter.ShareSuggestion shareSuggestion = (SharingAdapter.ShareSuggestion)adapter.getItem(i);
                if(!listView.isItemChecked(i)){
                    changedEmailsPostBody.exclude.add(shareSuggestion.id);
                }
                else if (shareSuggestion.isEmailChanged()) {
                    changedEmailsPostBody.altEmails.put(shareSuggestion.id, shareSuggestion.getSelectedRecipient().email);
                }
            }
            strBody = GsonHelper.defaultGson().toJson(changedEmailsPostBody);
        } else {

            for(int i = 0; i < checked.size(); i++) { //enumerate over all checked items
                int key = checked.keyAt(i);
                // Outside select-all this compares against false, so only true entries count.
                // Example: {0:true, 3:false, 5:true} adds the recipients of rows 0 and 5.
                if (checked.get(key) != isButtonSelectAll()) {
                    recipientsPostBody.recipients.add(((SharingAdapter.ShareSuggestion) adapter.getItem(key)).getSelectedRecipient());
                }
            }

            // With nothing checked no request is sent and the flow moves straight on.
            if(recipientsPostBody.recipients.isEmpty()) {
                goNext();
                return;
            }
            strBody = GsonHelper.defaultGson().toJson(recipientsPostBody);
        }

        // Shown before the request is queued and dismissed in both callbacks.
        final ProgressDialog dialog = ProgressDialog.show(getActivity(), null, "Sending share requests!");
        // strBody is assigned in two branches, so a final copy is needed for the anonymous request
        // to capture it.
        final String finalStrBody = strBody;

        String url = isButtonSelectAll() ? "shares/create_all" : "shares";
        BVolley.iRq().add(new GsonRequest.SimpleGsonRequest(
                Request.Method.POST,
                url,
                null,
                null,
                new BRequest.BListener<JsonObject>() {
                    @Override
                    public void onResponse(JsonObject response) {
                        BaseActivity.safeDismissDialog(dialog);
                        // Reset so the next submit uses the checked-rows mode unless the button is
                        // tapped again.
                        selectAll = false;
                        // Without an activity the user has left this screen already.
                        if (getActivity() != null) {
                            goNext();
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        BaseActivity.safeDismissDialog(dialog);
                        selectAll = false;
                        // Uses the application instance rather than getActivity(), which is null
                        // once the fragment has been detached.
                        Toast.makeText(EvvaniaApplication.getInstance(), "Error in sending, try again!", Toast.LENGTH_SHORT).show();
                    }
                }) {

            @Override
            public String getBodyContentType() {
                return "application/json";
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                byte[] body = null;
                try {
                    // Sends the JSON text as UTF-8; if that charset name is rejected, the base
                    // request's body is used.
                    body = finalStrBody.getBytes("UTF8");
                } catch (UnsupportedEncodingException e) {
                    body = super.getBody();
                }
                return body;
            }
        });
    }

    private void goNext() {
        // Before the user has been welcomed, the invite pitch is marked done and SignUpHelper
        // picks the next signup screen; if it returns null the activity stays open. Otherwise the
        // activity just finishes.
        if (!EvvaniaApplication.getPrefsHelper().isReadyWelcomed()) {
            EvvaniaApplication.getPrefsHelper().setKeyInvitePitchDone(true);
            Intent intent = SignUpHelper.getNextSignupIntent(getActivity().getApplicationContext(), getActivity());
            if(intent != null) {
                startActivity(intent);
                getActivity().finish();
            }
        } else {
            getActivity().finish();
        }
    }

    /**
     * Checks every row the user has not unchecked, so that the select-all submit sends everything
     * but those rows.
     */
    private void selectAll(){

        // Rows unchecked by the user keep a false entry in the list's checked positions.
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        for(int i=0; i<listView.getCount();i++){
            // Example: with four rows and checked = {1:false}, rows 0, 2 and 3 become checked and
            // row 1 stays unchecked, so create_all excludes row 1.
            if (checked.indexOfKey(i) < 0) {
                listView.setItemChecked(i, true);
            }
        }

    }

    public ListView getListView() {
        return listView;
    }

    /**
     * Read by submitShares to choose the body and endpoint.
     */
    public boolean isButtonSelectAll(){
        return this.selectAll;
    }

}
