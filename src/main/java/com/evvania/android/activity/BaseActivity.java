/*
 * Common base for the app's activities, adding three shared behaviours. Each instance registers a
 * receiver for ACTION_CLEAR_ACTIVITIES in onCreate and unregisters it in onDestroy, so one
 * broadcast finishes every instance between those two calls. Callers can queue runnables keyed by
 * fragment class, posted whenever a fragment of that class attaches. Start and stop also report
 * the activity to EasyTracker.
 */
package com.evvania.android.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base abstract activity class for all our activities.
 * 
 */
public abstract class BaseActivity extends Activity
{
	public static final String ACTION_CLEAR_ACTIVITIES = "com.evvania.android.action.clear_activities";
	public static final String EXTRA_TITLE = "com.evvania.android.BaseActivity.EXTRA_TITLE";
	/**
	 * Cancels only a dialog that exists and is showing, so null or an already closed dialog is
	 * accepted without effect.
	 */
	public static void safeDismissDialog(Dialog dialog) {
		if (dialog != null && dialog.isShowing()) {
			dialog.cancel();
		}
	}

	/**
	 * Built with the activity, so it posts to the main thread's looper.
	 */
	private final Handler handler = new Handler();
	/**
	 * Entries are never removed, so the same runnables are posted again on every later attach of
	 * that class.
	 */
	private Map<Class<? extends Fragment>, List<Runnable>> pendingFragmentRunnables = new HashMap<Class<? extends Fragment>, List<Runnable>>();

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back key presses are tracked here, so that their key-up runs onBackPressed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			event.startTracking();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Close all open task instances of activities that call this
	 */
	private BroadcastReceiver clearActivitiesReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered here and released in onDestroy, so a stopped activity in the background still
		// finishes on the broadcast.
		registerReceiver(clearActivitiesReceiver, new IntentFilter(BaseActivity.ACTION_CLEAR_ACTIVITIES));
	}

	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);

		List<Runnable> pendingRunnablesForClass = pendingFragmentRunnables.get(fragment.getClass());

		if (pendingRunnablesForClass != null) {
			for (Runnable pendingRunnable: pendingRunnablesForClass) {
				// Posted rather than run inline, so they execute after this callback returns;
				// lookup uses getClass, so a subclass of a registered class does not match.
				handler.post(pendingRunnable);
			}
		}
	}

	public void registerOnFragmentRunnable(Class<? extends Fragment> fragmentClass, Runnable pendingRunnable) {
		List<Runnable> pendingRunnablesForClass = pendingFragmentRunnables.get(fragmentClass);
		if (pendingRunnablesForClass == null) {
			pendingRunnablesForClass = new ArrayList<Runnable>();
			pendingFragmentRunnables.put(fragmentClass, pendingRunnablesForClass);
		}
		// Duplicates are kept: a runnable registered twice is posted twice per attach.
		pendingRunnablesForClass.add(pendingRunnable);
	}

	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(clearActivitiesReceiver);
	}

}
