/*
 * Hosts the contact search screen and swaps one of two results fragments into a frame: a
 * single-category list or a multi-category field list. onCreate reads the launching intent to
 * choose the mode and title. An ACTION_SEARCH intent takes its settings from extras or the data
 * URI. Any other launch counts as a new search, which gets an editable autocomplete box in the
 * action bar. onStart runs the intent's search once, and every doSearch rebuilds the fragment and
 * passes it the query. The search box switches modes on submit and on collapse, and a posted
 * runnable moves focus off the box after each change.
 */
package com.evvania.android.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.TextView;

import com.evvania.android.R;
import com.evvania.android.adapter.AutocompleteAdapter;
import com.evvania.android.adapter.ContactFieldsAdapter;
import com.evvania.android.fragment.SearchFieldsFragment;
import com.evvania.android.fragment.SearchFragment;
import com.evvania.android.model.Contact;
import com.evvania.android.util.BUtil;
import com.evvania.android.utils.ActionBarUtils;
import com.evvania.android.utils.Analytics;
import com.evvania.android.utils.KeyboardUtils;
import com.evvania.android.view.BAutoCompleteTextView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;

public class SearchActivity extends BaseActivity {
    /**
     * Search mode passed to this activity.
     */
    public static final String EXTRA_SEARCH_MODE = "mode";
    /**
     * These are the only two values doSearch acts on; any other mode, including null, shows and
     * searches no fragment.
     */
    public static final String SEARCH_MODE_MULTI_CATEGORY = "multiCategoryMode";
    public static final String SEARCH_MODE_SINGLE_CATEGORY = "singleCategoryMode";
    /**
     * Saves search string
     */
    public static final String EXTRA_QUERY = "query";
    /**
     * Names a field to preselect; getSearchFieldsFragment applies it to the adapter on every
     * lookup, not just once.
     */
    public static final String EXTRA_FIELD = "field";
    /**
     * True only when the launch was not ACTION_SEARCH; only then does onCreateOptionsMenu build
     * the expandable autocomplete box.
     */
    private boolean isNewSearch;
    /**
     * Makes the intent-driven search in onStart run once: setFlags clears it on the first
     * doSearch, so returning to the foreground does not reset the results.
     */
    private boolean isFirstTimeSearch;
    /**
     * Decides what collapsing the search box does: after an empty last search it finishes the
     * activity, otherwise it resets to an empty single-category search.
     */
    private boolean isEmptySearch;

    /**
     * Sets ACTION_SEARCH so onCreate takes the intent-driven branch; with no EXTRA_QUERY,
     * getQueryAndSearch later turns this URI into a query map.
     */
    public static Intent getIntentForQueryAndMode(final Context context, final Uri modeUri, final String mode){
        final Intent intent = new Intent(context, SearchActivity.class);
        intent.setAction(Intent.ACTION_SEARCH);
        intent.putExtra(EXTRA_SEARCH_MODE, mode);
        intent.setData(modeUri);
        return intent;
    }

    /**
     * Targets ExploreGroupActivity rather than this class, always in single-category mode with the
     * URI as data.
     */
    public static Intent getExploreGroupIntent(final Context context, final Uri uri){
        final Intent intent = new Intent(context, ExploreGroupActivity.class);
        intent.putExtra(EXTRA_SEARCH_MODE, SEARCH_MODE_SINGLE_CATEGORY);
        intent.setData(uri);
        return intent;
    }

    /**
     * Loaded in onCreate; replaceFragment adds each new fragment under this tag and both getters
     * find it by the same tag, so only the current results fragment is ever addressed.
     */
    private String tag;
    private BAutoCompleteTextView autoCompleteTextView;
    private String mode;

