/*
 * Searches contacts like its parent, except that the first URL built asks for merge candidates of
 * the query. Every later call uses the parent's URL.
 */
package com.evvania.android.adapter;

import android.content.Context;

public class MergeSearchAdapter extends ContactSearchAdapter {
	private boolean isFirstSearch = true;
	
	public MergeSearchAdapter(Context context) {
		super(context);
	}
	
	@Override
	protected String getUrl() {
		if (isFirstSearch) {
			isFirstSearch = false;
			return "contacts/"+query+"/merge_candidates";
		} else {
			return super.getUrl();
		}
	}
}
