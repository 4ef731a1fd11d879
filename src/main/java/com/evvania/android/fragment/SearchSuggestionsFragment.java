/*
 * Shows a list of search suggestions under the action bar's auto-complete search field. On
 * creation it focuses that field and brings up the keyboard. Tapping a suggestion fills the field
 * with its value, closes the drop-down and asks the host search activity to run the search.
 */
package com.evvania.android.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evvania.android.R;
import com.evvania.android.activity.SearchActivity;
import com.evvania.android.adapter.SearchSuggestionAdapter;
import com.evvania.android.utils.ActionBarUtils;
import com.evvania.android.utils.KeyboardUtils;
import com.evvania.android.view.BAutoCompleteTextView;

public class SearchSuggestionsFragment extends Fragment {


    private BAutoCompleteTextView mAutoCompleteTextView;
    private SearchSuggestionAdapter mSearchSuggestionAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View ret = inflater.inflate(R.layout.fragment_search_suggestions, container, false);
        // The search field is not in this layout but is the action bar's custom view, so the
        // action bar must already hold it when this view is created.
        mAutoCompleteTextView = (BAutoCompleteTextView) ActionBarUtils.getCustomView(getActivity().getActionBar());
        mAutoCompleteTextView.requestFocus();
        // The keyboard is shown through a posted call, so it runs after the current pass rather
        // than immediately.
        KeyboardUtils.postShowKeyboard(mAutoCompleteTextView, true);

        mSearchSuggestionAdapter = new SearchSuggestionAdapter();
        ListView searchSuggestionsList = (ListView) ret.findViewById(R.id.search_list_view);
        searchSuggestionsList.setAdapter(mSearchSuggestionAdapter);

        searchSuggestionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SearchSuggestionAdapter.Suggestion suggestion = (SearchSuggestionAdapter.Suggestion) mSearchSuggestionAdapter.getItem(position);
                // The value goes into the field before the search starts so the text shown matches
                // the query being run.
                mAutoCompleteTextView.setText(suggestion.getValue());
                mAutoCompleteTextView.dismissDropDown();
                ((SearchActivity) getActivity()).doSearch(suggestion.getValue());
            }
        });

        // Loading happens after the adapter is attached to the list, so whatever it loads shows in
        // the list.
        mSearchSuggestionAdapter.loadSuggestions(getActivity());

        return ret;
    }


}