    @Override
    protected void onStop() {
        super.onStop();
        Analytics.USAGE.SEARCH_PAGE_HIDE.trackEvent(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tag = getResources().getString(R.string.search_tag);
        isFirstTimeSearch = true;
        setContentView(R.layout.activity_search);
        ActionBarUtils.setLightTextActionBar(getActionBar(), getString(R.string.contacts_title));

        String query = null;
        final Intent intent = getIntent();

        // Title precedence is EXTRA_TITLE, then the URL-decoded query extra, then the URI's title
        // parameter; setTitle then applies its own underscore and decode step on top.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            //find mode
            isNewSearch = false;
            mode = intent.getStringExtra(EXTRA_SEARCH_MODE);
            if (intent.hasExtra(EXTRA_TITLE)) {
                final String title = intent.getStringExtra(EXTRA_TITLE);
                setTitle(title);
            } else if (intent.hasExtra(EXTRA_QUERY)) {
                query = intent.getStringExtra(EXTRA_QUERY);
                try {
                    // If UTF-8 is reported unsupported, the title simply stays unchanged.
                    setTitle(URLDecoder.decode(query, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }else if(intent.getData() != null){
                final Uri uri = intent.getData();
                if(intent.hasExtra(EXTRA_TITLE)) {
                    setTitle(intent.getStringExtra(EXTRA_TITLE));
                }else if(uri.getQueryParameter("title") != null){
                    setTitle(uri.getQueryParameter("title"));
                }
            }
        }else{
            isNewSearch = true;
            if (intent.hasExtra(EXTRA_SEARCH_MODE)) {
                mode = intent.getStringExtra(EXTRA_SEARCH_MODE);
            }else{
                mode = SEARCH_MODE_SINGLE_CATEGORY;
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.USAGE.SEARCH_PAGE_SHOW.trackEvent(this);
        getQueryAndSearch();
    }

    private void getQueryAndSearch() {
        final Intent intent = getIntent();
        // The query extra wins over the data URI; with neither, an empty search still runs so a
        // fragment gets placed.
        if (isFirstTimeSearch) {
            if (intent.hasExtra(EXTRA_QUERY)) {
                final String query = intent.getStringExtra(EXTRA_QUERY);
                doSearch(query);
            }else if(intent.getData() != null){
                final Uri uri = intent.getData();
                doSearch(BUtil.getQueryMap(uri));
            }else{
                doSearch("");
            }
        }
    }

    /**
     * Only the two search layout ids map to fragments. Any loader fragment is removed in the same
     * transaction so that it does not stay over the results.
     */
    private void replaceFragment(int resourceId) {
        final FragmentManager fragmentManager = getFragmentManager();
        Fragment frag = null;

        if (resourceId == R.layout.fragment_search) {
            frag = new SearchFragment();
        }
        if (resourceId == R.layout.fragment_search_fields) {
            frag = new SearchFieldsFragment();
        }

        FragmentTransaction transaction = fragmentManager.beginTransaction();

        //Remove the loader fragment if present
        Fragment fragmentToRemove =
                fragmentManager.findFragmentByTag(getString(R.string.fade_loader_fragment));
        if (fragmentToRemove != null) {
            transaction.remove(fragmentToRemove);
        }

        transaction.replace(R.id.search_fragment_frame, frag, tag);
        transaction.commit();
        // Runs the commit at once, so the findFragmentByTag call that doSearch makes right after
        // this returns sees the new fragment.
        getFragmentManager().executePendingTransactions();
        handleFocus();
    }

    /**
     * Created during construction on the main thread, so posted work runs there after the current
     * transaction and menu work finish.
     */
    private Handler handler = new Handler();
    private Runnable focusRunnable = new Runnable() {
        @Override
        public void run() {
            // Does nothing until onCreateOptionsMenu has created the box. It closes the
            // suggestions, hides the keyboard and hands focus to the layout so the box does not
            // take it back.
            if (autoCompleteTextView != null) {
                autoCompleteTextView.dismissDropDown();
                autoCompleteTextView.clearFocus();
                KeyboardUtils.showKeyboard(autoCompleteTextView, false);
                findViewById(R.id.search_layout).requestFocus();
            }
        }
    };

    public void handleFocus() {
        handler.post(focusRunnable);
    }

    /**
     * Converts _'s to ' 's
     * @param title
     */
    @Override
    public void setTitle(CharSequence title) {
        final String spacedTitle = title.toString().replace("_", " ");
        final String decodedTitle = Uri.decode(spacedTitle);
        super.setTitle(decodedTitle);
    }

    /**
     * Every call builds a fresh fragment for the current mode before handing it the query, so
     * earlier results are discarded.
     */
    public void doSearch(final String query) {
        Analytics.USAGE.SEARCH_PAGE_DO_SEARCH.trackEvent(this);
        setFlags(query);

        if (SEARCH_MODE_MULTI_CATEGORY.equals(mode)) {
            replaceFragment(R.layout.fragment_search_fields);
            getSearchFieldsFragment().search(query);
        } else if (SEARCH_MODE_SINGLE_CATEGORY.equals(mode)) {
            replaceFragment(R.layout.fragment_search);
            getSearchFragment().search(query);
        }
    }

    private void setFlags(final String query) {
        isFirstTimeSearch = false;
        isEmptySearch = TextUtils.isEmpty(query);
    }

    /**
     * An empty map counts as an empty search. Otherwise emptiness follows the q entry, so a map
     * without q counts as empty too. Unlike the String overload, this one records no analytics
     * event.
     */
    public void doSearch(final Map<String, String> queryParams) {
        setFlags(queryParams.size() == 0 ? "" : queryParams.get("q"));

        if (SEARCH_MODE_MULTI_CATEGORY.equals(mode)) {
            replaceFragment(R.layout.fragment_search_fields);
            getSearchFieldsFragment().search(queryParams);
        } else if (SEARCH_MODE_SINGLE_CATEGORY.equals(mode)) {
            replaceFragment(R.layout.fragment_search);
            getSearchFragment().search(queryParams);
        }
    }

    /**
     * Casts the tagged fragment, so it must only be called in multi-category mode, after
     * replaceFragment.
     */
    private SearchFieldsFragment getSearchFieldsFragment() {
        SearchFieldsFragment frag = (SearchFieldsFragment)
                getFragmentManager().findFragmentByTag(tag);
        if (getIntent().hasExtra(EXTRA_FIELD)) {
            ((ContactFieldsAdapter)frag.getAdapter()).setSelectedField(getIntent().getStringExtra(EXTRA_FIELD));
        }
        return frag;
    }

    private SearchFragment getSearchFragment() {
        return (SearchFragment)
                getFragmentManager().findFragmentByTag(tag);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu is inflated while the results fragment is selecting.
        if (!getSearchFragment().isSelecting()) {
            if (isNewSearch) {
                getMenuInflater().inflate(R.menu.new_search, menu);
                MenuItem searchItem = menu.findItem(R.id.menu_search);
                autoCompleteTextView = (BAutoCompleteTextView) searchItem.getActionView()
                        .findViewById(R.id.autocomplete_textview);
                autoCompleteTextView.setAdapter(new AutocompleteAdapter(this));
                autoCompleteTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                            // A keyboard submit always switches to multi-category mode before
                            // searching.
                            mode = SEARCH_MODE_MULTI_CATEGORY;
                            doSearch(v.getEditableText().toString());
                            return true;
                        }
                        return false;
                    }
                });
                autoCompleteTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(final AdapterView<?> parent, final View view,
                                            final int position, final long id) {
                        // A Contact suggestion opens its profile directly; a SearchToken fills the
                        // box and searches its value in the current mode.
                        final Object item = parent.getAdapter().getItem(position);
                        if (item instanceof Contact) {
                            final Contact contact = (Contact) item;
                            contact.openProfile(SearchActivity.this);
                        } else if (item instanceof AutocompleteAdapter.SearchToken) {
                            final AutocompleteAdapter.SearchToken searchToken = (AutocompleteAdapter.SearchToken) item;
                            autoCompleteTextView.setText(searchToken.value);
                            doSearch(searchToken.value);
                        }
                    }
                });
                searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionExpand(final MenuItem item) {
                        autoCompleteTextView.requestFocus();
                        KeyboardUtils.postShowKeyboard(autoCompleteTextView, true);
                        return true;
                    }

                    @Override
                    public boolean onMenuItemActionCollapse(final MenuItem item) {
                        // Returning false blocks the collapse itself. After a non-empty search the
                        // screen resets to an empty single-category search; if no non-empty search
                        // was run, the activity finishes instead.
                        autoCompleteTextView.setText("");
                        handleFocus();
                        if (!isEmptySearch) {
                            mode = SEARCH_MODE_SINGLE_CATEGORY;
                            doSearch("");
                        } else {
                            finish();
                        }
                        return false;
                    }
                });
                // Expanded at once, so a new search opens with the box focused and the keyboard
                // shown.
                searchItem.expandActionView();
            }
            // Inflated for both new and intent-driven searches whenever the fragment is not
            // selecting.
            getMenuInflater().inflate(R.menu.multi_note, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onMenuItemSelected(final int featureId, final MenuItem item) {
        // Puts the tagged SearchFragment into NOTE selection mode, then moves focus off the search
        // box.
        if (item.getItemId() == R.id.multi_note) {
            final SearchFragment searchFragment = (SearchFragment)
                    getFragmentManager().findFragmentByTag(tag);
            searchFragment.setSelectionAction(SearchFragment.SelectionAction.NOTE);
            handleFocus();
            return true;
        }
        return super.onMenuItemSelected(featureId, item);
    }
}
