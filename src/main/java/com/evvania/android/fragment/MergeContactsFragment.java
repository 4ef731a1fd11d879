/*
 * Specializes the contact search screen for picking contacts to merge. It swaps in the merge
 * search adapter and forces multi-select merge mode. When the user taps done it hands the chosen
 * contacts back to the calling activity as JSON. Control runs from the done menu item through the
 * inherited completeAction into handleMerge, which sets the result and finishes the activity.
 */
package com.evvania.android.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.AbsListView;

import com.evvania.android.R;
import com.evvania.android.activity.SelectContactsActivity;
import com.evvania.android.adapter.ContactSearchAdapter;
import com.evvania.android.adapter.MergeSearchAdapter;
import com.evvania.android.helper.GsonHelper;
import com.evvania.android.model.Contact;
import com.evvania.android.utils.ActionBarUtils;

import java.util.List;

public class MergeContactsFragment extends SearchFragment {


    @Override
    protected ContactSearchAdapter createAdapter() {
        return new MergeSearchAdapter(getActivity());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setSelectionAction(SelectionAction action) {
        // The passed action is ignored; this screen always runs in merge mode, whatever the caller
        // asks for.
        selectionAction = SelectionAction.MERGE;
        // Multiple choice mode lets the grid hold several checked contacts at once, which a merge
        // needs.
        gridView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        ActionBarUtils.setSearchActionBar(getActivity().getActionBar());
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        boolean handled = true;
        switch (menuItem.getItemId()) {
            case R.id.selecting_done:
                completeAction(SelectionAction.MERGE);
                break;
            default:
                handled = super.onOptionsItemSelected(menuItem);
                break;
        }
        return handled;
    }

    @Override
    protected void createMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.search_selecting, menu);
    }

    @Override
    protected void handleMerge(List<Contact> mergeList) {
        Intent retIntent = new Intent();
        // The whole list is serialized with the shared Gson setup so the caller can read it back
        // from the result extra; an empty list becomes an empty JSON array.
        String json = GsonHelper.defaultGson().toJson(mergeList);
        retIntent.putExtra(SelectContactsActivity.EXTRA_RESULT_JSON_STR, json);

        getActivity().setResult(Activity.RESULT_OK, retIntent);
        getActivity().finish();
    }
}
