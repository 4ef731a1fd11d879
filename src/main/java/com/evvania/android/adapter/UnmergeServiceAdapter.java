/*
 * Fetches the contacts that can be split off a merged contact from
 * "contacts/<id>/unmerge_candidates" and shows each one's name and service names. Selection is
 * kept in the fragment as service ids, not in the adapter. A contact counts as marked when any of
 * its services is selected, and a tap adds or removes all of them. setServicesFragment must be
 * called before rows are bound or tapped.
 */
package com.evvania.android.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.evvania.android.Log;
import com.evvania.android.R;
import com.evvania.android.fragment.UnmergeServicesFragment;
import com.evvania.android.http.BRequest;
import com.evvania.android.http.BVolley;
import com.evvania.android.http.GsonRequest;
import com.evvania.android.model.Contact;
import com.evvania.android.model.Service;

import java.util.ArrayList;
import java.util.List;

/**
 * The contacts merged into one contact, each with the services it came from. The mark on a row
 * adds its services to, or takes them off, the fragment's list of services to split off.
 */
public class UnmergeServiceAdapter extends ArrayAdapter<Contact> {

    private UnmergeServicesFragment servicesFragment;

    public UnmergeServiceAdapter(Context context, String contactId) {
        // The adapter starts empty, and rows appear when the candidates arrive. With a null id
        // nothing is fetched and the list stays empty.
        super(context, R.layout.row_unmerge_service, new ArrayList<Contact>());
        if (contactId != null) {
            loadCandidates(contactId);
        }
    }

    public void setServicesFragment(UnmergeServicesFragment servicesFragment) {
        this.servicesFragment = servicesFragment;
    }

    private void loadCandidates(String contactId) {
        BVolley.iRq().add(new GsonRequest<Contact[]>("contacts/" + contactId + "/unmerge_candidates", Contact[].class, new BRequest.BListener<Contact[]>() {
            @Override
            public void onResponse(Contact[] response) {
                // clear and add go through ArrayAdapter, so the response replaces any earlier
                // rows.
                clear();
                for (Contact contact : response) {
                    add(contact);
                }
                notifyDataSetChanged();
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("Failed to load merged contacts", error);
            }
        }));
    }

    private static class ViewHolder {
        TextView title;
        TextView subtitle;
        ImageView mark;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_unmerge_service, parent, false);
            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.unmerge_title_text);
            holder.subtitle = (TextView) convertView.findViewById(R.id.unmerge_subtitle_text);
            holder.mark = (ImageView) convertView.findViewById(R.id.unmerge_image);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Contact contact = getItem(position);
        holder.title.setText(contact.getName());

        // A contact with no services gets an empty subtitle.
        List<String> serviceNames = new ArrayList<>();
        if (contact.getServices() != null) {
            for (Service service : contact.getServices()) {
                // Example: two services give their two names joined by a comma and a space.
                serviceNames.add(service.getHumanNameSure());
            }
        }
        holder.subtitle.setText(TextUtils.join(", ", serviceNames));

        showMark(holder.mark, contact);
        holder.mark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The server splits off a merged contact by the ids of its services.
                boolean selected = isSelected(contact);
                // The state is read once before the loop, so every service gets the same action: a
                // partly selected contact is fully cleared, and an unselected one is fully added.
                for (Service service : contact.getServices()) {
                    if (selected) {
                        servicesFragment.removeUnmergeService(service.getId());
                    } else {
                        servicesFragment.addUnmergeService(service.getId());
                    }
                }
                // The mark is redrawn from the fragment's new state rather than flipped locally.
                showMark(holder.mark, contact);
            }
        });

        return convertView;
    }

    private boolean isSelected(Contact contact) {
        if (contact.getServices() != null) {
            for (Service service : contact.getServices()) {
                // One selected service is enough for the whole contact to count as selected.
                if (servicesFragment.isServiceSelected(service.getId())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A checked box on the contacts marked to split off, an empty one on the others.
     */
    private void showMark(ImageView mark, Contact contact) {
        mark.setImageResource(isSelected(contact) ? android.R.drawable.checkbox_on_background : android.R.drawable.checkbox_off_background);
    }
}
