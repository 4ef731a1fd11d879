package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Google Analytics v3 activity tracker (not served by any registry): a recording
 * {@link Tracker} that sends a screen hit, named after the activity class, when an activity starts
 * and stops (session control "start" and "end").
 */
public class EasyTracker extends Tracker {

	private static EasyTracker instance;

	private EasyTracker() {
		// The id is fixed here, while the real tracker takes its tracking id from the app's
		// analytics resources.
		super("easy_tracker");
	}

	public static synchronized EasyTracker getInstance(Context context) {
		if (instance == null) {
			instance = new EasyTracker();
		}
		return instance;
	}

	public void activityStart(Activity activity) {
		sendScreen(activity, "start");
	}

	public void activityStop(Activity activity) {
		sendScreen(activity, "end");
	}

	private void sendScreen(Activity activity, String phase) {
		Map<String, String> hit = new HashMap<String, String>();
		hit.put("&t", "appview");
		hit.put("&cd", activity.getClass().getCanonicalName());
		hit.put("&sc", phase);
		send(hit);
	}
}
