/*
 * Lists connections by giving a search fragment an adapter that uses the "shares" path, then runs
 * an empty search straight after creation. The list is filled without the user typing anything.
 */
package com.evvania.android.activity;

import android.content.Context;
import android.os.Bundle;

import com.evvania.android.R;
import com.evvania.android.adapter.ContactSearchAdapter;
import com.evvania.android.fragment.SearchFragment;
import com.evvania.android.utils.ActionBarUtils;

public class SharesActivity extends BaseActivity
{
	private SearchFragment searchFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shares);

		ActionBarUtils.setLightTextActionBar(getActionBar(), getString(R.string.connections));

		searchFragment = (SearchFragment)getFragmentManager().findFragmentById(R.id.search_fragment);

		// The fragment is the adapter's host and also its listener.
		searchFragment.setAdapter(new SharesAdapter(this, searchFragment));
		// An empty query is issued at once instead of waiting for typed input.
		searchFragment.search("");
	}

	public class SharesAdapter extends ContactSearchAdapter
	{

		public SharesAdapter(Context context, ContactSearchAdapter.Listener listener)
		{
			super(context);
			// listener is an inherited field, set after the superclass constructor has run.
			this.listener = listener;
		}

		@Override
		protected String getUrl()
		{
			// This is the only override: it gives ContactSearchAdapter the relative path for its
			// requests.
			return "shares";
		}

	}
}
