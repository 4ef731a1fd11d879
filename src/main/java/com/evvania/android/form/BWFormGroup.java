/*
 * Holds an ordered, mutable list of form models with a title, a separator layout placed between
 * rows and a flag to skip the group when it is empty. The fragment iterates the live list when it
 * builds views, so changes made here show on the next rebuild.
 */
package com.evvania.android.form;

import android.content.res.Resources;

import com.evvania.android.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class BWFormGroup implements Iterable<BWFormModel> {
	private List<BWFormModel> models;
	private String title;
	private Resources resources;
	/**
	 * Defaults to the in-group separator, and a value of 0 or less turns separators off in the
	 * fragment.
	 */
	private int separatorResource = R.layout.bw_form_ingroup_separator;
	private boolean hideIfEmpty;

	public BWFormGroup() {
		models = new ArrayList<BWFormModel>();
	}

	/**
	 * Resolves the title once from the string resource id, so later resource changes do not affect
	 * it.
	 */
	public BWFormGroup(int resource, Resources resources) {
		models = new ArrayList<BWFormModel>();
		this.title = resources.getString(resource);
		this.resources = resources;
	}

	public BWFormGroup(String title) {
		models = new ArrayList<BWFormModel>();
		this.title = title;
	}

	public List<BWFormModel> getModels() {
		return models;
	}

	/**
	 * Null models are dropped silently, and the same model can be added more than once.
	 */
	public void add(BWFormModel model) {
		if (model != null) {
			getModels().add(model);
		}
	}

	public void addAll(Collection<BWFormModel> models){
		if (models != null){
			getModels().addAll(models);
		}
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Iterates the backing list directly, so the group must not change while it is being iterated.
	 */
	@Override
	public Iterator<BWFormModel> iterator() {
		return models.iterator();
	}
	
	public int getSeparatorResource() {
		return separatorResource;
	}
	
	public void setSeparatorResource(int separatorResource) {
		this.separatorResource = separatorResource;
	}

	/**
	 * When set, the fragment skips an empty group, including its header separator.
	 */
	public boolean isHideIfEmpty() {
		return hideIfEmpty;
	}

	public void setHideIfEmpty(boolean hideIfEmpty) {
		this.hideIfEmpty = hideIfEmpty;
	}
}
