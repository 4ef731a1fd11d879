/*
 * Reuses the contact detail screen to show the user's own profile. On first creation it asks the
 * host profile activity to run its profile and me loads. It hides the connect button and listens
 * for photo change broadcasts.
 */
package com.evvania.android.fragment;

import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evvania.android.R;
import com.evvania.android.activity.ContactActivity;
import com.evvania.android.activity.ProfileActivity;

public class ProfileFragment extends ContactFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Loads run only on a fresh start; after a recreation such as rotation the saved state is
        // non-null and no new requests are made. The casts require the host to be a
        // ProfileActivity.
        if (savedInstanceState == null) {
            ((ProfileActivity) getActivity()).loadProfileAPI();
            ((ProfileActivity) getActivity()).loadMeAPI();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View ret = super.onCreateView(inflater, container, savedInstanceState);

        View connectButton = ret.findViewById(R.id.connect_button);
        // Connecting to oneself makes no sense, so the inherited connect button is removed from
        // the layout.
        connectButton.setVisibility(View.GONE);


        // The receiver, inherited from the parent class, is registered each time the view is
        // created.
        getActivity().registerReceiver(broadcastReceiver,
                new IntentFilter(ContactActivity.ACTION_PHOTO_CHANGED));
        return ret;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void setEditing(boolean mode) {
        super.setEditing(mode);
        // The form helper may not exist yet when editing is toggled, so it is updated only once
        // present.
        if (contactFormHelper != null) {
            contactFormHelper.setEditing(mode);
        }
    }
}
