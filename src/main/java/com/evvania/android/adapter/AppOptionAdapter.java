/*
 * Supplies a list of drawables as adapter rows, one image per row. Count and items come straight
 * from the list given to the constructor. Each getView call inflates the app_select_dialog layout
 * and puts the drawable at that position into its dialog_app_image view.
 */
package com.evvania.android.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.evvania.android.EvvaniaApplication;
import com.evvania.android.R;

import java.util.List;

public class AppOptionAdapter extends BaseAdapter {

  /**
   * Held as given, not copied, so changes to the caller's list show up on the next getCount or
   * getView.
   */
  private List<Drawable> appIcons;

  public AppOptionAdapter(List<Drawable> appIcons) {
    this.appIcons = appIcons;
  }

  @Override public int getCount() {
    return appIcons.size();
  }

  @Override public Object getItem(int position) {
    return appIcons.get(position);
  }

  @Override public long getItemId(int position) {
    // The id is the drawable's hashCode, so two rows holding the same drawable get the same id.
    return appIcons.get(position).hashCode();
  }

  @Override public View getView(int position, View convertView, ViewGroup parent) {
    LayoutInflater inflater =
        (LayoutInflater) EvvaniaApplication.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    convertView = inflater.inflate(R.layout.app_select_dialog, null);

    ImageView icon = (ImageView) convertView.findViewById(R.id.dialog_app_image);
    icon.setImageDrawable((Drawable) getItem(position));

    return convertView;
  }
}
