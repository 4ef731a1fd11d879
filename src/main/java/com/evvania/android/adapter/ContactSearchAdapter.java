/*
 * Backs a grid of contact cells with a list that grows one server page at a time. search clears
 * the state and calls loadNextPage, which sends GET search with q, the extra filters, page and
 * per_page. Each response is appended and may chain further pages up to maxPageLoadCount, and
 * getView starts the next page when the last cell is drawn. Two broadcast receivers keep the list
 * in step with other screens, removing deleted contacts and updating changed photos, but only
 * after registerReceivers.
 */
package com.evvania.android.adapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.evvania.android.Log;
import com.evvania.android.R;
import com.evvania.android.activity.ContactActivity;
import com.evvania.android.fragment.ContactFragment;
import com.evvania.android.helper.GsonHelper;
import com.evvania.android.http.BRequest;
import com.evvania.android.http.BVolley;
import com.evvania.android.http.GsonRequest;
import com.evvania.android.model.Contact;
import com.evvania.android.view.ContactImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Grid of contacts returned by a paged search. A search is the query "q" and/or a map of extra
 * parameters (for example filters[employment.company]); pages of perPage contacts are appended as
 * the grid scrolls to its end.
 */
public class ContactSearchAdapter extends BaseAdapter {

    /**
     * Told when a search (its first pages) has been loaded, or has failed.
     */
    public interface Listener {
        void loadFinished(ContactSearchAdapter adapter);
    }

    protected Context context;
    protected Listener listener;
    protected String query;
    protected Map<String, String> queryMap;
    /**
     * Number of pages already appended; the next request asks for currPage + 1, so the first
     * request asks for page 1.
     */
    protected int currPage = 0;
    protected int perPage = 30;
    /**
     * Blocks a second request while one is pending; it is cleared on success, on error and by
     * clear.
     */
    protected boolean currentlyLoading = false;
    /**
     * Set when a page comes back shorter than perPage; it stops further paging until clear.
     */
    protected boolean fullyLoaded = false;
    protected List<Contact> mContacts = new ArrayList<>();

    private boolean allowInfiniteScroll = true;
    private boolean showContactInfo = true;
    /**
     * Pages loaded one after another right after a search; 0 loads just the first page.
     */
    private int maxPageLoadCount = 0;
    /**
     * The request in flight, kept so clear can cancel it; Volley does not deliver a cancelled
     * request's response, so a stale page cannot land in a new search.
     */
    private Request<?> currentRequest;

