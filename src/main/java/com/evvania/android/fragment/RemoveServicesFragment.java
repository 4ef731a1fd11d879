/*
 * Reuses the services list to let the user unlink connected services. Each row's remove button
 * calls back into the fragment, which confirms in a dialog and then sends a DELETE request for
 * that service. On success the row leaves the adapter and a flag is set so the service list is
 * refreshed once when the fragment stops. The inner adapter builds its rows from the given or
 * stored services, drops phone providers and sorts by order.
 */
package com.evvania.android.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.evvania.android.EvvaniaApplication;
import com.evvania.android.R;
import com.evvania.android.adapter.ServiceAdapter;
import com.evvania.android.http.BRequest;
import com.evvania.android.http.BVolley;
import com.evvania.android.http.GsonRequest;
import com.evvania.android.model.Provider;
import com.evvania.android.model.Service;
import com.evvania.android.model.ServiceType;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RemoveServicesFragment extends ServicesFragment {
    private RemoveServiceAdapter adapter;
    /**
     * Set only after a successful unlink; onStop reads it to decide whether to refresh services.
     */
    private boolean serviceRemoved = false;

    @Override
    protected void setAdapter() {
        adapter = new RemoveServiceAdapter(getActivity());
        // The fragment is the click listener for every row button, so onClick below receives them
        // all.
        adapter.setButtonOnClick(this);
        getListView().setAdapter(adapter);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.row_service_remove_button) {
            disconnectCheckDialog(view);
        }
    }

    private void disconnectCheckDialog(View view) {
        // The button sits inside the row view, so its parent is the list child whose position maps
        // back to the service being unlinked.
        int position = getListView().getPositionForView((View)view.getParent());
        final Service service = adapter.getItem(position);

        new AlertDialog.Builder(getActivity())
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage("Are you sure you want to unlink " + service.getHumanNameSure() + "?")
                .setTitle(getString(R.string.unlink))
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        disconnectServicePressed(service);
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void disconnectServicePressed(final Service service) {
        // The request path is relative and built from the service id; for example id 42 gives
        // services/42.
        String url = "services/" + service.getId();
        BVolley.iRq().add(new GsonRequest.SimpleGsonRequest(Request.Method.DELETE, url, null, null,
                new BRequest.BListener<JsonObject>() {
                    @Override
                    public void onResponse(JsonObject jsonObject) {
                        Toast.makeText(EvvaniaApplication.getInstance(), "Service Unlinked", Toast.LENGTH_SHORT).show();
                        // The row is removed locally only after the server confirms, so a failed
                        // request leaves the list unchanged.
                        adapter.remove(service);
                        adapter.notifyDataSetChanged();
                        serviceRemoved = true;
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(EvvaniaApplication.getInstance(), "Error unlinking service, please try again!", Toast.LENGTH_SHORT).show();
                    }
                }));
    }

    private RemoveServicesFragment getRemoveServicesFragment() {
        return this;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Refreshing once on stop, rather than after each unlink, folds any number of removals
        // into one update.
        if (serviceRemoved) BVolley.i().updateServices();
    }

    private class RemoveServiceAdapter extends ServiceAdapter {

        public RemoveServiceAdapter(Context context) {
            super(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            ViewHolder viewHolder;


            // A row is inflated only when there is none to recycle; the holder caches the text and
            // button lookups so recycled rows skip findViewById.
            if (rowView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.row_service_remove, null);
                // configure view holder
                viewHolder = new ViewHolder();
                viewHolder.textView = (TextView) rowView.findViewById(R.id.row_service_textView);
                viewHolder.button = (Button) rowView.findViewById(R.id.row_service_remove_button);
                // The listener is attached once at inflation; the position is worked out from the
                // clicked view at click time, so recycled rows stay correct.
                viewHolder.button.setOnClickListener(getRemoveServicesFragment());
                rowView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) rowView.getTag();
            }

            Service s = getItem(position);
            String display = s.getDisplayName();
            // The display name is preferred, and the human name is used when no display name is
            // set.
            if (display != null) {
                viewHolder.textView.setText(s.getDisplayName());
            } else {
                viewHolder.textView.setText(s.getHumanName());
            }


            // Visibility is set in both branches because a recycled row may still carry the state
            // of the service it showed before.
            if (!s.canDeauth()) {
                // Nothing to disconnect
                viewHolder.button.setVisibility(View.GONE);
            } else {
                viewHolder.button.setVisibility(View.VISIBLE);
            }

            return rowView;
        }


        @Override
        public void loadServices(List<Service> services, List<ServiceType> serviceTypes, Context context) {
            // Clearing first means each call replaces the list rather than appending to it.
            this.clear();

            // A null list falls back to the services stored in preferences; if those are null too
            // the list stays empty.
            if (services == null) {
                services = EvvaniaApplication.getPrefsHelper().getServices();
            }

            if (services != null) {

                List<Service> toAdd = new ArrayList<Service>();
                // Phone device services are filtered out before sorting, so they never appear in
                // the unlink list.
                services = removePhoneServices(services);
                toAdd.addAll(services);

                Collections.sort(toAdd, new Comparator<Service>() {
                    @Override
                    public int compare(Service lhs, Service rhs) {
                        // Ascending by order; for example orders 3 and 1 compare as 2, which
                        // places the order 1 service first.
                        return lhs.getOrder() - rhs.getOrder();
                    }
                });
                myAddAll(toAdd);
            }

            notifyDataSetChanged();
        }

        private List<Service> removePhoneServices(List<Service> services) {
            List<Service> filteredServices = new ArrayList<Service>();
            for (Service s : services) {
                // A service whose provider equals either the iPhone or the Android provider value
                // is dropped; everything else is kept in input order.
                if (!(s.getProvider().equals(Provider.IPHONE.provider)) && !(s.getProvider().equals(Provider.ANDROID.provider))) {
                    filteredServices.add(s);
                }
            }
            return filteredServices;
        }

        private class ViewHolder {
            TextView textView;
            Button button;
        }

    }
}
