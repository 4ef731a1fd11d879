package co.touchlab.android.threading.eventbus;

import de.greenrobot.event.EventBus;

/**
 * Stand-in for touchlab's EventBusExt (not served by any registry): the app's own default greenrobot
 * {@link EventBus}, separate from {@link EventBus#getDefault()}.
 */
public class EventBusExt extends EventBus {

	private static final EventBusExt instance = new EventBusExt();

	public static EventBusExt getDefault() {
		return instance;
	}
}
