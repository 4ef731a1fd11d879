/*
 * Lists share suggestions and lets the user check rows and pick one address for each. The
 * suggestions are either handed in through populateInitialSuggestions or fetched from
 * "shares/suggestions". Checked state lives in the fragment's list view, not in the adapter, and
 * both the check box and the row click write into it. The index of the picked address is stored on
 * the suggestion itself. setFragment must be called before rows are bound, because getView reads
 * the fragment's list view.
 */
package com.evvania.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.evvania.android.Log;
import com.evvania.android.R;
import com.evvania.android.fragment.SharingFragment;
import com.evvania.android.http.BRequest;
import com.evvania.android.http.BVolley;
import com.evvania.android.http.GsonRequest;
import com.evvania.android.model.Photo;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * People suggested for share requests. Each row has a check box, which sets the row's checked
 * state in the fragment's multiple-choice list, and a picker for the address the request goes to.
 */
public class SharingAdapter extends BaseAdapter {

    /**
     * One address a share request is sent to; serialized into the "shares" body.
     */
    public static class Recipient {
        public String email;

        public Recipient(String email) {
            this.email = email;
        }
    }

    /**
     * Filled by Gson; emails holds the addresses the picker offers.
     */
    public static class ShareSuggestion {
        public String id;
        public String name;
        public List<String> emails = new ArrayList<>();
        public Photo photo;
        /**
         * Index in emails of the picked address; the first one unless the user picked another.
         */
        private transient int selectedEmail = 0;

        public boolean isEmailChanged() {
            // True once an address other than the first was picked.
            return selectedEmail != 0;
        }

        public Recipient getSelectedRecipient() {
            // A new Recipient is built on each call, so it reflects the latest pick in the picker.
            return new Recipient(emails.get(selectedEmail));
        }
    }

    private final Context context;
    private SharingFragment fragment;
    private List<ShareSuggestion> suggestions = new ArrayList<>();
    /**
     * Set by either source. After that, initialLoad sends no request.
     */
    private boolean populated = false;

    public SharingAdapter(Context context) {
        this.context = context;
    }

    public void setFragment(SharingFragment fragment) {
        this.fragment = fragment;
    }

    public void populateInitialSuggestions(List<ShareSuggestion> suggestions) {
        // The list is copied, so later changes to the caller's list don't reach the rows. Unlike
        // fetched suggestions, these are not filtered for empty address lists.
        this.suggestions = new ArrayList<>(suggestions);
        populated = true;
        notifyDataSetChanged();
    }

    /**
     * Loads the suggestions, unless the screen was given them.
     */
    public void initialLoad() {
        // The check is made only when sending, so a response that arrives after
        // populateInitialSuggestions still replaces the list.
        if (populated) {
            return;
        }
        BVolley.iRq().add(new GsonRequest<ShareSuggestion[]>("shares/suggestions", ShareSuggestion[].class, new BRequest.BListener<ShareSuggestion[]>() {
            @Override
            public void onResponse(ShareSuggestion[] response) {
                suggestions = new ArrayList<>();
                for (ShareSuggestion suggestion : response) {
                    // Without an address there is nobody to send the request to.
                    if (suggestion.emails != null && !suggestion.emails.isEmpty()) {
                        suggestions.add(suggestion);
                    }
                }
                populated = true;
                notifyDataSetChanged();
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("Failed to load share suggestions", error);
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
        // Suggestions are identified only by position.
        return position;
    }

    private static class ViewHolder {
        TextView name;
        ImageView image;
        CheckBox checkBox;
        Spinner emails;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.row_sharing, parent, false);
            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.image = (ImageView) convertView.findViewById(R.id.image_contact);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
            holder.emails = (Spinner) convertView.findViewById(R.id.spinner);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final ShareSuggestion suggestion = suggestions.get(position);
        holder.name.setText(suggestion.name);

        Picasso.with(context).cancelRequest(holder.image);
        if (suggestion.photo != null && suggestion.photo.getUrl() != null) {
            Picasso.with(context).load(suggestion.photo.getUrl()).into(holder.image);
        } else {
            holder.image.setImageResource(R.drawable.placeholder_silhouette_light);
        }

        // Any checked-change listener is dropped before setChecked restores the box's state.
        holder.checkBox.setOnCheckedChangeListener(null);
        // The list view holds the checked state; a recycled box is reset from it on each bind.
        holder.checkBox.setChecked(fragment.getListView().isItemChecked(position));
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click has already flipped the box, so its new state is copied to the list
                // view at this position.
                fragment.getListView().setItemChecked(position, holder.checkBox.isChecked());
            }
        });
        // A tap anywhere on the row toggles it too.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: tapping an unchecked row checks both the box and the list view's item
                // at this position.
                holder.checkBox.toggle();
                fragment.getListView().setItemChecked(position, holder.checkBox.isChecked());
            }
        });

        // Cleared before the new adapter and setSelection are applied, so those changes don't
        // report into the previous suggestion.
        holder.emails.setOnItemSelectedListener(null);
        holder.emails.setAdapter(new ArrayAdapter<>(context, R.layout.share_spinner_adaptor, suggestion.emails));
        // Restores this suggestion's pick, which is 0 if it was never changed.
        holder.emails.setSelection(suggestion.selectedEmail);
        // Only one address needs no picker.
        holder.emails.setEnabled(suggestion.emails.size() > 1);
        holder.emails.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int selected, long id) {
                // Stored on the suggestion, so the pick survives row recycling and is what
                // getSelectedRecipient returns.
                suggestion.selectedEmail = selected;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        return convertView;
    }
}
