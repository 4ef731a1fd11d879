/*
 * Lists the services of one contact, whose id comes from the
 * ContactFragment.SEARCH_MERGE_QUERY_EXTRA intent extra, and keeps the ids the user picks to
 * unmerge. The adapter gets a reference to this fragment through setServicesFragment, and the
 * public selection methods read and change the shared unmergedContactIds list. Tapping a row opens
 * ContactActivity for that row's contact, passed as JSON.
 */
package com.evvania.android.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evvania.android.R;
import com.evvania.android.activity.ContactActivity;
import com.evvania.android.adapter.UnmergeServiceAdapter;
import com.evvania.android.model.Contact;

import java.util.ArrayList;

public class UnmergeServicesFragment extends Fragment {
    private UnmergeServiceAdapter adapter;
    private ListView listView;
    private String contactId;
    /**
     * Kept free of duplicates by the guards in addUnmergeService; order is the order ids were
     * added.
     */
    private ArrayList<String> unmergedContactIds = new ArrayList<>();

    private final AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

            Intent intent = new Intent(getActivity(), ContactActivity.class);
            Contact clickedContact = adapter.getItem(position);
            String contactJson = clickedContact.toJsonString();

            // Marks the opened contact as not the user's own profile.
            intent.putExtra(ContactActivity.EXTRA_IS_PROFILE, false);
            intent.putExtra(ContactActivity.EXTRA_CONTACT_JSON, contactJson);
            getActivity().startActivity(intent);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View ret = inflater.inflate(R.layout.fragment_services, container, false);

        listView = (ListView) ret.findViewById(R.id.services_listView);
        // May be null when the extra is missing; it is passed to the adapter unchanged.
        contactId = getActivity().getIntent().getStringExtra(ContactFragment.SEARCH_MERGE_QUERY_EXTRA);

        adapter = new UnmergeServiceAdapter(getActivity(), contactId);
        adapter.setServicesFragment(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(onItemClickListener);

        return ret;
    }

    /**
     * Returns the live list rather than a copy, so changes by the caller change the selection.
     */
    public ArrayList<String> getUnmergedContactIds() {
        return unmergedContactIds;
    }

    public boolean isServiceSelected(String contactId) {
        return unmergedContactIds.contains(contactId);
    }

    public void removeUnmergeService(String contactId) {
        // ArrayList.remove(Object) removes only the first equal entry, which is enough because
        // adds never create duplicates.
        if (isServiceSelected(contactId)) {
            unmergedContactIds.remove(contactId);
        }
    }
    public void addUnmergeService(String contactId) {
        // The check keeps each id in the list at most once; adding an id twice leaves one entry.
        if (!isServiceSelected(contactId)) {
            unmergedContactIds.add(contactId);
        }
    }
}
