/*
 * Shows the user's share requests in a list, or an empty-state panel (picture, text and a button
 * that opens SharingAppActivity) when there are none. The adapter is made in onCreate, so it
 * outlives any single view; onCreateView asks it for the next page, inflates the layout, gives the
 * adapter this fragment and registers a DataSetObserver. That observer switches between the two
 * states with setViewRequests and setNoViewRequests whenever the adapter reports a change. Until
 * the first change, the layout's own default visibility applies.
 */
package com.evvania.android.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evvania.android.R;
import com.evvania.android.activity.SharingAppActivity;
import com.evvania.android.adapter.ShareRequestAdapter;

public class ShareRequestFragment extends Fragment {

    private ShareRequestAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Made here rather than in onCreateView so the loaded requests stay with the fragment when
        // its view is recreated.
        this.adapter = new ShareRequestAdapter(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        // Each view creation asks for another page; what it loads reaches the screen through the
        // observer registered below.
        adapter.loadNextPage();
        final View ret = inflater.inflate(R.layout.fragment_share_request, container, false);

        Button nobutton = (Button) ret.findViewById(R.id.no_request_button);
        nobutton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), SharingAppActivity.class);
                ShareRequestFragment.this.startActivity(intent);
            }
        });

        adapter.setFragment(this);

        // Captures ret, the view inflated in this call. Example: if the adapter reports a change
        // with a count of 0, the picture, text and button become visible and the list is hidden.
        DataSetObserver dataSetObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                if (adapter.getCount() == 0) {
                    setNoViewRequests(ret);
                } else {
                    setViewRequests(ret);
                }
            }
        };
        adapter.registerDataSetObserver(dataSetObserver);

        ListView listView = (ListView) ret.findViewById(R.id.listViewShareRequest);
        listView.setAdapter(adapter);
        return ret;
    }

    /**
     * Needs the fragment's root view, since all four ids are looked up inside it;
     * setNoViewRequests sets exactly the opposite visibilities.
     */
    public void setViewRequests(View view) {
        ImageView imageView = (ImageView) view.findViewById(R.id.no_request_picture);
        imageView.setVisibility(View.GONE);

        TextView textView = (TextView) view.findViewById(R.id.no_request_text);
        textView.setVisibility(View.GONE);

        Button button = (Button) view.findViewById(R.id.no_request_button);
        button.setVisibility(View.GONE);

        ListView listView = (ListView) view.findViewById(R.id.listViewShareRequest);
        listView.setVisibility(View.VISIBLE);
    }

    public void setNoViewRequests(View view) {
        ImageView imageView = (ImageView) view.findViewById(R.id.no_request_picture);
        imageView.setVisibility(View.VISIBLE);

        TextView textView = (TextView) view.findViewById(R.id.no_request_text);
        textView.setVisibility(View.VISIBLE);

        Button button = (Button) view.findViewById(R.id.no_request_button);
        button.setVisibility(View.VISIBLE);

        ListView listView = (ListView) view.findViewById(R.id.listViewShareRequest);
        listView.setVisibility(View.GONE);
    }
}
