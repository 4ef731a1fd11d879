package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Play Services' location client (not served by any registry), on the device's own
 * location service: balanced accuracy uses the network provider, any other the GPS. The device may
 * have no fix (or no such provider, or no permission): the last location is then null and no updates
 * come. Connecting always succeeds and is reported on the main thread.
 */
public class LocationClient {

	private final LocationManager locationManager;
	private final GooglePlayServicesClient.ConnectionCallbacks connectionCallbacks;
	private final Map<LocationListener, android.location.LocationListener> listeners =
			new HashMap<LocationListener, android.location.LocationListener>();
	private boolean connected;
	private String provider = LocationManager.NETWORK_PROVIDER;

	public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks connectionCallbacks,
			GooglePlayServicesClient.OnConnectionFailedListener connectionFailedListener) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// The failure listener is dropped, since connecting never fails here.
		this.connectionCallbacks = connectionCallbacks;
	}

	public void connect() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				connected = true;
				connectionCallbacks.onConnected(null);
			}
		});
	}

	public boolean isConnected() {
		return connected;
	}

	public Location getLastLocation() {
		try {
			return locationManager.getLastKnownLocation(provider);
		} catch (SecurityException e) {
			return null;
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	public void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
		// One device provider is picked by priority, where Play Services fuses GPS, network and
		// sensors.
		provider = request.getPriority() == LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
				? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
		android.location.LocationListener deviceListener = new android.location.LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(location);
			}
		};
		try {
			// With interval and distance both 0, every provider fix is delivered, with no
			// throttling by the request.
			locationManager.requestLocationUpdates(provider, 0, 0, deviceListener, Looper.getMainLooper());
			listeners.put(listener, deviceListener);
		} catch (SecurityException e) {
			// no permission: no updates
		} catch (IllegalArgumentException e) {
			// no such provider on this device: no updates
		}
	}

	public void removeLocationUpdates(LocationListener listener) {
		android.location.LocationListener deviceListener = listeners.remove(listener);
		if (deviceListener != null) {
			locationManager.removeUpdates(deviceListener);
		}
	}
}
