/*
 * Feeds an autocomplete dropdown with contacts and search tokens fetched over HTTP as the user
 * types. The Filter built in getFilter runs both lookups for the typed text and merges them into
 * one list. publishResults then copies that list into contacts and tells the view to refresh.
 * getView picks the row style by each item's runtime type, and getCount and getItem treat contacts
 * and searchTokens as one sequence, contacts first.
 */
package com.evvania.android.adapter;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.android.volley.Request;
import com.evvania.android.R;
import com.evvania.android.http.BVolley;
import com.evvania.android.model.Contact;
import com.evvania.android.provider.AutocompleteProvider;
import com.evvania.android.view.ContactImageView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class AutocompleteAdapter extends BaseAdapter
    implements Filterable {
  /**
   * Caches a row's views in the row's tag, so a recycled row skips the findViewById lookups.
   */
  public static class ViewHolder {
    public TextView text;
    public ContactImageView contactImage;
  }

  private Activity parent;

  private List<Contact> contacts;
  private Filter filter;
  private Request request;

  private List<SearchToken> searchTokens;

  public AutocompleteAdapter(Activity parent) {
    contacts = new ArrayList<>();
    searchTokens = new ArrayList<>();
    this.parent = parent;
  }

  public int getCount() {
    return contacts.size() + searchTokens.size();
  }

  public Object getItem(int position) {
    // Positions past the contacts index into searchTokens: with 3 contacts, position 4 returns
    // searchTokens.get(1).
    return position < contacts.size() ? contacts.get(position) : searchTokens.get(position - contacts.size());
  }

  public long getItemId(int position) {
    return 0;
  }

  public View getView(int position, View convertView, ViewGroup parent) {
    // Only a new row is inflated and tagged; a recycled convertView already carries its
    // ViewHolder.
    if (convertView == null) {
      LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      convertView = inflater.inflate(R.layout.autocomplete, parent, false);
      ViewHolder holder = new ViewHolder();
      holder.text = (TextView) convertView.findViewById(R.id.title);
      holder.contactImage = (ContactImageView) convertView.findViewById(R.id.image_contact);
      convertView.setTag(holder);
    }

    TextView textView = ((ViewHolder) convertView.getTag()).text;
    ContactImageView contactImage = ((ViewHolder) convertView.getTag()).contactImage;

    Object selected = getItem(position);
    // Contacts show their image, while tokens hide it with GONE so the text takes the space. A
    // recycled row must reset visibility either way.
    if (selected instanceof Contact) {
      Contact contact = (Contact) selected;
      textView.setText(contact.getName());
      contactImage.setContact(contact);
      contactImage.setVisibility(View.VISIBLE);
    } else if (selected instanceof SearchToken) {
      SearchToken token = (SearchToken) selected;
      textView.setText(token.value);
      contactImage.setVisibility(View.GONE);
    }
    return convertView;
  }

  public Filter getFilter() {
    if (filter == null) {
      // Created once and cached, so every caller shares one Filter.
      filter = new Filter() {

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
          // Cleared first, so a null or empty result leaves the list empty before the view is
          // invalidated.
          contacts.clear();
          if (results != null && results.count > 0) {
            // we have filtered results
            contacts.addAll((Collection<? extends Contact>) results.values);
            notifyDataSetChanged();
          } else {
            notifyDataSetInvalidated();
          }
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
          String filterString = constraint.toString();

          // Don't autocomplete for queries < 3 letters
          if (filterString == null || filterString.trim().length() < 3 || filterString.equals(SearchManager.SUGGEST_URI_PATH_QUERY)) {
            return null;
          }

          FilterResults results = new FilterResults();
          List<Object> combinedResults = new ArrayList<>();

          AutocompleteProvider.ContactsAutocompleteRequest request =
              new AutocompleteProvider.ContactsAutocompleteRequest(filterString, parent);

          // Each lookup adds to the count only when its request succeeds. For example, 4 contacts
          // and 2 tokens give a count of 6, and if the contact lookup fails only the tokens are
          // counted.
          if (BVolley.i().executeSyncRequest(request, parent)) {
            results.count = request.contacts.size();
            combinedResults.addAll(request.contacts);
          }

          AutocompleteProvider.TokenAutocompleteRequest tokenRequest =
              new AutocompleteProvider.TokenAutocompleteRequest(filterString);

          if (BVolley.i().executeSyncRequest(tokenRequest, parent)) {
            results.count += tokenRequest.tokens.size();
            combinedResults.addAll(tokenRequest.tokens);
          }

          if (combinedResults != null) {
            // pass the sync list of contacts
            results.values = combinedResults;
          } else {
            results = null;
          }

          return results;
        }
      };
    }
    return filter;
  }

  /**
   * A suggested search term shown as plain text; getView displays only its value.
   */
  public static class SearchToken {
    public String value;
    public String term;
    public int count;

    public int getImageResource() {
      return R.drawable.add_gray;
    }
  }
}
