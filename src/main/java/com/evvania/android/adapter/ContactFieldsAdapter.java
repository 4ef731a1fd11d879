/*
 * Shows contact search results grouped by field in a sticky-header grid, with two modes chosen by
 * selectedField. With no field selected, one request with per_page 9 covers all fields, and each
 * field with contacts becomes a header. With a field selected, pages of 60 from that field's URL
 * are appended to mContacts and load on scroll. loadNextPage decodes a JSON array of fields and
 * addAll rebuilds or extends mContacts. updateFullyLoaded keeps the latest response so a deletion
 * broadcast can edit it and rebuild the grid.
 */
package com.evvania.android.adapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.evvania.android.EvvaniaApplication;
import com.evvania.android.R;
import com.evvania.android.activity.ContactActivity;
import com.evvania.android.fragment.ContactFragment;
import com.evvania.android.helper.GsonHelper;
import com.evvania.android.http.BRequest;
import com.evvania.android.http.BVolley;
import com.evvania.android.http.GsonRequest;
import com.evvania.android.model.Contact;
import com.google.gson.reflect.TypeToken;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapter;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactFieldsAdapter extends ContactSearchAdapter
    implements StickyGridHeadersBaseAdapter {
  private List<ContactFieldsResponseField> fields = new ArrayList<>();
  private String selectedField;
  private ContactFieldsResponse response;
  private BroadcastReceiver broadcastDeleteReceiver;
  /**
   * Set when a contact is removed, so the next addAll clears mContacts instead of appending.
   */
  private boolean isContactDeleted = false;

  public ContactFieldsAdapter(Context context) {
    super(context);
    perPage = 9;
  }

  /**
   * Deletion broadcasts carry the deleted contact as a JSON string, which removeContactFromList
   * parses. The photo-change receiver is inherited from the parent class.
   */
  @Override public void registerReceivers(Context context) {
    broadcastDeleteReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        String deletedContact = intent.getStringExtra(ContactActivity.EXTRA_DELETED_CONTACT);
        removeContactFromList(deletedContact);
      }
    };
    context.registerReceiver(broadcastDeleteReceiver, new IntentFilter(ContactFragment.ACTION_DELETE_CONTACT));
    context.registerReceiver(photoChangedReceiver, new IntentFilter(ContactActivity.ACTION_PHOTO_CHANGED));
  }

  public boolean isSingleField() {
    return selectedField != null;
  }

  private int getPerPage() {
    return isSingleField() ? 60 : perPage;
  }

  private String getSearchUrl() {
    return isSingleField() ? "search/fields/" + selectedField : "search/fields";
  }

  @Override
  protected void loadNextPage() {
    Map<String, String> params = new HashMap<>();

    if (query != null) {
      params.put("q", query);
    }

    // queryMap is merged after q, so it can replace q; page and per_page are put last and always
    // win.
    if (queryMap != null) {
      params.putAll(queryMap);
    }

    params.put("page", Integer.toString(currPage + 1));
    params.put("per_page", Integer.toString(getPerPage()));

    // Set before queueing and cleared in both callbacks, so a failed request does not block later
    // loads.
    currentlyLoading = true;
    RequestQueue queue = BVolley.iRq();
    queue.add(new GsonRequest<ContactFieldsResponse>(
        Request.Method.GET,
        getSearchUrl(),
        ContactFieldsResponse.class,
        null,
        params,
        new BRequest.BListener<ContactFieldsResponse>() {
          @Override public void onResponse(ContactFieldsResponse response) {
            addAll(response);
            notifyDataSetChanged();
            // currPage advances only on success, so after an error the next load asks for the same
            // page again.
            currPage++;
            currentlyLoading = false;
            updateFullyLoaded(response);

            if (listener != null) {
              listener.loadFinished(ContactFieldsAdapter.this);
            }
          }

          @Override public void onErrorResponse(VolleyError error) {
            currentlyLoading = false;
          }
        }
    ) {
      @Override
      protected com.android.volley.Response<ContactFieldsResponse> parseNetworkResponse(NetworkResponse response) {
        com.android.volley.Response<ContactFieldsResponse> ret;
        try {
          // The body is a bare JSON array of fields. It is decoded with the charset named in the
          // response headers and then wrapped in ContactFieldsResponse.
          String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));

          Type collectionType = new TypeToken<List<ContactFieldsResponseField>>() {
          }.getType();
          List<ContactFieldsResponseField> fields = GsonHelper.defaultGson().fromJson(json, collectionType);

          ContactFieldsResponse fieldsResponse = new ContactFieldsResponse(fields);

          ret = com.android.volley.Response.success(
              fieldsResponse,
              HttpHeaderParser.parseCacheHeaders(response)
          );
        } catch (Exception e) {
          // Any failure while decoding becomes a ParseError, which reaches onErrorResponse and
          // only clears currentlyLoading.
          ret = com.android.volley.Response.error(new ParseError(e));
        }

        return ret;
      }
    }
    );
  }

  private void updateFullyLoaded(ContactFieldsResponse response) {
    // Kept so removeContactFromList can edit the latest page and rebuild from it.
    this.response = response;

    if (selectedField != null) {
      // Reads the first field's contacts; a short page ends paging, so 42 contacts against 60 per
      // page sets fullyLoaded.
      fullyLoaded = response.fields.get(0).contacts.size() < getPerPage();
    }
  }

  public String getSelectedField() {
    return selectedField;
  }

  public void setSelectedField(String selectedField) {
    this.selectedField = selectedField;
  }

  private void addAll(ContactFieldsResponse response) {
    // All-fields mode replaces the grid with each response, and so does the rebuild after a
    // deletion. Single-field mode appends each page to those already loaded.
    if (selectedField == null || fields == null || isContactDeleted) {
      mContacts.clear();
      isContactDeleted = false;
    }

    for (ContactFieldsResponseField fieldResponse : response.fields) {
      mContacts.addAll(fieldResponse.contacts);
    }

    // fields always points at the latest response, which the header lookups read.
    fields = response.fields;
  }

  @Override public void clear() {
    fields.clear();

    super.clear();
  }

  @Override
  protected boolean shouldLoadNewPage(int position) {
    // All-fields mode never pages on scroll; only single-field mode defers to the parent's check.
    return selectedField == null ? false : super.shouldLoadNewPage(position);
  }

  @Override
  public int getCountForHeader(int header) {
    return getContactFieldsResponse(header).contacts.size();
  }

  @Override
  public int getNumHeaders() {
    int ret = 0;
    if (isSingleField()) {
      ret = 0;
    } else {
      for (ContactFieldsResponseField field : fields) {
        if (field.contacts.size() > 0) {
          ret++;
        }
      }
    }

    return ret;
  }

  public ContactFieldsResponseField getContactFieldsResponse(int i) {
    // i is a header position, so like getNumHeaders it counts only the fields with contacts.
    for (ContactFieldsResponseField field : fields) {
      // i is decremented only for fields with contacts, since && skips the i-- otherwise. With
      // fields A (3 contacts), B (0) and C (2) and i = 1, A drops i to 0, B is skipped and C is
      // returned. An i past the last such field returns null.
      if (field.contacts.size() > 0 && i-- == 0) {
        return field;
      }
    }
    return null;
  }

  @Override
  public View getHeaderView(int position, View convertView, ViewGroup parent) {
    TextView header;

    if (convertView == null) {
      LayoutInflater inflater = (LayoutInflater) EvvaniaApplication.getInstance().getSystemService(
          Context.LAYOUT_INFLATER_SERVICE);
      header = (TextView) inflater.inflate(R.layout.grid_contact_header, parent, false);
    } else {
      header = (TextView) convertView;
    }

    ContactFieldsResponseField field = getContactFieldsResponse(position);
    header.setText(field.getHeaderTitle());

    return header;
  }

  @Override
  public void removeContactFromList(String contactString) {
    // In single-field mode mContacts holds every loaded page but response only the latest one, so
    // the contact is removed from mContacts alone.
    if (isSingleField()) {
      super.removeContactFromList(contactString);
      return;
    }
    // Marks the rebuild below to clear mContacts before re-adding the edited response.
    isContactDeleted = true;
    Contact contact = Contact.fromJson(contactString);
    if (response != null && response.fields != null) {
      for (ContactFieldsResponseField fieldResponse : response.fields) {
        // Each field listing the contact loses the first match found by equals. Its count drops by
        // one, so a header showing (5) then shows (4).
        if (fieldResponse.contacts.contains(contact)) {
          int index = fieldResponse.contacts.indexOf(contact);
          fieldResponse.contacts.remove(index);
          fieldResponse.count--;
        }
      }

      addAll(response);
      notifyDataSetChanged();
    }
  }

  private static class ContactFieldsResponse {
    public List<ContactFieldsResponseField> fields;

    public ContactFieldsResponse(List<ContactFieldsResponseField> fields) {
      this.fields = fields;
    }

  }

  public static class ContactFieldsResponseField {
    public String field;
    public int count;
    public List<Contact> contacts;

    public Spanned getHeaderTitle() {
      // Writes the spaced name back into field, so "home_phone" with count 3 renders as a bold
      // "home phone" followed by (3).
      field = field.replace("_", " ");
      String html = "<b>" + field + "</b> (" + count + ")";
      return Html.fromHtml(html);
    }
  }
}
