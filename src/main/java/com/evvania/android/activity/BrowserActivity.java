/*
 * Shows the browser layout under a light-text action bar titled from the launching intent's
 * EXTRA_TITLE extra, or with a null title when that extra is absent, and finishes when the home
 * item is chosen.
 */
package com.evvania.android.activity;

import android.os.Bundle;
import android.view.MenuItem;

import com.evvania.android.R;
import com.evvania.android.utils.ActionBarUtils;

public class BrowserActivity extends BaseActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_browser);

		if (getIntent().hasExtra(BaseActivity.EXTRA_TITLE)) {
			ActionBarUtils.setLightTextActionBar(getActionBar(), getIntent().getStringExtra(BaseActivity.EXTRA_TITLE));
		} else {
			ActionBarUtils.setLightTextActionBar(getActionBar(), null);
		}
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item)
	{
		boolean result;

		// Home finishes this activity; every other item defers to the superclass, whose result is
		// returned.
		switch (item.getItemId())
		{
			case android.R.id.home:
				finish();
				result = true;
				break;
			default:
				result = super.onMenuItemSelected(featureId, item);
				break;
		}

		return result;
	}

}
