/*
 * Serves the models of one form group as list rows, one row per model, with the list position used
 * as the row id. Each row is inflated from the model's own layout resource, or reused when its tag
 * shows it came from that layout. The model then fills the row. Every EditText inside the row gets
 * a listener that stores the last field to gain focus.
 */
package com.evvania.android.form;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;

import java.util.List;

/**
 * The adapter reads the group's model list live, so changes to that list show after the list is
 * refreshed.
 */
public class BWFormAdapter extends BaseAdapter {
	private Context mContext;
	private BWFormGroup group;
	private View currentlyFocusedView;
	private List<BWFormGroup> groups;

	public BWFormAdapter(Context context, BWFormGroup group) {
		mContext = context;
		this.group = group;
	}

	@Override
	public int getCount() {
		return group.getModels().size();
	}

	@Override
	public BWFormModel getItem(int position) {
		return group.getModels().get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BWFormModel model = getItem(position);

		// A recycled row is reused only when it was inflated from this model's layout, which its tag
		// records.
		if (convertView == null || !Integer.valueOf(model.getLayoutResource()).equals(convertView.getTag())) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(model.getLayoutResource(), parent, false);
			// The tag is the boxed Integer layout id, which is what the reuse check compares
			// against.
			convertView.setTag(model.getLayoutResource());
		}

		model.prepareView(convertView);
		adjustFocusViewGroup(convertView);

		return convertView;
	}
	
	/**
	 * Walks the view tree recursively and attaches the focus listener only to EditText leaves.
	 * Each call replaces any earlier focus listener on that field.
	 */
	private void adjustFocusViewGroup(View view) {
		if (view instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup)view;
			for (int i = 0; i < viewGroup.getChildCount(); ++i) {
				adjustFocusViewGroup(viewGroup.getChildAt(i));
			}
		} else if (view instanceof EditText) {
			view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						currentlyFocusedView = v;
					}
				}
			});
		}
	}

}
