/*
 * Feeds a list view with contacts whose email addresses are invalid, one row per contact. Each row
 * shows the name and that contact's addresses, one per line. loadInvalidEmails replaces the whole
 * array and redraws; before the first load the list is empty.
 */
package com.evvania.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evvania.android.R;

public class InvalidEmailsAdapter extends BaseAdapter {

	private InvalidEmailContact[] list;
	
	public void loadInvalidEmails(InvalidEmailContact[] list) {
		this.list = list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null array, before any load, counts as zero rows.
		return list == null ? 0 : list.length;
	}

	@Override
	public Object getItem(int position) {
		return list[position];
	}

	@Override
	public long getItemId(int position) {
		// The item id is the hash of the contact id, so contacts with equal ids get equal item
		// ids.
		return list[position].id.hashCode();
	}


	@Override
	public View getView(int position, View oldConvertView, ViewGroup parent) {
		ViewHolder holder;
		View convertView;
		// A recycled row reuses the holder stored in its tag. Only a new row is inflated and has
		// its two text views looked up and cached.
		if (oldConvertView == null) {
			LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.row_invalid_emails, parent, false);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.invalid_emails_name);
			holder.emails = (TextView) convertView.findViewById(R.id.invalid_emails_emails);
			convertView.setTag(holder);
		} else {
			convertView = oldConvertView;
			holder = (ViewHolder)convertView.getTag();
		}
		
		InvalidEmailContact emailItem = (InvalidEmailContact) getItem(position);
		// A missing name is shown as a placeholder rather than left blank.
		String name = emailItem.name == null ? "(no name)" : emailItem.name;
		holder.name.setText(name);
		holder.emails.setText(emailItem.formattedEmails());
		
		return convertView;
	}

	private class ViewHolder {
		TextView name;
		TextView emails;
	}
	
	public class InvalidEmailContact {
		String id;
		String name;
		String[] invalidEmails;
		
		public String formattedEmails() {
			// Joins the addresses with newlines and trims the trailing one. For example, {a, b}
			// gives a, newline, b; an empty array gives an empty string.
			String result = "";
			for (String email : invalidEmails) {
				result += email + "\n";
			}
			return result.trim();
		}
	}
}
