/*
 * Starts the app's Application as a fresh process would. Before the usual start-up, reflection
 * clears the static singletons that would otherwise carry state from one Robolectric test into the
 * next within the same JVM.
 */
package com.evvania.android;

import com.evvania.android.helper.LocationHelper;
import com.evvania.android.helper.ScopesHelper;
import com.evvania.android.http.BVolley;
import com.evvania.android.sync.ContactSyncService;

import java.lang.reflect.Field;

/**
 * The app's own Application, started as in a fresh process: Robolectric creates a new Application for each test in one
 * JVM, so the singletons a process keeps (BVolley's queue, the location and scopes helpers, the sync service's adapter) are cleared first.
 */
public class TestEvvaniaApplication extends EvvaniaApplication {

	@Override
	public void onCreate() {
		// The fields are cleared before super.onCreate, so the start-up code builds new instances
		// instead of reusing ones tied to an earlier test's Application.
		clear(BVolley.class, "defaultQueue");
		clear(LocationHelper.class, "instance");
		clear(ScopesHelper.class, "instance");
		clear(ContactSyncService.class, "syncAdapterInstance");
		super.onCreate();
	}

	private static void clear(Class<?> owner, String name) {
		try {
			Field field = owner.getDeclaredField(name);
			// setAccessible lets private static fields be written. The null target works because
			// the fields are static.
			field.setAccessible(true);
			field.set(null, null);
		} catch (ReflectiveOperationException e) {
			// A renamed or missing field makes every test fail at start-up instead of leaking
			// state silently.
			throw new IllegalStateException(e);
		}
	}
}
