/*
 * Shows the recently updated contacts by reusing SearchFragment with an adapter whose only change
 * is the "contacts/updated" path, and starts an empty search as soon as the view exists so the
 * grid fills without user input. The header count is set from outside through updateContactCount,
 * which needs onCreateView to have run first.
 */
package com.evvania.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvania.android.R;
import com.evvania.android.adapter.ContactSearchAdapter;

/**
 * Home grid of the recently updated contacts, under a header with the user's contact count.
 */
public class UpdatedContactsFragment extends SearchFragment {

    private TextView headerCount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate, before onCreateView builds the grid, so this grid is set up without
        // multi actions.
        setAllowsMultiAction(false);
    }

    @Override
    protected ContactSearchAdapter createAdapter() {
        return new UpdatedContactsAdapter(getActivity());
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_updatedcontacts;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View ret = super.onCreateView(inflater, container, savedInstanceState);
        // Kept for updateContactCount. It stays null until this line runs, so the count can only
        // be set once the view exists.
        headerCount = (TextView) ret.findViewById(R.id.header_count);
        // An empty query is sent at once, so loading starts when the view is created rather than
        // when the user types.
        search("");
        return ret;
    }

    /**
     * Shows the count with thousands grouped, as the home footer does.
     */
    public void updateContactCount(int count) {
        headerCount.setText(HomeFragment.getFormattedNumber(count));
    }

    private static class UpdatedContactsAdapter extends ContactSearchAdapter {

        public UpdatedContactsAdapter(Context context) {
            super(context);
        }

        @Override
        protected String getUrl() {
            // Relative endpoint path; it is the only thing this adapter changes from
            // ContactSearchAdapter.
            return "contacts/updated";
        }
    }
}
