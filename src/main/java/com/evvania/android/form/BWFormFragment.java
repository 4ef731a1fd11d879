/*
 * Builds a form by stacking views into one LinearLayout, which sits inside a ScrollView unless
 * isScrollView is cleared. Groups are kept in order. createViews rebuilds the form views from them
 * after onCreateView has run. Switching edit mode updates every model's editing flag and then
 * rebuilds the views.
 */
package com.evvania.android.form;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evvania.android.R;

import java.util.ArrayList;
import java.util.List;

public class BWFormFragment extends Fragment {

	/**
	 * Marks separator views so removeFormViews can tell them apart from other children of the
	 * layout.
	 */
	private static final String FORM_VIEW_TAG = "formTag";
	private LayoutInflater inflater;

	protected List<BWFormGroup> groups = new ArrayList<BWFormGroup>();
	protected LinearLayout mainLinearLayout;
	protected ScrollView scrollView;
	/**
	 * Must be set before onCreateView, which chooses the layout from it.
	 */
	protected boolean isScrollView = true;
	protected boolean editing;
	protected int groupSeparatorResource;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
		View ret = null;
		if (isScrollView) {
			ret = inflater.inflate(R.layout.layout_form_main, container, false);
			scrollView = (ScrollView) ret.findViewById(R.id.bwform_main_scroll);
			mainLinearLayout = (LinearLayout) ret.findViewById(R.id.bwform_main_linear);
		} else {
			ret = inflater.inflate(R.layout.layout_noscroll_form_main, container, false);
			mainLinearLayout = (LinearLayout) ret.findViewById(R.id.bwform_main_linear);
		}

		return ret;
	}

	public void addGroup(BWFormGroup group) {
		groups.add(group);
	}

	/**
	 * Puts the group first and keeps the existing groups in their order after it.
	 */
	public void addGroupToTop(BWFormGroup group) {
		List<BWFormGroup> tempGroups = new ArrayList<BWFormGroup>();
		tempGroups.add(group);
		tempGroups.addAll(groups);
		groups.clear();
		groups.addAll(tempGroups);
	}

	/**
	 * Removes only children tagged with a model or FORM_VIEW_TAG, so other children of the layout
	 * survive a rebuild. Views are collected first because removing them while iterating would
	 * shift the indexes.
	 */
	protected void removeFormViews() {
		List<View> toRemove = new ArrayList<View>();
		int count = mainLinearLayout.getChildCount();
		for (int i = 0 ; i < count; ++i) {
			View view = mainLinearLayout.getChildAt(i);
			if (view.getTag() != null && (view.getTag() instanceof BWFormModel || view.getTag().equals(FORM_VIEW_TAG))) {
				toRemove.add(view);
			}
		}

		for (View view : toRemove) {
			mainLinearLayout.removeView(view);
		}
	}

	/**
	 * Returns null before onCreateView has set mainLinearLayout, and otherwise the inflater after
	 * rebuilding the views.
	 */
	public LayoutInflater createViews() {
		if (mainLinearLayout == null) {
			return null;
		} else {
			removeFormViews();
			for (BWFormGroup group : groups) {
				if (group.isHideIfEmpty() && group.getModels().size() == 0) {
					continue;
				}
				// A titled group uses the custom separator with its title, and any other group
				// gets the default in-group separator as its header.
				if (groupSeparatorResource > 0 && !TextUtils.isEmpty(group.getTitle())) {
					View sep = inflater.inflate(groupSeparatorResource, mainLinearLayout, false);
					sep.setTag(FORM_VIEW_TAG);
					TextView textView = (TextView) sep.findViewById(R.id.bwform_group_title);
					if (textView != null) {
						textView.setText(group.getTitle());
					}
					mainLinearLayout.addView(sep);
				} else {
					View sep = inflater.inflate(R.layout.bw_form_ingroup_separator, mainLinearLayout, false);
					sep.setTag(FORM_VIEW_TAG);
					mainLinearLayout.addView(sep);
				}
				int inCount = 0;
				for (BWFormModel model : group.getModels()) {
					if (!model.isVisible()) {
						continue;
					}
					inCount++;
					model.setEditing(editing);
					View view = model.createView(inflater);
					view.setTag(model);
					addDeleteListener(view, model);
					model.prepareView(view);
					mainLinearLayout.addView(view);
					// inCount counts only visible models but is compared with the full list size.
					// With three visible models, separators follow the first and second. If the
					// third is hidden, the second still gets a separator after it.
					if (group.getSeparatorResource() > 0 && inCount < group.getModels().size() && !model.isIgnoreSeparator()) {
						View sep = inflater.inflate(group.getSeparatorResource(), mainLinearLayout, false);
						sep.setTag(FORM_VIEW_TAG);
						mainLinearLayout.addView(sep);
					}
				}
			}
			return inflater;
		}
	}

	/**
	 * Wires the row's extra button, if the layout has one, to notify the model's delete callback
	 * and then the subclass hook.
	 */
	private void addDeleteListener(View view, final BWFormModel model) {
		View deleteView = view.findViewById(R.id.bwform_extra_button);
		if (deleteView != null) {
			deleteView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (model.getOnDeleted() != null) {
						model.getOnDeleted().deleted(model);
					}
					removeViewsAfterDelete(model);
				}
			});
		}
	}

	/**
	 * Empty hook that subclasses override to update the form after a row's delete button is
	 * pressed.
	 */
	protected void removeViewsAfterDelete(BWFormModel model) {}

	protected void updateModels(boolean edit) {
		for (BWFormGroup group : groups) {
			for (BWFormModel model : group.getModels()) {
				model.setEditing(edit);
			}
		}
	}

	public void clearFocus() {
		if (getActivity().getCurrentFocus() != null) {
			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
			getActivity().getCurrentFocus().clearFocus();
		}
	}

	public void removeEmptyViews(){
	}

	public boolean isEditing() {
		return editing;
	}

	/**
	 * Does nothing when the mode is unchanged. Leaving edit mode first hides the keyboard and
	 * clears focus, then the models are updated and the views rebuilt.
	 */
	public void setEditing(boolean editing) {
		if (editing != this.editing) {
			this.editing = editing;
			if (!editing) {
				clearFocus();
				removeEmptyViews();
			}
			updateModels(editing);
			createViews();
		}
	}
}
