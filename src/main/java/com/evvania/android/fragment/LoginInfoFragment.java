/*
 * Shows the fixed login info layout and holds no state or behaviour beyond inflating it.
 */
package com.evvania.android.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evvania.android.R;

/**
 * Login Info
 */
public class LoginInfoFragment extends Fragment {

	public LoginInfoFragment() {
		
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_info_login, container,
                false);
    }
    
}
