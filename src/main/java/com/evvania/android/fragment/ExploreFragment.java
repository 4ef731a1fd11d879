/*
 * Shows a list of contact groups loaded by an ExploreAdapter and opens the group the user taps.
 * The adapter is built once in onCreate and registers this fragment as its listener, so
 * loadStarted, loadFinished and loadFailed flip the ViewSwitcher between the loader (child 0) and
 * the list (child 1). onCreateView wires the adapter to the ListView and starts the first load. A
 * tapped group of type "search" opens SearchActivity in the app, and any other group is passed to
 * the system as an ACTION_VIEW URI. refresh uses listView, so it only works after onCreateView has
 * run.
 */
package com.evvania.android.fragment;

import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.evvania.android.R;
import com.evvania.android.activity.BaseActivity;
import com.evvania.android.activity.SearchActivity;
import com.evvania.android.adapter.ExploreAdapter;
import com.evvania.android.model.ContactGroup;

public class ExploreFragment extends Fragment implements ExploreAdapter.Listener {

    private ViewSwitcher viewSwitcher;
    private ExploreAdapter adapter;
    private ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created here rather than in onCreateView, so the same adapter and its data outlive a
        // rebuilt view, and each new view reuses it.
        adapter = new ExploreAdapter(getActivity());
        adapter.setListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_explore, container,
                false);

        listView = (ListView) view.findViewById(R.id.listViewExplore);

        // Footer is inflated with a null parent and added before setAdapter; older ListView
        // versions reject addFooterView after an adapter is set. It holds no group, so it takes
        // no taps.
        View footerDummyView = inflater.inflate(R.layout.fragment_home, null);
        listView.addFooterView(footerDummyView, null, false);

        viewSwitcher = (ViewSwitcher) view.findViewById(R.id.viewSwitcher);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ContactGroup group = (ContactGroup) parent.getItemAtPosition(position);
                String url = group.getNativeUrl();
                // Groups without a native URL ignore taps.
                if (url != null) {
                    // "search" groups stay in the app: their URL is handed to SearchActivity as a
                    // URI, and the title travels as an extra.
                    if (group.getType().equals("search")) {
                        Uri uriForSearchActivity = Uri.parse(url);
                        Intent exploreSearchIntent = SearchActivity.getExploreGroupIntent(
                                getActivity(), uriForSearchActivity);
                        exploreSearchIntent.putExtra(BaseActivity.EXTRA_TITLE, group.getTitle());
                        startActivity(exploreSearchIntent);
                    } else {
                        Uri uri = Uri.parse(url);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.putExtra(BaseActivity.EXTRA_TITLE, group.getTitle());
                        intent.setData(uri);

                        // If no installed app handles the URI, the tap shows a toast instead of
                        // crashing with ActivityNotFoundException.
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(getActivity(),
                                    "No Activity found for url:" + url, Toast.LENGTH_LONG).show();
                        }
                    }
                }


            }

        });

        adapter.loadApi(true);

        return view;
    }

    /**
     * Reloads through the adapter, then sets it on the list again, which puts the list back at its
     * top.
     */
    public void refresh() {
        adapter.loadApi(false);
        listView.setAdapter(adapter);
    }

    public void showLoader() {
        viewSwitcher.setDisplayedChild(0);
    }

    public void showContent() {
        viewSwitcher.setDisplayedChild(1);
    }

    @Override
    public void loadFinished(ExploreAdapter adapter) {
        showContent();
    }

    @Override
    public void loadFailed(ExploreAdapter adapter) {
        // A failed load also shows the content, so the spinner never stays up after an error.
        showContent();
    }

    @Override
    public void loadStarted(ExploreAdapter adapter) {
        showLoader();
    }

}
