/*
 * Shows the sharing pitch during signup, with the action bar hidden and refreshing turned off in
 * the picture scroller. The welcome button marks the invite pitch as done in prefs, then asks
 * SignUpHelper for the next signup screen. If there is one, it is started and this screen
 * finishes; if not, the user stays here.
 */
package com.evvania.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.Button;

import com.evvania.android.EvvaniaApplication;
import com.evvania.android.R;
import com.evvania.android.fragment.IntroPictureScrollFragment;
import com.evvania.android.helper.SignUpHelper;
import com.evvania.android.utils.Analytics;

public class SharingPitchActivity extends BaseActivity
{
	private IntroPictureScrollFragment pictureScrollFragment;

	@Override
	protected void onStart()
	{
		super.onStart();
		Analytics.USAGE.SHARING_PITCH_SHOW.trackEvent(this);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		Analytics.USAGE.SHARING_PITCH_HIDE.trackEvent(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The action bar is hidden before the content view is set.
		getActionBar().hide();
		setContentView(R.layout.activity_sharing_pitch);
		pictureScrollFragment = (IntroPictureScrollFragment)getFragmentManager().findFragmentById(R.id.search_fragment);
		pictureScrollFragment.setCanRefresh(false);

		Button nextButton = (Button)findViewById(R.id.welcome_button);
		nextButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// The flag is stored before the next intent is chosen, so that choice can see it.
				EvvaniaApplication.getPrefsHelper().setKeyInvitePitchDone(true);
				// getParent() is null unless this activity is embedded in another one.
				Intent it = SignUpHelper.getNextSignupIntent(getApplicationContext(), getParent());
				// When there is no next screen, the tap has no further effect.
				if (it != null)
				{
					startActivity(it);
					finish();
				}

			}
		});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.done_next, menu);
		return super.onCreateOptionsMenu(menu);
	}
}
