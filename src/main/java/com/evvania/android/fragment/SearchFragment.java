/*
 * Runs contact searches through a ContactSearchAdapter and shows the results in a grid. A loader
 * fragment covers the screen while a search runs, and an empty-state view appears when nothing
 * matches. search adds the loader and passes the query to the adapter. The adapter's loadFinished
 * callback removes the loader and shows either the grid or the empty view. setSelectionAction
 * makes the grid multiple-choice and adds a done item; completeAction collects the checked
 * contacts, runs the note or merge step, and then ends selection. Subclasses change the layout,
 * empty view, adapter and menu through the protected hooks.
 */
package com.evvania.android.fragment;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.evvania.android.EvvaniaApplication;
import com.evvania.android.Log;
import com.evvania.android.R;
import com.evvania.android.adapter.ContactSearchAdapter;
import com.evvania.android.helper.GsonHelper;
import com.evvania.android.http.BRequest;
import com.evvania.android.http.BVolley;
import com.evvania.android.http.GsonRequest;
import com.evvania.android.model.Contact;
import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Grid of contacts found by a search. Child 0 of the view switcher is the grid and child 1 the
 * empty state; a fading loader covers both until the first results arrive. In a selection mode the
 * grid is multiple-choice and the done item hands the checked contacts to the selection's action.
 */
public class SearchFragment extends Fragment implements ContactSearchAdapter.Listener {

    /**
     * What is done with the contacts checked in selection mode. The request code is used when
     * another screen is started to pick contacts for the action.
     */
    public enum SelectionAction implements Parcelable {
        /**
         * Each constant carries its own request code, which is restored with the constant rather
         * than written to the parcel.
         */
        NOTE(1000), SELECT(1001), MERGE(1002);

        /**
         * Restores a constant from its ordinal.
         */
        public static final Parcelable.Creator<SelectionAction> CREATOR = new Parcelable.Creator<SelectionAction>() {

            @Override
            public SelectionAction createFromParcel(Parcel parcel) {
                // The int read is an ordinal, so reordering the enum constants changes what is restored.
                // An out-of-range value throws.
                return SelectionAction.values()[parcel.readInt()];
            }

            @Override
            public SelectionAction[] newArray(int i) {
                return new SelectionAction[i];
            }
        };

        private final int requestCode;

        SelectionAction(int requestCode) {
            this.requestCode = requestCode;
        }

        public int getRequestCode() {
            return requestCode;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Only the ordinal is written; createFromParcel maps it back to the constant.
            dest.writeInt(ordinal());
        }
    }

    /**
     * Set in onCreate, so it exists before any view is created.
     */
    private ContactSearchAdapter adapter;
    protected GridView gridView;
    protected ViewSwitcher viewSwitcher;
    protected SelectionAction selectionAction;

