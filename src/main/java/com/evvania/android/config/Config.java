/*
 * Reads conf.properties from the app's assets on the first property lookup and keeps the loaded
 * Properties for every later getter. Each host, app-id and environment value is a single key
 * lookup, so an absent key gives null. The device id comes from the secure settings through the
 * ContentResolver taken from the constructor's Context, not from the file.
 */
package com.evvania.android.config;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetManager;
import android.provider.Settings;

import java.io.InputStream;
import java.util.Properties;

/**
 * 
 * Reads and holds the configuration file
 * for this project
 *
 */
public class Config {
	private Properties properties;
	private AssetManager assetManager;
	private ContentResolver contentResolver;

	public Config(Context context) {
		assetManager = context.getAssets();
		contentResolver = context.getContentResolver();
	}
	
	/**
	 * If opening the asset fails, properties stays null and the next call tries to load it again.
	 * If load fails after the Properties object is created, that partly filled object is kept and
	 * the file is not read again.
	 */
	private Properties getProperties() {
	    if (properties == null) {
	        try {
				InputStream rawResource = assetManager.open("conf.properties");

	            properties = new Properties();
	            properties.load(rawResource);

			} catch (Exception e) {
		    	System.err.println("Did not find raw resource: " + e);
			}
        }  	
		return properties;
	}
	
	/**
	 * Returns false when the "environment" key is missing, because the literal is compared against
	 * a possibly null value.
	 */
	public boolean isStaging() {
		return "staging".equals(getEnvironment());
	}
	
	public String getApiHost() {
		return getProperties().getProperty("api.host");
	}
	
	public String getWebHost() {
		return getProperties().getProperty("api.web");
	}

	public String getPhotoUploadHost() {
		return getProperties().getProperty("api.photo");
	}
	
	public String getFacebookAppId(){
		return getProperties().getProperty("facebook");
	}
	
	public String getEnvironment() {
		return getProperties().getProperty("environment");
	}
	
	public String getHttpAuthUser() {
		return "HTTP_AUTH_USER";
	}
	
	public String getHttpAuthPassword() {
		return "HTTP_AUTH_PASSWORD";
	}
	
	/**
	 * Reads Settings.Secure.ANDROID_ID on every call; the value is not cached.
	 */
	public String getAndroidDeviceId() {
		return Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID);
	}

	public String getCarddavHost() {
		return getProperties().getProperty("carddav");
	}
}
