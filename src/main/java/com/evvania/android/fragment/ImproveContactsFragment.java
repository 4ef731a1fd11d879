/*
 * Lets the user pick contacts to ask for better details and sends the request to the server.
 * Swiping a row, or tapping it so that it is flung, marks that contact as selected in the adapter.
 * submitShares posts the selected ids as JSON to improve_contacts, and the "all" button posts to
 * improve_contacts/all with no body. Both show a progress dialog that is dismissed on success or
 * error, and they move on through goNext only on success. goNext records the step as done and
 * either continues the sign-up flow or closes the activity.
 */
package com.evvania.android.fragment;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.evvania.android.EvvaniaApplication;
import com.evvania.android.R;
import com.evvania.android.activity.BaseActivity;
import com.evvania.android.adapter.ImproveContactsAdapter;
import com.evvania.android.helper.GsonHelper;
import com.evvania.android.helper.SignUpHelper;
import com.evvania.android.http.BRequest;
import com.evvania.android.http.BVolley;
import com.evvania.android.http.GsonRequest;
import com.evvania.android.utils.Analytics;
import com.google.gson.JsonObject;
import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.OnDismissCallback;

import java.util.ArrayList;
import java.util.List;

public class ImproveContactsFragment extends Fragment {

    private ImproveContactsAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View ret = inflater.inflate(R.layout.fragment_improve_contacts, container, false);

        final DynamicListView listView = (DynamicListView) ret.findViewById(R.id.improve_contacts_list);

        // A new adapter is made and loaded for each view creation.
        adapter = new ImproveContactsAdapter(getActivity());
        adapter.loadInitialContacts();

        listView.enableSwipeToDismiss(new OnDismissCallback() {
            @Override
            public void onDismiss(
				final ViewGroup listView,
				final int[] reverseSortedPositions
			) {
                // The library passes the dismissed positions in reverse order, e.g. [5, 2], and
                // each one is marked selected.
                for (int position : reverseSortedPositions) {
                    adapter.selectContact(position);
                }
            }
        });
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap doesn't open anything; it calls fling on the row.
                listView.fling(position);
            }
        });
        ret.findViewById(R.id.select_improve_all).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(final View view) {
				Analytics.USAGE.IMPROVE_PAGE_CLICK_ASK_ALL.trackEvent(getActivity());
                submitAllShares();
            }
		});
        return ret;
    }

    public void submitShares() {
        List<ImproveContactsAdapter.ImproveContacts> selected = adapter.getSelected();
        // With nothing selected, no request is sent and the flow moves on at once.
        if (selected.isEmpty()) {
            goNext();
        } else {
            ImprovePostBody improvePostBody = new ImprovePostBody();
            for (ImproveContactsAdapter.ImproveContacts contact : selected) {
                improvePostBody.recipients.add(contact.id);
            }
            final ProgressDialog dialog = ProgressDialog.show(getActivity(), null, "Improving your contacts!");
            // Serialised once, e.g. {"recipients":["a1","b2"]}, so getBody returns the same bytes
            // each time it is called.
            final String body = GsonHelper.defaultGson().toJson(improvePostBody);
            String url = "improve_contacts";
            GsonRequest req = new GsonRequest.SimpleGsonRequest<JsonObject>(Request.Method.POST, url, null,  null,
                    new BRequest.BListener<JsonObject>() {
                        @Override
                        public void onResponse(JsonObject response) {
                            BaseActivity.safeDismissDialog(dialog);
                            // Without an activity the user has left this screen already.
                            if (getActivity() != null) {
                                goNext();
                            }
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            BaseActivity.safeDismissDialog(dialog);
                            // The application context is used, so the toast still works if the
                            // fragment has been detached.
                            Toast.makeText(EvvaniaApplication.getInstance(), "Error in sending, try again", Toast.LENGTH_SHORT).show();
                        }
                    }) {
                @Override
                public String getBodyContentType() {
                    return "application/json";
                }

                @Override
                public byte[] getBody() throws AuthFailureError {
                    // Encodes with the platform default charset, which is UTF-8 on Android.
                    return body.getBytes();
                }
            };
            BVolley.iRq().add(req);
        }
    }


    /**
     * Asks for every contact at once, so the request carries no body or content type override.
     */
    private void submitAllShares() {
        final ProgressDialog dialog = ProgressDialog.show(getActivity(), null, "Improving your contacts!");
        String url = "improve_contacts/all";
        GsonRequest req = new GsonRequest.SimpleGsonRequest<JsonObject>(Request.Method.POST, url, null,  null,
                new BRequest.BListener<JsonObject>() {
                    @Override
                    public void onResponse(JsonObject response) {
                        BaseActivity.safeDismissDialog(dialog);
                        if (getActivity() != null) {
                            goNext();
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        BaseActivity.safeDismissDialog(dialog);
                        Toast.makeText(EvvaniaApplication.getInstance(), "Error in sending, try again", Toast.LENGTH_SHORT).show();
                    }
                });
        BVolley.iRq().add(req);
    }

    /**
     * Gson turns this into a JSON object whose recipients field is an array of contact ids.
     */
    public static class ImprovePostBody {
        public List<String> recipients = new ArrayList<>();
    }

    /**
     * The done flag is set before branching. If the user has not been welcomed and no next sign-up
     * intent exists, the activity stays open; otherwise it closes. Callers must make sure an
     * activity is still attached.
     */
    public void goNext() {
        EvvaniaApplication.getPrefsHelper().setImproveContactsInviteDone(true);
        if (!EvvaniaApplication.getPrefsHelper().isReadyWelcomed()) {
            Intent intent = SignUpHelper.getNextSignupIntent(getActivity().getApplicationContext(), getActivity());
            if (intent != null) {
                startActivity(intent);
                getActivity().finish();
            }
        } else {
            getActivity().finish();
        }
    }
}
