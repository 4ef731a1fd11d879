package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * Stand-in for the Facebook SDK 3.x share dialog (not served by any registry). Sharing goes through
 * the Facebook app: the dialog can be shown only when that app is installed on the device, and
 * presenting it hands the link to the app.
 */
public class FacebookDialog {

	private static final String FACEBOOK_APP_PACKAGE = "com.facebook.katana";
	private static final int SHARE_REQUEST_CODE = 0xface;

	public enum ShareDialogFeature {
		SHARE_DIALOG
	}

	public static class PendingCall {
		private final int requestCode;

		public PendingCall(int requestCode) {
			this.requestCode = requestCode;
		}

		public int getRequestCode() {
			return requestCode;
		}
	}

	public static class ShareDialogBuilder {
		private final Activity activity;
		private String link;

		public ShareDialogBuilder(Activity activity) {
			this.activity = activity;
		}

		public ShareDialogBuilder setLink(String link) {
			this.link = link;
			return this;
		}

		public FacebookDialog build() {
			return new FacebookDialog(activity, link);
		}
	}

	private final Activity activity;
	private final String link;

	private FacebookDialog(Activity activity, String link) {
		this.activity = activity;
		this.link = link;
	}

	public static boolean canPresentShareDialog(Context context, ShareDialogFeature... features) {
		try {
			// Features are ignored, while the SDK also checks that the installed app version
			// supports them.
			context.getPackageManager().getPackageInfo(FACEBOOK_APP_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public PendingCall present() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setPackage(FACEBOOK_APP_PACKAGE);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, link);
		// This is a plain text share, not the SDK's native dialog call.
		activity.startActivityForResult(intent, SHARE_REQUEST_CODE);
		return new PendingCall(SHARE_REQUEST_CODE);
	}
}
