package com.evvania.android;

import android.app.Activity;
import android.content.Intent;

import com.evvania.server.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Starts the app as a phone does, under Robolectric: the launcher activity through the real Application class, with the
 * REST stand-in and the contacts provider stand-in up, and saves its screen as target/screens/start.png.
 * Not part of the test suite; run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = EvvaniaApplication.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		// The host comes up before the activity, so the launcher activity's first requests and
		// provider queries have someone to answer them.
		StandInServer server = AppTestSupport.startHost();
		try {
			Intent launcher = AppTestSupport.launcherIntent();
			// The cast is unchecked, because the class name comes from the manifest's launcher
			// entry.
			@SuppressWarnings("unchecked")
			Class<? extends Activity> launcherClass = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
			// setup runs the activity through create, start and resume, as a real launch does.
			Activity activity = Robolectric.buildActivity(launcherClass, launcher).setup().get();
			// Lets the answers to the first requests reach the screen before it is drawn.
			AppTestSupport.settle();
			File screen = AppTestSupport.saveScreen(activity, "start");
			System.out.println("Started " + launcherClass.getSimpleName() + "; screen saved to " + screen);
		} finally {
			// The server is stopped even when the launch fails, so the next run can start it
			// again.
			server.stop();
		}
	}
}
