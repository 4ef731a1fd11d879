/*
 * Defines two GET requests for search-box suggestions, one for matching contacts and one for
 * matching search terms. Each builds its query parameters in the constructor, then attaches a
 * listener that copies a non-null response array into the request's own public list, which the
 * caller reads after the run.
 */
package com.evvania.android.provider;

import android.app.Activity;

import com.android.volley.Request.Method;
import com.evvania.android.adapter.AutocompleteAdapter;
import com.evvania.android.http.BRequest;
import com.evvania.android.http.GsonRequest;
import com.evvania.android.model.Contact;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Requests behind the search box suggestions. They are run synchronously (BVolley.executeSyncRequest)
 * and leave their results in a public list, which stays empty when the request fails.
 */
public class AutocompleteProvider {

    /**
     * Number of contacts suggested for a query.
     */
    private static final String CONTACTS_PER_PAGE = "5";

    /**
     * The first contacts matching the query (GET search).
     */
    public static class ContactsAutocompleteRequest extends GsonRequest<Contact[]> {
        /**
         * Replaced, not filled, when a response arrives, so a reader holding the old reference
         * keeps seeing the empty list.
         */
        public List<Contact> contacts = new ArrayList<Contact>();

        public ContactsAutocompleteRequest(String query, Activity activity) {
            // The query and the page size go out as the q and per_page parameters.
            super(Method.GET, "search", Contact[].class, null,
                    BRequest.createParams("q", query, "per_page", CONTACTS_PER_PAGE), null);
            // The listener is attached after super because an inner class that writes this
            // instance's field cannot be created inside the super call.
            setListener(new BRequest.BListener<Contact[]>() {
                @Override
                public void onResponse(Contact[] response) {
                    if (response != null) {
                        // Arrays.asList is fixed-size, so its contents are copied into an
                        // ArrayList to give callers a list they can change.
                        contacts = new ArrayList<Contact>(Arrays.asList(response));
                    }
                }
            });
        }
    }

    /**
     * Search terms matching the query, with their result counts (GET search/tokens).
     */
    public static class TokenAutocompleteRequest extends GsonRequest<AutocompleteAdapter.SearchToken[]> {
        public List<AutocompleteAdapter.SearchToken> tokens = new ArrayList<AutocompleteAdapter.SearchToken>();

        public TokenAutocompleteRequest(String query) {
            super(Method.GET, "search/tokens", AutocompleteAdapter.SearchToken[].class, null,
                    BRequest.createParams("q", query), null);
            setListener(new BRequest.BListener<AutocompleteAdapter.SearchToken[]>() {
                @Override
                public void onResponse(AutocompleteAdapter.SearchToken[] response) {
                    if (response != null) {
                        // Same null check and copy as the contacts request; no page size is sent
                        // for search terms.
                        tokens = new ArrayList<AutocompleteAdapter.SearchToken>(Arrays.asList(response));
                    }
                }
            });
        }
    }
}
