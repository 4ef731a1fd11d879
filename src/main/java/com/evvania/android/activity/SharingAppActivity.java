/*
 * Runs the invite screen, whose look depends on whether the welcome flow is done. That flag is
 * read from prefs again on each check. On first run it uses the signup action bar and the
 * done/next menu, and on every start it fetches a message from "shares/message" and shows it as
 * help. Otherwise it uses the light action bar, shows the fixed invite help text and offers an
 * accept menu. The accept and done items both submit the fragment's shares.
 */
package com.evvania.android.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.evvania.android.EvvaniaApplication;
import com.evvania.android.R;
import com.evvania.android.fragment.SharingFragment;
import com.evvania.android.http.BRequest;
import com.evvania.android.http.BVolley;
import com.evvania.android.http.GsonRequest;
import com.evvania.android.utils.ActionBarUtils;
import com.evvania.android.utils.Analytics;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class SharingAppActivity extends HelpBaseActivity
{
	public final static String EXTRA_SUGGESTIONS_JSON_STR = "com.evvania.android.extra_suggestions_json_str";
	private SharingFragment fragment;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sharing_app);

		// On first run the invite help is not shown here; it comes later from the server message
		// loaded in onStart.
		if (isFirstTime())
		{
			ActionBarUtils.setSignupActionBar(getActionBar(), getString(R.string.invite));
		}
		else
		{
			ActionBarUtils.setLightTextActionBar(getActionBar(), getString(R.string.invite));
			showHelp(getString(R.string.invite_info));
		}

		fragment = (SharingFragment)getFragmentManager().findFragmentById(R.id.sharingFragment);
	}

	private boolean isFirstTime()
	{
		// Returns true while the welcome flag is not yet set. Because the flag is read fresh on
		// each call, a change during the activity's life changes the later onStart and menu
		// choices.
		return !EvvaniaApplication.getPrefsHelper().isReadyWelcomed();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		Analytics.USAGE.SHARING_PAGE_SHOW.trackEvent(this);

		// Runs on every start, so coming back to this screen during first run fetches the message
		// again.
		if (isFirstTime())
			loadMessage();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		Analytics.USAGE.SHARING_PAGE_HIDE.trackEvent(this);
	}

	private void loadMessage()
	{
		RequestQueue queue = BVolley.iRq();

		GsonRequest.SimpleGsonRequest request = new GsonRequest.SimpleGsonRequest(Method.GET, "shares/message", null, null, new BRequest.BListener<JsonObject>()
		{
			@Override
			public void onResponse(JsonObject response)
			{
				super.onResponse(response);
				// The reply is expected to hold a string "message" field, which becomes the help
				// text.
				JsonElement message = response.get("message");

				SharingAppActivity.this.showHelp(message.getAsString());
			}

			@Override
			public void onErrorResponse(VolleyError error)
			{
				// Errors get only the base listener's handling; nothing is shown to the user here.
				super.onErrorResponse(error);
			}

		});

		queue.add(request);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		if (isFirstTime())
		{
			MenuInflater menuInflater = getMenuInflater();
			menuInflater.inflate(R.menu.done_next, menu);
		}
		else
		{
			MenuInflater menuInflater = getMenuInflater();
			menuInflater.inflate(R.menu.accept, menu);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case android.R.id.home:
			finish();
			return true;
		case R.id.action_accept:
			// Both submit items then fall through to the base class, whose result is returned;
			// only home returns true directly.
			fragment.submitShares();
			break;
		case R.id.done:
			fragment.submitShares();
			break;
		}

		return super.onOptionsItemSelected(item);
	}
}
