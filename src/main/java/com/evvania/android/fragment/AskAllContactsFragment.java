/*
 * Onboarding step that lets the user improve all contacts at once or skip the step. The progress
 * bar takes its maximum and current value from the prefs helper's welcome step counters. Tapping
 * add-all posts to improve_contacts/all through the shared Volley queue while a progress dialog is
 * shown, and advances the host activity only on success. Skip records the step as done and
 * advances at once. The host must be an AskAllContactsActivity, because both paths cast
 * getActivity() to it.
 */
package com.evvania.android.fragment;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.VolleyError;
import com.evvania.android.EvvaniaApplication;
import com.evvania.android.R;
import com.evvania.android.activity.AskAllContactsActivity;
import com.evvania.android.activity.BaseActivity;
import com.evvania.android.http.BRequest;
import com.evvania.android.http.BVolley;
import com.evvania.android.http.GsonRequest;
import com.google.gson.JsonObject;

public class AskAllContactsFragment extends Fragment {

    /**
     * Assigned in onCreateView and read in onStart, so the view must exist before the fragment
     * starts.
     */
    ProgressBar mProgress;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ask_all_contacts, container, false);
        mProgress = (ProgressBar) view.findViewById(R.id.onboarding_flow_progressBar);
        // The maximum is set once per view creation. The current step is set in onStart, so it
        // refreshes each time the fragment becomes visible.
        mProgress.setMax(EvvaniaApplication.getPrefsHelper().getWelcomeMaxStep());

        view.findViewById(R.id.add_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitAllShares();
            }
        });

        view.findViewById(R.id.service_skip_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Skipping still marks the improve-contacts step done before moving on, so the flow
                // does not return here.
                EvvaniaApplication.getPrefsHelper().setImproveContactsInviteDone(true);
                ((AskAllContactsActivity)getActivity()).proceed();
            }
        });
        
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        mProgress.setProgress(EvvaniaApplication.getPrefsHelper().getWelcomeCurrentStep());
    }

    private void submitAllShares() {
        // The dialog stays up until the success or error callback dismisses it through
        // safeDismissDialog.
        final ProgressDialog dialog = ProgressDialog.show(getActivity(), null, "Improving your contacts!");
        String url = "improve_contacts/all";
        // The response is parsed as a JsonObject but never read; only the fact of success decides
        // whether the flow advances.
        BVolley.iRq().add(
            new GsonRequest.SimpleGsonRequest(Method.POST,
                    url, null, null,
                    new BRequest.BListener<JsonObject>() {
                        @Override
                        public void onResponse(JsonObject response) {
                            BaseActivity.safeDismissDialog(dialog);
                            // Without an activity the user has left this screen already.
                            if (getActivity() != null) {
                                ((AskAllContactsActivity)getActivity()).proceed();
                            }
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            BaseActivity.safeDismissDialog(dialog);
                            // Using the application context lets the toast show even without this
                            // fragment's activity. The user stays on this screen and can tap
                            // add-all again.
                            Toast.makeText(EvvaniaApplication.getInstance(), "Error in sending, try again", Toast.LENGTH_SHORT).show();
                        }
                    }));
    }
}
