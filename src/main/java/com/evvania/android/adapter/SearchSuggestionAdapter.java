/*
 * Fetches the "search/suggestions" list each time loadSuggestions is called and shows each
 * suggestion's value as a one-line row. A successful response replaces the whole list. A failed
 * one is only logged, and the current rows stay.
 */
package com.evvania.android.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.evvania.android.Log;
import com.evvania.android.R;
import com.evvania.android.http.BRequest;
import com.evvania.android.http.BVolley;
import com.evvania.android.http.GsonRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Search terms suggested by the server, shown under the search field before anything is typed.
 */
public class SearchSuggestionAdapter extends BaseAdapter {

    /**
     * Filled by Gson from the response; value is the text shown in the row.
     */
    public static class Suggestion {
        private String value;

        public String getValue() {
            return value;
        }
    }

    private List<Suggestion> suggestions = new ArrayList<>();

    public void loadSuggestions(Activity activity) {
        BVolley.iRq().add(new GsonRequest<Suggestion[]>("search/suggestions", Suggestion[].class, new BRequest.BListener<Suggestion[]>() {
            @Override
            public void onResponse(Suggestion[] response) {
                // A new list is built rather than the old one cleared, so a null response leaves
                // zero rows.
                suggestions = new ArrayList<>();
                if (response != null) {
                    Collections.addAll(suggestions, response);
                }
                notifyDataSetChanged();
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("Failed to load search suggestions", error);
            }
        }));
    }

    @Override
    public int getCount() {
        return suggestions.size();
    }

    @Override
    public Object getItem(int position) {
        return suggestions.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Suggestions carry no id, so the position serves as one.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_search_suggestion, parent, false);
        }
        // The text view is looked up on every bind, because recycled rows keep no holder.
        TextView text = (TextView) convertView.findViewById(R.id.search_suggestion_text);
        text.setText(suggestions.get(position).getValue());
        return convertView;
    }
}
