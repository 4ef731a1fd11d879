/*
 * Waits for the server to finish importing the user's data, showing a progress bar and share
 * buttons meanwhile. onCreate reports the services step as done and starts polling status/import.
 * An answer that is not ready moves the bar forward and schedules another poll three seconds later
 * through the shared handler, and an error simply reschedules. A ready answer stores the ready
 * flag and opens the next sign-up screen. The latest request and any posted runnable are the
 * pending work that onDestroy cancels.
 */
package com.evvania.android.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.evvania.android.EvvaniaApplication;
import com.evvania.android.R;
import com.evvania.android.helper.SignUpHelper;
import com.evvania.android.http.BRequest;
import com.evvania.android.http.BVolley;
import com.evvania.android.http.GsonRequest;
import com.evvania.android.utils.ActionBarUtils;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;

public class SignupProgressActivity extends BaseActivity
{

	/**
	 * Starting bar value. Server progress is shown only once it is greater than this, so the bar
	 * never drops below where it started.
	 */
	private static final int START_PROGRESS = 10;

	private ProgressBar progressBar;
	private Request<StatusImportResponse> currentRequest;
	private UiLifecycleHelper uiHelper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signup_progress);

		// No status callback is passed; in this class the helper only tracks the share dialog
		// call.
		uiHelper = new UiLifecycleHelper(this, null);
		uiHelper.onCreate(savedInstanceState);
		ActionBarUtils.setSignupActionBar(getActionBar(), getResources().getString(R.string.bootstrap_title));

		setButtonActions();

		progressBar = (ProgressBar) findViewById(R.id.bootstrap_progressBar);
		progressBar.setProgress(START_PROGRESS);

		EvvaniaApplication.callServicesDone();

		poll();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops a poll already posted by pollAfterDelay, and the answer of one still in flight, so
		// neither runs after the activity is gone.
		handler.removeCallbacks(performUpdateRunnable);
		currentRequest.cancel();
	}

	private void setButtonActions() {

		Button twitterButton = (Button) findViewById(R.id.tweet_button);
		twitterButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {

				String tweetBody = getResources().getString(R.string.share_message);

				// The share text is URI-encoded so that spaces and symbols survive as the text
				// query parameter of the tweet intent URL.
				String encodedTweetBody = Uri.encode(tweetBody);
				String tweetUrlPrefix = "http://www.twitter.com/intent/tweet?text=";
				String url = tweetUrlPrefix + encodedTweetBody;

				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			}
		});

		Button facebookButton = (Button) findViewById(R.id.facebook_button);
		facebookButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {

				EvvaniaApplication instance = EvvaniaApplication.getInstance();
				// The native share dialog needs the Facebook app. Without it, the user only gets a
				// toast.
				if (FacebookDialog.canPresentShareDialog(instance, FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {

					final String shareBody = getResources().getString(R.string.share_message);
					FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(SignupProgressActivity.this).setLink(shareBody).build();
					// Registering the pending call lets the helper match the dialog's result when
					// it comes back.
					uiHelper.trackPendingDialogCall(shareDialog.present());
				}
				else {
					Toast.makeText(SignupProgressActivity.this, "Must have Facebook app installed to share!", Toast.LENGTH_SHORT).show();
				}
			}
		});

	}

	/**
	 * Built while the activity is created on the main thread, so delayed polls also run there and
	 * can update the progress bar.
	 */
	Handler	handler	= new Handler();

	private Runnable	performUpdateRunnable	= new Runnable()
												{
													@Override
													public void run() {
														poll();
													}
												};

	private void poll() {
		RequestQueue queue = BVolley.iRq();
		BRequest.BListener<StatusImportResponse> listener = new BRequest.BListener<StatusImportResponse>()
		{
			@Override
			public void onResponse(StatusImportResponse response) {
				if (response.ready) {
					EvvaniaApplication.getPrefsHelper().setReady(true);
					goToWelcome();
				}
				else {
					// For example, progress 35.7 is cast to 35 and shown, while progress 8 leaves
					// the bar at 10.
					if (response.progress > START_PROGRESS) {
						progressBar.setProgress((int) response.progress);
					}

					pollAfterDelay();
				}
			}

			@Override
			public void onErrorResponse(VolleyError e) {
				pollAfterDelay();
			}
		};

		// Only the newest request is kept. Each later poll is scheduled only after the previous
		// one has answered.
		currentRequest = queue.add(new GsonRequest<StatusImportResponse>("status/import", StatusImportResponse.class, listener));
	}

	private void pollAfterDelay() {
		handler.postDelayed(performUpdateRunnable, 3000); // delay 3 secs
	}

	private void goToWelcome() {
		Intent intent = SignUpHelper.getNextSignupIntent(getApplicationContext(), this);
		// With no next screen, the activity stays open and polling stops, because no further poll
		// is scheduled.
		if (intent != null) {
			startActivity(intent);
			finish();
		}
	}

	/**
	 * Gson fills this from the status/import JSON, so the field names must match the response
	 * keys.
	 */
	private static class StatusImportResponse
	{
		public boolean ready;

		public float progress;
	}
}
