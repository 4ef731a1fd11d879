/*
 * Base for signup steps that inflate the done_next menu; choosing done runs the subclass's proceed
 * and returns true, while any other item returns false without reaching the superclass handler.
 */
package com.evvania.android.activity;

import android.view.Menu;
import android.view.MenuItem;

import com.evvania.android.R;

public abstract class BaseSignupServiceActivity extends BaseActivity {

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.done_next, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;

		if (R.id.done == item.getItemId())
		{
			proceed();

			result = true;
		}

		return result;
	}

	protected abstract void proceed();

}
