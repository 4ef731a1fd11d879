package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the Facebook SDK 3.x session (sign-in service; not served by any registry). There is
 * no network and no login screen: opening a session for read answers on the main thread as the
 * Facebook service would, with the session OPENED and holding the access token of the signed-in
 * Facebook user. That token is the system property {@value #TOKEN_PROPERTY} or the value given to
 * {@link #setStandInAccessToken(String)}, by default {@value #DEFAULT_TOKEN}; the REST stand-in knows
 * it for a user. A null token means the user cancels the login; a session with no application id
 * fails to log in.
 */
public class Session {

	public static final String TOKEN_PROPERTY = "evvania.standin.facebookToken";
	public static final String DEFAULT_TOKEN = "fb-alice";

	private static String standInToken = System.getProperty(TOKEN_PROPERTY, DEFAULT_TOKEN);
	private static Session activeSession;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class Builder {
		private String applicationId;

		/**
		 * The context is ignored, so without setApplicationId the id stays null and the login
		 * fails, where the Facebook SDK falls back to the application id in the manifest metadata.
		 */
		public Builder(Context context) {
		}

		public Builder setApplicationId(String applicationId) {
			this.applicationId = applicationId;
			return this;
		}

		public Session build() {
			return new Session(applicationId);
		}
	}

	public static class OpenRequest {
		private List<String> permissions;
		private SessionLoginBehavior loginBehavior = SessionLoginBehavior.SSO_WITH_FALLBACK;
		private StatusCallback callback;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setPermissions(List<String> permissions) {
			this.permissions = permissions;
			return this;
		}

		public OpenRequest setLoginBehavior(SessionLoginBehavior loginBehavior) {
			this.loginBehavior = loginBehavior;
			return this;
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	private final String applicationId;
	private final Set<StatusCallback> callbacks = new LinkedHashSet<StatusCallback>();
	private SessionState state = SessionState.CREATED;
	private String accessToken;
	private List<String> permissions;

	private Session(String applicationId) {
		this.applicationId = applicationId;
	}

	/**
	 * Sets the token the stand-in service hands out at the next login; null makes the user cancel it.
	 */
	public static void setStandInAccessToken(String token) {
		standInToken = token;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	/**
	 * Makes a new session, with the application id of the current active session, the active one and
	 * opens it for read. The login UI is always allowed here.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		// allowLoginUI is ignored and a session is always opened, whereas the Facebook SDK returns
		// null without opening when login UI is not allowed and no token is cached.
		Session session = new Session(activeSession != null ? activeSession.applicationId : null);
		setActiveSession(session);
		session.openForRead(new OpenRequest(activity).setCallback(callback));
		return session;
	}

	public void openForRead(OpenRequest request) {
		if (request.callback != null) {
			addCallback(request.callback);
		}
		permissions = request.permissions;
		state = SessionState.OPENING;
		final String token = standInToken;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Exception exception = null;
				if (applicationId == null || applicationId.length() == 0) {
					state = SessionState.CLOSED_LOGIN_FAILED;
					exception = new IllegalStateException("no Facebook application id");
				} else if (token == null) {
					state = SessionState.CLOSED_LOGIN_FAILED;
					exception = new FacebookOperationCanceledException("login canceled by the user");
				} else {
					accessToken = token;
					state = SessionState.OPENED;
				}
				for (StatusCallback callback : new LinkedHashSet<StatusCallback>(callbacks)) {
					callback.call(Session.this, state, exception);
				}
			}
		});
	}

	void addCallback(StatusCallback callback) {
		callbacks.add(callback);
	}

	void removeCallback(StatusCallback callback) {
		callbacks.remove(callback);
	}

	/**
	 * The stand-in starts no login activity, so no result is ever this session's.
	 */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	public boolean isOpened() {
		return state == SessionState.OPENED;
	}

	public boolean isClosed() {
		// Only a failed login counts as closed here, since there is no plain CLOSED state as in
		// the SDK.
		return state == SessionState.CLOSED_LOGIN_FAILED;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public SessionState getState() {
		return state;
	}
}
