package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the Google Cloud Messaging push service (play-services-gcm; not served by any
 * registry). There is no network and no push: registering gives this app install a registration id
 * per sender, the same one each time within the process.
 */
public class GoogleCloudMessaging {

	private static GoogleCloudMessaging instance;

	private final Map<String, String> registrations = new HashMap<String, String>();

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleCloudMessaging();
		}
		return instance;
	}

	public synchronized String register(String... senderIds) throws IOException {
		if (senderIds == null || senderIds.length == 0) {
			throw new IOException("INVALID_SENDER");
		}
		String key = java.util.Arrays.toString(senderIds);
		String id = registrations.get(key);
		if (id == null) {
			// The id is a random one made locally, while Play Services fetches it from the GCM
			// server over the network.
			id = "gcm-" + UUID.randomUUID();
			registrations.put(key, id);
		}
		return id;
	}
}
