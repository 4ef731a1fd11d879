/*
 * Search screen that uses the connections layout and starts SharingAppActivity from its
 * no-connections button.
 */
package com.evvania.android.fragment;

import android.content.Intent;
import android.view.View;

import com.evvania.android.R;
import com.evvania.android.activity.SharingAppActivity;

public class ConnectionsFragment extends SearchFragment {

    @Override
    protected int getViewFlipperLayout() {
        return R.layout.connections_layout;
    }

    @Override
    protected void addOnClickMethod(View view) {
        // This lookup works only for a view inflated from connections_layout, which holds
        // no_connections_button.
        view.findViewById(R.id.no_connections_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SharingAppActivity.class);
                startActivity(intent);
            }
        });
    }
}
