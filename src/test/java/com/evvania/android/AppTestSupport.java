package com.evvania.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.evvania.host.ContactsProviderStandIn;
import com.evvania.server.StandInServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * What the phone and the app's servers give the app under Robolectric: the REST stand-in on its sample data, the contacts
 * provider stand-in registered as the host registers it, and the screen of an activity saved as a PNG.
 */
public final class AppTestSupport {

	private AppTestSupport() {
	}

	/** Starts the REST stand-in on a fresh copy of its sample data and registers the contacts provider. */
	public static StandInServer startHost() throws IOException {
		// The provider is registered before the server starts, so it is in place by the time any
		// app code queries it.
		Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsProviderStandIn.AUTHORITY);
		return StandInServer.start();
	}

	/**
	 * Stores the user's login, then the token, as sign-in and the login choice do: the Application's start-up work runs
	 * once both are stored.
	 */
	public static void signIn(String login, String token) {
		EvvaniaApplication.getPrefsHelper().setLogin(login);
		// The main looper is drained between the two writes, so whatever the login change posts
		// runs before the token is stored, as it would on a device.
		ShadowLooper.idleMainLooper();
		EvvaniaApplication.getPrefsHelper().setAccessToken(token);
	}

	/** Calls the REST stand-in's API with the user's token and the body (JSON or a form), or none; the answer must be 200. */
	public static String api(String method, String path, String token, String body) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8765/v0/" + path).openConnection();
		c.setRequestMethod(method);
		c.setRequestProperty("X-Evvania-Access-Token", token);
		// Output is switched on only with a body, so calls without a body send none.
		if (body != null) {
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		// The status is asserted before the stream is read, so a failing call reports the method
		// and path instead of an exception from getInputStream.
		assertEquals(method + " " + path, 200, c.getResponseCode());
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** The list's row that shows the text (laid out as on a phone screen), or null. */
	public static View rowWithText(ListView list, String text) {
		// A ListView creates child rows only during layout. A 480-wide, 4000-high layout lets it
		// make rows for many items, and only those children are searched.
		list.layout(0, 0, 480, 4000);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (findText(list.getChildAt(i), text) != null) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	/** Clicks the text shown below root, on the nearest view that takes the click. */
	public static void clickText(View root, String text) {
		View v = findText(root, text);
		assertNotNull(text, v);
		// Climbs from the matched text view to the nearest ancestor with a click listener, since
		// rows usually take the click instead of their text.
		while (!v.hasOnClickListeners()) {
			v = (View) v.getParent();
		}
		v.performClick();
	}

	/** The view below root that shows exactly the text, or null. */
	public static View findText(View root, String text) {
		// contentEquals needs the whole text to match, so a partial match is not found. The search
		// is depth-first, and the first match in child order wins.
		if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = findText(((ViewGroup) root).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** A finger tap on the middle of the view, sent to its window as the screen sends it, so whatever lies over the view gets it. */
	public static void tap(View view) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// For example, a view at (10, 20) in its window that is 100 wide and 40 high is tapped at
		// (60, 40).
		float x = at[0] + view.getWidth() / 2f;
		float y = at[1] + view.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		// Sending the events to the root view lets normal touch dispatch pick the target, so a
		// view drawn over this one receives the tap.
		View window = view.getRootView();
		window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		// The 500 ms idle lets delayed click and tap handlers that the events posted run before
		// the caller checks results.
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
	}

	/** Runs the main looper until the app's requests (answered on Volley's threads) have been delivered. */
	public static void settle() {
		// 50 rounds of 40 ms give background answers about two seconds to arrive. Each round
		// drains the main looper, so answers posted from other threads are handled as they come.
		for (int i = 0; i < 50; i++) {
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(40);
			} catch (InterruptedException e) {
				// The interrupt flag is restored so callers can still see it.
				Thread.currentThread().interrupt();
			}
		}
		// One last drain handles anything posted during the final sleep.
		ShadowLooper.idleMainLooper();
	}

	/** The launcher intent the phone's home screen sends. */
	public static Intent launcherIntent() {
		return RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
	}

	/** Draws the activity's window into target/screens/NAME.png. */
	public static File saveScreen(Activity activity, String name) throws IOException {
		View root = activity.getWindow().getDecorView();
		// An activity that has not been laid out has zero size, so 480 by 800 is used and the
		// bitmap can still be made.
		int width = root.getWidth() > 0 ? root.getWidth() : 480;
		int height = root.getHeight() > 0 ? root.getHeight() : 800;
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screens/" + name + ".png");
		// Creates target/screens on the first save.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality argument has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
