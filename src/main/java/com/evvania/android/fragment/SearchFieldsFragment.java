/*
 * Shows search results grouped by contact field, with a sticky header per field. Its adapter is
 * created once and kept so the options menu can ask whether the results cover a single field.
 * Tapping a field header starts a new search activity narrowed to that field, carrying the current
 * query along.
 */
package com.evvania.android.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.evvania.android.R;
import com.evvania.android.activity.SearchActivity;
import com.evvania.android.adapter.ContactFieldsAdapter;
import com.evvania.android.adapter.ContactSearchAdapter;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

public class SearchFieldsFragment extends SearchFragment {

    /**
     * Extra key under which the current query is passed to the search activity launched from a
     * header.
     */
    public static final String ARGS_QUERY = "query";
    private ContactFieldsAdapter mFieldsAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        setAllowsMultiAction(true);
    }

    @Override
    protected ContactSearchAdapter createAdapter() {
        // The adapter is kept in a field as well as returned because onCreateOptionsMenu needs its
        // field-specific methods.
        mFieldsAdapter = new ContactFieldsAdapter(getActivity());
        return mFieldsAdapter;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_search_fields;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View ret = super.onCreateView(inflater, container, savedInstanceState);

        // Header clicks exist only when the layout supplies the sticky headers grid; any other
        // grid type gets no header listener.
        if (gridView instanceof StickyGridHeadersGridView) {
            ((StickyGridHeadersGridView) getGridView()).setOnHeaderClickListener(new StickyGridHeadersGridView.OnHeaderClickListener() {
                @Override
                public void onHeaderClick(AdapterView<?> parent, View view, long id) {
                    // Making the grid focusable and requesting focus pulls focus off whatever held
                    // it before the new activity starts.
                    gridView.setFocusableInTouchMode(true);
                    gridView.setFocusable(true);
                    gridView.requestFocus();
                    Intent intent = new Intent(getActivity(), SearchActivity.class);
                    // The header id passed by the grid is cast to int and used to look up which
                    // field that header stands for.
                    ContactFieldsAdapter.ContactFieldsResponseField field = ((ContactFieldsAdapter) getAdapter()).getContactFieldsResponse((int) id);
                    intent.putExtra(SearchActivity.EXTRA_FIELD, field.field);
                    intent.putExtra(SearchActivity.EXTRA_SEARCH_MODE, SearchActivity.SEARCH_MODE_MULTI_CATEGORY);
                    intent.putExtra(ARGS_QUERY, getQuery());
                    intent.setAction(Intent.ACTION_SEARCH);
                    startActivity(intent);
                }
            });
        }

        return ret;
    }

        @Override
        public void onCreateOptionsMenu (Menu menu, MenuInflater inflater){
            super.onCreateOptionsMenu(menu, inflater);
            // The multi note item is hidden unless the results cover a single field; this needs
            // the parent's menu to contain that item and createAdapter to have run first.
            if (!mFieldsAdapter.isSingleField()) {
                menu.findItem(R.id.multi_note).setVisible(false);
        }
    }

}
