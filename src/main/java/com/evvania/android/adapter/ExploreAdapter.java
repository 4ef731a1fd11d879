/*
 * Fetches the "explore" contact groups through the shared request queue and binds each one to a
 * list row. loadApi reports the start to the optional Listener. On success it replaces the whole
 * list and refreshes the views before it reports the load finished. On failure the old groups stay
 * in place and only loadFailed is reported. getView reuses row views through a holder kept as the
 * view's tag, and it hands each group to the contact strip layout.
 */
package com.evvania.android.adapter;

import android.content.Context;
import android.text.TextUtils;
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
import com.evvania.android.model.Contact;
import com.evvania.android.model.ContactGroup;
import com.evvania.android.view.ExploreContactGroupLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Rows of contact groups from "explore": each row shows the group's title and count, its subtitle
 * and a strip of its contacts' pictures.
 */
public class ExploreAdapter extends BaseAdapter {

    public interface Listener {
        void loadStarted(ExploreAdapter adapter);

        void loadFinished(ExploreAdapter adapter);

        void loadFailed(ExploreAdapter adapter);
    }

    private final Context context;
    /**
     * Optional: every callback is skipped while it is null, so loading also works without a
     * listener.
     */
    private Listener listener;
    private List<ContactGroup> groups = new ArrayList<>();

    public ExploreAdapter(Context context) {
        this.context = context;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Loads the groups; with useCache false the cached response is not used.
     */
    public void loadApi(final boolean useCache) {
        if (listener != null) {
            listener.loadStarted(this);
        }
        // The cache choice is made by avoidCache in the listener below, which reads the final
        // useCache captured here.
        BVolley.iRq().add(new GsonRequest<ContactGroup[]>("explore", ContactGroup[].class, new BRequest.BListener<ContactGroup[]>() {
            @Override
            public void onResponse(ContactGroup[] response) {
                // A new list is built rather than the old one cleared, so a null response leaves
                // zero rows and none of the previous groups.
                groups = new ArrayList<>();
                if (response != null) {
                    Collections.addAll(groups, response);
                }
                // Views are refreshed before loadFinished, so the listener already sees the new
                // getCount.
                notifyDataSetChanged();
                if (listener != null) {
                    listener.loadFinished(ExploreAdapter.this);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("Failed to load explore groups", error);
                if (listener != null) {
                    listener.loadFailed(ExploreAdapter.this);
                }
            }

            @Override
            public boolean avoidCache() {
                return !useCache;
            }
        }));
    }

    @Override
    public int getCount() {
        return groups.size();
    }

    @Override
    public Object getItem(int position) {
        return groups.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id comes from the group itself, not from its position in the list.
        return groups.get(position).getLongId();
    }

    private static class ViewHolder {
        TextView title;
        TextView subtitle;
        ExploreContactGroupLayout contacts;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Only fresh rows are inflated and searched for their views; recycled rows carry their
        // ViewHolder as a tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.row_explore_group, parent, false);
            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.subtitle = (TextView) convertView.findViewById(R.id.subtitle);
            holder.contacts = (ExploreContactGroupLayout) convertView.findViewById(R.id.contact_list);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ContactGroup group = groups.get(position);
        holder.title.setText(group.getTitleAndCount());
        holder.subtitle.setText(group.getSubtitle());
        // A null or empty subtitle is hidden, so the row keeps no blank line.
        holder.subtitle.setVisibility(TextUtils.isEmpty(group.getSubtitle()) ? View.GONE : View.VISIBLE);
        // The stored group is given an empty list before the strip sees it, so setContactGroup is
        // never handed null contacts from here.
        if (group.getContacts() == null) {
            group.setContacts(new ArrayList<Contact>());
        }
        holder.contacts.setContactGroup(group);

        return convertView;
    }
}
