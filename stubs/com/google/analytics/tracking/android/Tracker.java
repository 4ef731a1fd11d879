package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Google Analytics v3 tracker (not served by any registry). There is no analytics
 * service: each hit sent is recorded, with the tracking id, and can be read back with
 * {@link #getSentHits()}.
 */
public class Tracker {

	private final String trackingId;
	private final List<Map<String, String>> sentHits = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void send(Map<String, String> hit) {
		Map<String, String> recorded = new HashMap<String, String>(hit);
		recorded.put("&tid", trackingId);
		sentHits.add(recorded);
	}

	public List<Map<String, String>> getSentHits() {
		return sentHits;
	}
}