    /**
     * Takes the changed contact from the broadcast and puts its primary photo on the same contact
     * in the grid.
     */
    protected BroadcastReceiver photoChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String contactString = intent.getStringExtra(ContactActivity.EXTRA_CONTACT_JSON);
            if (contactString == null) {
                return;
            }
            Contact changed = Contact.fromJson(contactString);
            // Matching uses Contact's equals, so the broadcast copy finds the grid's own instance;
            // only the photo is copied, and the rest of the grid entry stays as loaded.
            int index = mContacts.indexOf(changed);
            if (index >= 0) {
                mContacts.get(index).setPrimaryPhoto(changed.getPrimaryPhoto());
                notifyDataSetChanged();
            }
        }
    };

    /**
     * Removes the contact whose JSON comes with the delete broadcast.
     */
    private BroadcastReceiver deleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String deletedContact = intent.getStringExtra(ContactActivity.EXTRA_DELETED_CONTACT);
            if (deletedContact != null) {
                removeContactFromList(deletedContact);
            }
        }
    };

    public ContactSearchAdapter(Context context) {
        this.context = context;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Until this is called, the grid ignores deletions and photo changes made on other screens.
     */
    public void registerReceivers(Context context) {
        context.registerReceiver(deleteReceiver, new IntentFilter(ContactFragment.ACTION_DELETE_CONTACT));
        context.registerReceiver(photoChangedReceiver, new IntentFilter(ContactActivity.ACTION_PHOTO_CHANGED));
    }

    public String getQuery() {
        return query;
    }

    /**
     * Starts a new search for the text query; the earlier results and any page still loading are
     * dropped.
     */
    public void search(String query) {
        clear();
        this.query = query;
        this.queryMap = null;
        loadNextPage();
    }

    /**
     * Starts a new search with these request parameters; a "q" among them is also the query.
     */
    public void search(Map<String, String> queryMap) {
        // The map is copied so the caller's map is left untouched; q is taken out here and put
        // back by loadNextPage. For example, q=anna plus one filter becomes query anna and a
        // one-entry map.
        clear();
        this.query = queryMap.get("q");
        this.queryMap = new HashMap<>(queryMap);
        this.queryMap.remove("q");
        loadNextPage();
    }

    protected String getUrl() {
        return "search";
    }

    /**
     * Builds the parameters fresh each time: filters first, then q, then paging. With currPage 2
     * and perPage 30 it asks for page 3 with per_page 30, that is, results 61 to 90.
     */
    protected void loadNextPage() {
        Map<String, String> params = new HashMap<>();

        if (queryMap != null) {
            params.putAll(queryMap);
        }
        if (query != null) {
            params.put("q", query);
        }

        params.put("page", Integer.toString(currPage + 1));
        params.put("per_page", Integer.toString(perPage));

        currentlyLoading = true;
        // Volley needs a Class for the response type, so the raw List class is cast to the generic
        // one; the actual parsing happens in parseNetworkResponse below.
        @SuppressWarnings("unchecked")
        Class<List<Contact>> listClass = (Class<List<Contact>>) (Class<?>) List.class;
        currentRequest = new GsonRequest<List<Contact>>(
                Request.Method.GET,
                getUrl(),
                listClass,
                null,
                params,
                new BRequest.BListener<List<Contact>>() {
                    @Override
                    public void onResponse(List<Contact> contacts) {
                        currentlyLoading = false;
                        currentRequest = null;
                        mContacts.addAll(contacts);
                        currPage++;
                        // A page shorter than perPage is the last one.
                        fullyLoaded = contacts.size() < perPage;
                        notifyDataSetChanged();

                        // With maxPageLoadCount 3, a search loads pages 1, 2 and 3 back to back
                        // and tells the listener only after the third, or earlier if a short page
                        // ends the results. With the default of 0 this condition is false after
                        // the first page.
                        if (!fullyLoaded && currPage < maxPageLoadCount) {
                            loadNextPage();
                        } else if (listener != null) {
                            listener.loadFinished(ContactSearchAdapter.this);
                        }
                    }

                    // currPage is unchanged, so reaching the end of the grid again retries the
                    // same page.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("Failed to load contacts", error);
                        currentlyLoading = false;
                        currentRequest = null;
                        if (listener != null) {
                            listener.loadFinished(ContactSearchAdapter.this);
                        }
                    }
                }) {
            @Override
            protected Response<List<Contact>> parseNetworkResponse(NetworkResponse response) {
                try {
                    // The body is decoded with the charset from the response headers. A null list
                    // from the helper becomes empty, which also marks the search fully loaded,
                    // since 0 is less than perPage.
                    String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                    List<Contact> contacts = GsonHelper.listOfContacts(json);
                    if (contacts == null) {
                        contacts = new ArrayList<>();
                    }
                    return Response.success(contacts, HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception e) {
                    return Response.error(new ParseError(e));
                }
            }
        };
        BVolley.iRq().add(currentRequest);
    }

    /**
     * True when the cell at position is the last one and more pages may follow.
     */
    protected boolean shouldLoadNewPage(int position) {
        // With perPage 30, drawing position 29 after page 1 loads page 2. With maxPageLoadCount 2
        // and currPage 2, no more pages are requested; a value of 0 or less means no limit.
        return allowInfiniteScroll && !fullyLoaded && !currentlyLoading && position == getCount() - 1
                && (maxPageLoadCount <= 0 || currPage < maxPageLoadCount);
    }

    public void clear() {
        if (currentRequest != null) {
            currentRequest.cancel();
            currentRequest = null;
        }
        mContacts.clear();
        // Resetting paging makes the next loadNextPage ask for page 1 again.
        currPage = 0;
        fullyLoaded = false;
        currentlyLoading = false;
        notifyDataSetChanged();
    }

    /**
     * Parses the JSON and removes the first equal contact; the grid is redrawn only if one was
     * removed.
     */
    public void removeContactFromList(String json) {
        Contact contact = Contact.fromJson(json);
        if (mContacts.remove(contact)) {
            notifyDataSetChanged();
        }
    }

    public void setAllowInfiniteScroll(boolean allowInfiniteScroll) {
        this.allowInfiniteScroll = allowInfiniteScroll;
    }

    public void setShowContactInfo(boolean showContactInfo) {
        this.showContactInfo = showContactInfo;
    }

    public void setMaxPageLoadCount(int maxPageLoadCount) {
        this.maxPageLoadCount = maxPageLoadCount;
    }

    @Override
    public int getCount() {
        return mContacts.size();
    }

    @Override
    public Object getItem(int position) {
        return mContacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they do not stay with a contact across removals.
        return position;
    }

    private static class ViewHolder {
        ContactImageView image;
        TextView title;
        View overlay;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Drawing the last cell is what triggers the next page; the cell itself is still drawn
        // from the current list.
        if (shouldLoadNewPage(position)) {
            loadNextPage();
        }

        ViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.grid_cell_contact, parent, false);
            holder = new ViewHolder();
            holder.image = (ContactImageView) convertView.findViewById(R.id.cell_contact_image);
            holder.title = (TextView) convertView.findViewById(R.id.cell_contact_text_title);
            holder.overlay = convertView.findViewById(R.id.cell_contact_overlay);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Contact contact = (Contact) getItem(position);
        holder.image.setContact(contact);
        holder.title.setText(contact.getName());
        // Hiding both the title and its overlay leaves an image-only cell.
        int infoVisibility = showContactInfo ? View.VISIBLE : View.GONE;
        holder.title.setVisibility(infoVisibility);
        holder.overlay.setVisibility(infoVisibility);

        return convertView;
    }
}
