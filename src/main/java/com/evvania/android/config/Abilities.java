/*
 * Keeps one shared instance that caches the Google Play Services status code, with
 * Integer.MAX_VALUE meaning "not yet known". Calling getInstance(Context) runs check, which
 * queries the platform only while the code is still unknown. Once a real code is stored it is
 * never queried again, and the availability test reads only the cached value.
 */
package com.evvania.android.config;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class Abilities {
	private static Abilities _instance = new Abilities();
	static int _googlePlayServiceStatusCode = Integer.MAX_VALUE;
	
	private Abilities(){
		
	}
	
	/**
	 * Lazily recreates the instance if the field is null, though the static initializer already
	 * creates one.
	 */
	public static synchronized Abilities getInstance() {
		if (_instance == null){
			_instance = new Abilities();
		}
		return _instance;
	}
	
	/**
	 * Makes sure the status has been looked up before the instance is returned, so later
	 * getInstance() callers see the cached code.
	 */
	public static synchronized Abilities getInstance(Context ctx){
		getInstance();
		_instance.check(ctx);
		return _instance;
	}
	
	/**
	 * Counts both SUCCESS and SERVICE_VERSION_UPDATE_REQUIRED as available, and returns false
	 * while the code is still Integer.MAX_VALUE.
	 */
	public boolean isGooglePlayServicesAvailable() {
		return _googlePlayServiceStatusCode == ConnectionResult.SUCCESS || _googlePlayServiceStatusCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED;
	}
	
	public int getGooglePlayServicesStatusCode() {
		return _googlePlayServiceStatusCode;
	}
	
	/**
	 * If the query throws, the code stays Integer.MAX_VALUE, so the next call tries again.
	 */
	public void check(Context ctx){
		if (_googlePlayServiceStatusCode == Integer.MAX_VALUE){
			try {
				_googlePlayServiceStatusCode = 	GooglePlayServicesUtil.isGooglePlayServicesAvailable(ctx);
			} catch (Throwable error){
				// status stays unknown if Play Services cannot be queried
			}
		}
	}
}
