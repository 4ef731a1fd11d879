/*
 * Inflates the logo screen layout and turns its sign-in text into an underlined link that opens
 * the sign-in activity from the host activity.
 */
package com.evvania.android.fragment;

import android.app.Fragment;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvania.android.R;
import com.evvania.android.activity.SignInActivity;

public class LoginLogoFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_logo_login, container, false);
        TextView signIn = (TextView) v.findViewById(R.id.signIn);
        // OR-ing the underline flag into the existing flags keeps whatever paint flags the layout
        // already set instead of replacing them.
        signIn.setPaintFlags(signIn.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        signIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SignInActivity.callMe(getActivity());
            }
        });

        return v;
    }
}
