package com.evvania.android.helper;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;

import com.evvania.android.EvvaniaApplication;
import com.evvania.android.Log;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Location helper
 */
public class LocationHelper
        implements GooglePlayServicesClient.ConnectionCallbacks,
        GooglePlayServicesClient.OnConnectionFailedListener,
        LocationListener {
    public static final String EXTRA_LOCATION = "com.evvania.android.locationhelper.LOCATION_SERIALIZABLE";
    public static final String ACTION_LOCATION_UPDATE = "com.evvania.android.actions.LOCATION_UPDATE";
    private LocationClient locationClient;
    private LocationRequest locationRequest;

    private static LocationHelper instance;

    private Address address;

    /**
     * We use the Application context to access the Geocoder
     *
     * @param context Application context
     */
    public LocationHelper(Context context) {
        // Both the client and the request exist before start() can connect.
        createLocationClient(context);
        createLocationRequest();
        // Geocoder used by GetAddressTask on a background thread
        geocoder = new Geocoder(context, Locale.getDefault());
    }

    /**
     * Only the first context is kept; later calls leave the instance unchanged.
     */
    public static void initialize(Context context) {
        if (instance == null) {
            instance = new LocationHelper(context);
        }
    }

    public static LocationHelper getInstance() {
        // Callers must call initialize first.
        if (instance == null) {
            throw new RuntimeException("Need to initialize LocationHelper");
        }
        return instance;

    }

    public void createLocationClient(Context context) {
        // This object is both the connection callback and the failure listener.
        locationClient = new LocationClient(context, this, this);
    }

    public void createLocationRequest() {
        locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
    }

    public void start() {
        // connect is asynchronous; updates are requested only in onConnected.
        locationClient.connect();
    }

    public void stop() {
        // Only updates are removed; the client stays connected, so getLocation can still return
        // the last fix.
        if (locationClient.isConnected()) {
            locationClient.removeLocationUpdates(this);
        }
    }

    /**
     * We don't guarantee a current location
     *
     * @return Location object or null if we can't resolve one
     */
    public Location getLocation() {
        // Makes sure the singleton exists, but reads this instance's client. Returns null until
        // the client has connected.
        initialize(EvvaniaApplication.getInstance());
        if (!locationClient.isConnected()) {
            return null;
        }
        return locationClient.getLastLocation();
    }

    /**
     * Helper for the location request header
     *
     * @return Latitude and longitude separated by a comma, or null
     */
    public String getLocationHeader() {
        String location = null;
        Location lastLocation = getLocation();
        if (lastLocation != null) {
            // %f gives six decimals with a decimal point in any locale, e.g. 37.7749, -122.4194
            // gives "37.774900,-122.419400".
            location = String.format(Locale.US, "%f,%f", lastLocation.getLatitude(), lastLocation.getLongitude());
        }
        return location;
    }

    @Override
    public void onConnected(Bundle bundle) {
        locationClient.requestLocationUpdates(locationRequest, this);
    }

    @Override
    public void onDisconnected() {
    }

    // Geocoder for reverse address lookups
    private Geocoder geocoder;

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.e("onConnectionFailed:" + connectionResult.toString());
    }

    @Override
    public void onLocationChanged(Location location) {
        Intent intent = new Intent(ACTION_LOCATION_UPDATE);
        intent.putExtra(EXTRA_LOCATION, location);
        EvvaniaApplication.getInstance().sendBroadcast(intent);
        // Clears the old address so getAddressStr returns "" until the new lookup finishes.
        address = null;
        // get address from geocoder
        GetAddressTask task = new GetAddressTask();
        // Each update starts a new lookup; its result is stored on the main thread in
        // onPostExecute.
        task.execute(location);
    }

    public String getAddressStr() {
        // Returns "" instead of null when there is no address or locality.
        return (address != null && address.getLocality() != null) ? address.getLocality() : "";
    }

    /**
     * A subclass of AsyncTask that calls getFromLocation() in the
     * background. The class definition has these generic types:
     * Location - A {@link android.location.Location} object containing the current location,
     * passed as the input parameter to doInBackground()
     * Void     - indicates that progress units are not used by this subclass
     * Address  - An address passed to onPostExecute()
     */
    private class GetAddressTask extends
            AsyncTask<Location, Void, Address> {
        /**
         * Pass latitude and longitude to the geocoder and return the first
         * address found, or null.
         */
        @Override
        protected Address doInBackground(Location... params) {
            /*
             * Get the current location from the input parameter list
             */
            Location loc = params[0];
            // Create a list to contain the result address
            List<Address> addresses;
            // At most one result is requested.
            try {
                /*
                 * Return 1 address.
                 */
                addresses = geocoder.getFromLocation(loc.getLatitude(),
                        loc.getLongitude(), 1);
            } catch (IOException e1) {
                Log.e("LocationSampleActivity - " +
                        "IO Exception in getFromLocation()", e1);
                // A failed lookup yields null, so the address stays cleared.
                return null;
            } catch (IllegalArgumentException e2) {
                // Describes the bad coordinates; not logged
                String errorString = "Illegal arguments " +
                        Double.toString(loc.getLatitude()) +
                        " , " +
                        Double.toString(loc.getLongitude()) +
                        " passed to address service";
                Log.e("LocationSampleActivity", e2);
                return null;
            }
            // If the reverse geocode returned an address
            if (addresses != null && addresses.size() > 0) {
                // Get the first address
                return addresses.get(0);
            } else {
                return null;
            }
        }

        /**
         * Called once doInBackground() completes; stores the looked-up address.
         *
         * @param address The address returned from geolookup
         */
        @Override
        protected void onPostExecute(Address address) {
            // Runs on the main thread after the lookup, replacing whatever address was stored.
            LocationHelper.this.address = address;
        }
    }
}
