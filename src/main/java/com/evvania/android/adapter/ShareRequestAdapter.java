/*
 * Pages through "shares/requests" with page and per_page parameters and lists each request with a
 * name, a picture, and accept and reject buttons. Paging is driven from getView: binding the last
 * row calls loadNextPage when no page is in flight and the last page hasn't been seen. currPage,
 * currentlyLoading and fullyLoaded are shared between getView and the response callbacks. requests
 * and requestCount are package-visible for the click listeners.
 */
package com.evvania.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.evvania.android.Log;
import com.evvania.android.R;
import com.evvania.android.fragment.ShareRequestFragment;
import com.evvania.android.http.BRequest;
import com.evvania.android.http.BVolley;
import com.evvania.android.http.GsonRequest;
import com.evvania.android.model.Photo;
import com.google.gson.annotations.SerializedName;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Paged list of the share requests sent to the user, each with accept and reject buttons
 * (AcceptClickListener, RejectClickListener). requestCount is the number still pending; the
 * callbacks lower it and broadcast it to the home screen.
 */
public class ShareRequestAdapter extends BaseAdapter {

    /**
     * Gson fills the fields from one request object. The JSON key accepted maps to isAccepted,
     * which drives both the pending count and whether the buttons show.
     */
    public static class ShareRequest {
        private String id;
        private String name;
        private String email;
        private Photo photo;
        @SerializedName("accepted")
        boolean isAccepted;

        public String getId() {
            return id;
        }
    }

    final Context context;
    final List<ShareRequest> requests = new ArrayList<>();
    /**
     * Raised by one for each loaded request that is not accepted.
     */
    int requestCount;

    private ShareRequestFragment fragment;
    /**
     * Number of pages loaded so far. The next request asks for currPage + 1, so the first request
     * is for page 1.
     */
    private int currPage = 0;
    /**
     * A page shorter than this marks the end of the list.
     */
    private final int perPage = 30;
    /**
     * Together with fullyLoaded, this gates the trigger in getView, so at most one page request is
     * in flight and none is sent after the last page.
     */
    private boolean currentlyLoading = false;
    private boolean fullyLoaded = false;

    public ShareRequestAdapter(Context context) {
        this.context = context;
    }

    public void setFragment(ShareRequestFragment fragment) {
        this.fragment = fragment;
    }

    public void loadNextPage() {
        Map<String, String> params = new HashMap<>();
        // Example: after two full pages currPage is 2, so page 3 is requested with per_page 30.
        params.put("page", Integer.toString(currPage + 1));
        params.put("per_page", Integer.toString(perPage));

        // Set before the request is queued, so binding the last row again in the meantime sends no
        // second request.
        currentlyLoading = true;
        BVolley.iRq().add(new GsonRequest<ShareRequest[]>(Request.Method.GET, "shares/requests", ShareRequest[].class, null, params,
                new BRequest.BListener<ShareRequest[]>() {
                    @Override
                    public void onResponse(ShareRequest[] response) {
                        // Cleared before the early return below, so the flag never stays set after
                        // a response.
                        currentlyLoading = false;
                        // Nothing to show once the screen is gone.
                        if (fragment != null && !fragment.isAdded()) {
                            return;
                        }
                        Collections.addAll(requests, response);
                        for (ShareRequest request : response) {
                            if (!request.isAccepted) {
                                requestCount++;
                            }
                        }
                        // Only reached when the page is kept, so a page dropped above is requested
                        // again by the next trigger.
                        currPage++;
                        // Example: a page of 30 rows keeps paging open; 12 rows, or 0, ends it.
                        fullyLoaded = response.length < perPage;
                        // Also called for an empty first page, so the fragment shows its empty state.
                        notifyDataSetChanged();
                    }

                    // currPage is unchanged, so binding the last row again retries the same page.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("Failed to load share requests", error);
                        currentlyLoading = false;
                    }
                }));
    }

    @Override
    public int getCount() {
        return requests.size();
    }

    @Override
    public Object getItem(int position) {
        return requests.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private static class ViewHolder {
        TextView title;
        ImageView image;
        Button accept;
        Button reject;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // With zero rows getView is not called, so this trigger never starts the first page.
        if (!fullyLoaded && !currentlyLoading && position == getCount() - 1) {
            loadNextPage();
        }

        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.share_request_adapter, parent, false);
            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.share_request_title);
            holder.image = (ImageView) convertView.findViewById(R.id.image_contact);
            holder.accept = (Button) convertView.findViewById(R.id.accept_button);
            holder.reject = (Button) convertView.findViewById(R.id.reject_button);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ShareRequest request = requests.get(position);
        // The email is shown when the request has no name.
        holder.title.setText(request.name != null ? request.name : request.email);

        // Cancels any picture still loading for the row's previous request, so a late image
        // doesn't land in a recycled row.
        Picasso.with(context).cancelRequest(holder.image);
        if (request.photo != null && request.photo.getUrl() != null) {
            Picasso.with(context).load(request.photo.getUrl()).into(holder.image);
        } else {
            holder.image.setImageResource(R.drawable.placeholder_silhouette_light);
        }

        // An accepted request stays in the list without its buttons.
        int buttonVisibility = request.isAccepted ? View.GONE : View.VISIBLE;
        holder.accept.setVisibility(buttonVisibility);
        holder.reject.setVisibility(buttonVisibility);
        // New listeners are set on every bind, so recycled buttons act on the request now shown.
        holder.accept.setOnClickListener(new AcceptClickListener(this, request));
        holder.reject.setOnClickListener(new RejectClickListener(this, request));

        return convertView;
    }
}
