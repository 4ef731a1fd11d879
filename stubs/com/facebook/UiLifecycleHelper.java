package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.widget.FacebookDialog;

/**
 * Stand-in for the Facebook SDK 3.x activity helper (sign-in service; not served by any registry).
 * While its activity is resumed the status callback follows the active {@link Session}; activity
 * results go to the active session, and the result of a tracked share dialog call ends that call.
 */
public class UiLifecycleHelper {

	private static final String PENDING_CALL_KEY = "com.facebook.UiLifecycleHelper.pendingCallRequestCode";

	private final Activity activity;
	private final Session.StatusCallback callback;
	private FacebookDialog.PendingCall pendingCall;

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
		this.activity = activity;
		this.callback = callback;
	}

	public void onCreate(Bundle savedInstanceState) {
		// The Facebook SDK creates or restores an active session here when there is none, but this
		// stub restores only the tracked dialog call's request code.
		if (savedInstanceState != null && savedInstanceState.containsKey(PENDING_CALL_KEY)) {
			pendingCall = new FacebookDialog.PendingCall(savedInstanceState.getInt(PENDING_CALL_KEY));
		}
	}

	public void onResume() {
		Session session = Session.getActiveSession();
		if (session != null && callback != null) {
			session.addCallback(callback);
		}
	}

	public void onPause() {
		Session session = Session.getActiveSession();
		if (session != null && callback != null) {
			session.removeCallback(callback);
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Session session = Session.getActiveSession();
		if (session != null) {
			session.onActivityResult(activity, requestCode, resultCode, data);
		}
		if (pendingCall != null && pendingCall.getRequestCode() == requestCode) {
			pendingCall = null;
		}
	}

	public void onDestroy() {
		pendingCall = null;
	}

	public void onSaveInstanceState(Bundle outState) {
		if (pendingCall != null) {
			outState.putInt(PENDING_CALL_KEY, pendingCall.getRequestCode());
		}
	}

	public void trackPendingDialogCall(FacebookDialog.PendingCall call) {
		pendingCall = call;
	}
}
