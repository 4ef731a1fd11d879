/*
 * Pages through the improve_contacts endpoint 50 contacts at a time and shows each as a row with
 * name, error type and photo. getView asks maybeLoadNewPage for more whenever the last row is
 * drawn. Each response appends to list and broadcasts CONTACTS_LOADED_ACTION with the server's
 * message. selectContact moves a row from list into selected, which getSelected hands to the
 * caller.
 */
package com.evvania.android.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.evvania.android.EvvaniaApplication;
import com.evvania.android.Log;
import com.evvania.android.R;
import com.evvania.android.http.BRequest;
import com.evvania.android.http.BVolley;
import com.evvania.android.http.GsonRequest;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImproveContactsAdapter extends BaseAdapter {
  private Context context;

  public class ImproveContacts {
    public String id;
    public String name;
    public String photo;
    public String errorType;
  }

  /**
   * Shape of the JSON reply: the page of contacts plus a message passed on in the loaded
   * broadcast.
   */
  private class ImproveResponse {
    ImproveContacts[] contacts;
    String message;
  }

  private List<ImproveContacts> list;
  /**
   * Contacts moved out of list by selectContact; they are no longer shown as rows.
   */
  private List<ImproveContacts> selected;

  private int currPage;
  private int perPage;
  private boolean currentlyLoading;
  private boolean fullyLoaded;

  public static final String HAS_CONTACTS_LOADED = "com.evvania.android.extra.has_contacts_loaded";
  public static final String CONTACTS_LOADED_MESSAGE = "com.evvania.android.extra.contacts_loaded_message";
  public static final String CONTACTS_LOADED_ACTION = "com.evvania.android.action.contacts_loaded";
  public static final String ACTION_IMPROVE_CHECKED = "com.evvania.android.action.improve_checked";

  public ImproveContactsAdapter(Context context) {
    list = new ArrayList<>();
    selected = new ArrayList<>();
    currPage = 0;
    perPage = 50;
    currentlyLoading = false;
    fullyLoaded = false;
    this.context = context;
  }

  public void selectContact(int position) {
    // Removing shifts every later row up by one, so positions held before this call point at
    // different contacts afterward.
    ImproveContacts contact = list.remove(position);
    selected.add(contact);

    notifyDataSetChanged();
  }

  public List<ImproveContacts> getSelected() {
    return selected;
  }

  public void loadInitialContacts() {
    // Loads only while list is empty, so calling it after rows have arrived does nothing.
    if (list.size() == 0) {
      loadNextPage();
    }
  }

  public void maybeLoadNewPage(int position) {
    // Loads only when the row drawn is the last one, no request is in flight and the last page was
    // full. With 50 rows, drawing position 49 requests page currPage + 1.
    if (!fullyLoaded && !currentlyLoading && position == (getCount() - 1)) {
      loadNextPage();
    }
  }

  private void loadNextPage() {
    Map<String, String> params = new HashMap<>();

    params.put("page", Integer.toString(currPage + 1));
    params.put("per_page", Integer.toString(perPage));

    // Set before queueing and cleared in both callbacks, so a failure does not block later loads.
    currentlyLoading = true;
    RequestQueue queue = BVolley.iRq();
    queue.add(new GsonRequest<>(
        Request.Method.GET,
        "improve_contacts",
        ImproveResponse.class,
        null,
        params,
        new BRequest.BListener<ImproveResponse>() {
          @Override public void onResponse(ImproveResponse response) {
            currentlyLoading = false;

            Intent loadedIntent = new Intent(CONTACTS_LOADED_ACTION);
            loadedIntent.putExtra(CONTACTS_LOADED_MESSAGE, response.message);

            // A page shorter than perPage (50), for example 37 contacts, marks the list fully
            // loaded. currPage advances only when contacts arrived.
            if (response.contacts.length > 0) {
              Collections.addAll(list, response.contacts);
              notifyDataSetChanged();
              currPage++;
              fullyLoaded = response.contacts.length < perPage;
            } else if (list.isEmpty()) {
              loadedIntent.putExtra(HAS_CONTACTS_LOADED, false);
            }

            // Sent for every successful response, with or without new contacts.
            EvvaniaApplication.getInstance().sendBroadcast(loadedIntent);
          }

          @Override public void onErrorResponse(VolleyError error) {
            Log.e("Failed to load improve suggestions", error);
            // currPage is left unchanged, so the next trigger retries the same page.
            currentlyLoading = false;
          }
        }
    ));
  }

  @Override
  public int getCount() {
    return list == null ? 0 : list.size();
  }

  @Override
  public Object getItem(int i) {
    return list.get(i);
  }

  @Override
  public long getItemId(int i) {
    // ImproveContacts does not override hashCode, so each row's id is its object's identity hash.
    return list.get(i).hashCode();
  }

  private class ViewHolder {
    TextView title;
    TextView subTitle;
    ImageView photo;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // Runs before binding, so drawing the last row starts the next page request.
    maybeLoadNewPage(position);

    ViewHolder holder;
    if (convertView == null) {
      LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      convertView = inflater.inflate(R.layout.row_improve, parent, false);
      holder = new ViewHolder();
      holder.title = (TextView) convertView.findViewById(R.id.improve_title);
      holder.subTitle = (TextView) convertView.findViewById(R.id.improve_subtitle);
      holder.photo = (ImageView) convertView.findViewById(R.id.contact_image);
      convertView.setTag(holder);
    } else {
      holder = (ViewHolder) convertView.getTag();
    }

    ImproveContacts contact = (ImproveContacts) getItem(position);
    holder.title.setText(contact.name);

    String errorType = contact.errorType;
    // Hidden when errorType is null or empty, so rows without an error use no subtitle space.
    holder.subTitle.setVisibility(TextUtils.isEmpty(errorType)? View.GONE : View.VISIBLE);
    holder.subTitle.setText(errorType);

    String photoUrl = contact.photo;
    // Cancels any load still pending for this recycled ImageView, so an earlier row's photo cannot
    // land in it after this row is bound.
    Picasso.with(context).cancelRequest(holder.photo);
    if (photoUrl == null) {
      holder.photo.setImageResource(R.drawable.placeholder_silhouette_light);
    } else {
      Picasso.with(context).load(photoUrl).into(holder.photo);
    }

    return convertView;
  }
}