    /**
     * When false, setSelectionAction is ignored and the grid never becomes multiple-choice.
     */
    private boolean allowsMultiAction = true;
    /**
     * When false, a tap on the empty view does nothing.
     */
    private boolean canRefresh = true;
    /**
     * When false, no loader is shown, either at view creation or for later searches.
     */
    private boolean withLoader = true;
    /**
     * The loader currently added. null means none is shown; showLoader and hideLoader rely on this
     * to add and remove it only once.
     */
    private Fragment loader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Created here, before any view, because subclasses configure the adapter in onCreate.
        setAdapter(createAdapter());
    }

    protected ContactSearchAdapter createAdapter() {
        // Called from onCreate, when getActivity is already set.
        return new ContactSearchAdapter(getActivity());
    }

    protected int getLayoutId() {
        return R.layout.fragment_search;
    }

    /**
     * Layout shown instead of the grid when a search finds nothing; 0 keeps the empty text of the
     * fragment layout.
     */
    protected int getViewFlipperLayout() {
        // Returning a layout id makes onCreateView swap that layout in as child 1.
        return 0;
    }

    /**
     * Wires the empty-state view: a tap searches again when refreshing is allowed.
     */
    protected void addOnClickMethod(View view) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (canRefresh) {
                    refresh();
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View ret = inflater.inflate(getLayoutId(), container, false);

        gridView = (GridView) ret.findViewById(R.id.gridview);
        viewSwitcher = (ViewSwitcher) ret.findViewById(R.id.viewSwitcher);

        // The custom layout replaces the switcher's second child at the same index, so child 1
        // remains the empty state.
        if (getViewFlipperLayout() != 0) {
            View emptyView = inflater.inflate(getViewFlipperLayout(), viewSwitcher, false);
            viewSwitcher.removeViewAt(1);
            viewSwitcher.addView(emptyView, 1);
        }
        // Wired after any swap, so the listener goes on the empty view actually shown.
        addOnClickMethod(viewSwitcher.getChildAt(1));

        // The adapter was set in onCreate, before the grid existed, so it is attached here.
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In a selection mode the grid itself toggles the tapped cell.
                if (!isSelecting()) {
                    Object item = getAdapter().getItem(position);
                    if (item instanceof Contact) {
                        ((Contact) item).openProfile(getActivity());
                    }
                }
            }
        });

        // The loader covers the grid from the start until the adapter reports its first load.
        if (withLoader) {
            showLoader();
        }

        return ret;
    }

    public ContactSearchAdapter getAdapter() {
        return adapter;
    }

    public void setAdapter(ContactSearchAdapter adapter) {
        this.adapter = adapter;
        adapter.setListener(this);
        adapter.registerReceivers(getActivity());
        // Before onCreateView there is no grid to attach to; onCreateView attaches the adapter
        // later.
        if (gridView != null) {
            gridView.setAdapter(adapter);
        }
    }

    public GridView getGridView() {
        return gridView;
    }

    public void search(String query) {
        showLoader();
        adapter.search(query);
    }

    public void search(Map<String, String> queryMap) {
        showLoader();
        adapter.search(queryMap);
    }

    public String getQuery() {
        return adapter.getQuery();
    }

    private void refresh() {
        // Repeats the last query, or searches with an empty one if no query was made.
        if (adapter.getQuery() != null) {
            search(adapter.getQuery());
        } else {
            search("");
        }
    }

    public void setAllowsMultiAction(boolean allowsMultiAction) {
        this.allowsMultiAction = allowsMultiAction;
    }

    public void setCanRefresh(boolean canRefresh) {
        this.canRefresh = canRefresh;
    }

    public void setWithLoader(boolean withLoader) {
        this.withLoader = withLoader;
    }

    private FragmentManager getLoaderFragmentManager() {
        return FragmentStrategy.getInstance().getChildFragmentManager(this);
    }

    private void showLoader() {
        // Returns early when loaders are off, the view or host isn't ready, or a loader is already
        // shown, so repeated searches add at most one loader.
        if (!withLoader || gridView == null || !isAdded() || loader != null) {
            return;
        }
        String tag = getString(R.string.fade_loader_fragment);
        FragmentManager fragmentManager = getLoaderFragmentManager();
        // The loader is kept, as an add still pending is not yet found by its tag.
        loader = fragmentManager.findFragmentByTag(tag);
        // A new loader is added only when none is found under the tag.
        if (loader == null) {
            loader = new FadeLoaderFragment();
            // commitAllowingStateLoss lets the loader be added even after the state was saved,
            // where a plain commit would throw.
            fragmentManager.beginTransaction()
                    .add(R.id.search_loader_fragment, loader, tag)
                    .commitAllowingStateLoss();
        }
    }

    private void hideLoader() {
        if (!isAdded() || loader == null) {
            return;
        }
        getLoaderFragmentManager().beginTransaction().remove(loader).commitAllowingStateLoss();
        // Cleared so the next search adds a new loader.
        loader = null;
    }

    @Override
    public void loadFinished(ContactSearchAdapter adapter) {
        hideLoader();
        if (viewSwitcher != null) {
            // Example: 0 results shows child 1, the empty view; 3 results shows child 0, the grid.
            viewSwitcher.setDisplayedChild(adapter.getCount() > 0 ? 0 : 1);
        }
    }

    public boolean isSelecting() {
        return selectionAction != null;
    }

    public void setSelectionAction(SelectionAction action) {
        if (!allowsMultiAction) {
            return;
        }
        selectionAction = action;
        // Multiple-choice mode makes the grid track checked positions, which getCheckedContacts
        // reads later.
        gridView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
        // The menu is rebuilt, so onCreateOptionsMenu now adds the done item.
        getActivity().invalidateOptionsMenu();
    }

    private void endSelection() {
        selectionAction = null;
        // Choices are cleared before the mode is turned off, so no old positions carry into the
        // next selection.
        gridView.clearChoices();
        gridView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
        // Cells keep their own checked state, so they are redrawn unchecked.
        gridView.invalidateViews();
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (isSelecting()) {
            createMenu(menu, inflater);
        }
    }

    protected void createMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.search_selecting, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The done item is acted on only while a selection is running.
        if (item.getItemId() == R.id.selecting_done && isSelecting()) {
            completeAction(selectionAction);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The contacts checked in the grid, in grid order. Positions of a grid that wraps the adapter
     * (headers, fillers) are skipped.
     */
    private List<Contact> getCheckedContacts() {
        List<Contact> ret = new ArrayList<>();
        // Holds positions with true or false values; only the true ones are taken.
        SparseBooleanArray checked = gridView.getCheckedItemPositions();
        ListAdapter gridAdapter = gridView.getAdapter();
        if (checked != null) {
            for (int i = 0; i < checked.size(); i++) {
                if (checked.valueAt(i)) {
                    // Example: checked {2: true, 5: false, 7: true} yields the items at positions
                    // 2 and 7.
                    Object item = gridAdapter.getItem(checked.keyAt(i));
                    if (item instanceof Contact) {
                        ret.add((Contact) item);
                    }
                }
            }
        }
        return ret;
    }

    protected void completeAction(SelectionAction action) {
        List<Contact> checkedContacts = getCheckedContacts();
        switch (action) {
            case NOTE:
                // With nothing checked, no note is asked for and selection simply ends.
                if (!checkedContacts.isEmpty()) {
                    askForNote(checkedContacts);
                }
                break;
            case SELECT:
            case MERGE:
                // SELECT and MERGE both pass the list to handleMerge, even when it is empty.
                handleMerge(checkedContacts);
                break;
        }
        // Skipped when the fragment is detached or the activity is finishing, because ending
        // selection uses the activity's menu.
        if (isAdded() && !getActivity().isFinishing()) {
            endSelection();
        }
    }

    /**
     * Receives the contacts picked for a merge or selection; screens that pick contacts for
     * another screen hand them on here.
     */
    protected void handleMerge(List<Contact> mergeList) {
    }

    private void askForNote(final List<Contact> contacts) {
        EditTextDialogFragment dialog = new EditTextDialogFragment(R.string.add_note, new EditTextDialogFragment.EditTextDialogListener() {
            @Override
            public void onTextReady(String note) {
                // Uses the contacts captured when done was tapped, even if the grid changes while
                // the dialog is open.
                addNoteAPI(contacts, note);
            }
        }, R.string.note_subtitle);
        dialog.show(getFragmentManager(), "note");
    }

    /**
     * Body for "contacts/notes": the same note added to every listed contact.
     */
    private static class NotePostBody {
        public List<String> ids = new ArrayList<>();
        public String body;
    }

    private void addNoteAPI(List<Contact> contacts, String note) {
        NotePostBody notePostBody = new NotePostBody();
        for (Contact contact : contacts) {
            // Example: three checked contacts give three ids and one body, sent in a single POST.
            notePostBody.ids.add(contact.getId());
        }
        notePostBody.body = note;
        // Serialized once here; getBody below sends these bytes.
        final String body = GsonHelper.defaultGson().toJson(notePostBody);

        // No parameters or headers are passed; the JSON body comes from getBody.
        BVolley.iRq().add(new GsonRequest.SimpleGsonRequest(Request.Method.POST, "contacts/notes", null, null, new BRequest.BListener<JsonObject>() {
            @Override
            public void onResponse(JsonObject response) {
                // The application context lets the toast show even if the fragment was detached by
                // the time the reply arrives.
                Toast.makeText(EvvaniaApplication.getInstance(), R.string.note_added, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("Failed to add note", error);
                Toast.makeText(EvvaniaApplication.getInstance(), R.string.note_failed, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            public String getBodyContentType() {
                return "application/json";
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    // UTF8 is a Java alias for UTF-8. If it were unsupported, the request's
                    // default body would be sent.
                    return body.getBytes("UTF8");
                } catch (UnsupportedEncodingException e) {
                    return super.getBody();
                }
            }
        });
    }
}
