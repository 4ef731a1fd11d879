/*
 * Holds one process-wide request queue and the host and credential values that requests read.
 * initialize must be called exactly once; i() and iRq() throw before it, and a second initialize
 * throws too. The queue uses a disk cache under the app cache dir and a HurlStack network, and is
 * started as soon as it is built. Instance methods queue fetches of service types and services and
 * store the parsed results in preferences during parsing. They also send a services-done flag with
 * limited retries. executeSyncRequest runs a request through a launcher that shares the queue's
 * cache.
 */
package com.evvania.android.http;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.android.volley.BRequestQueue;
import com.android.volley.Network;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.VolleySyncLauncher;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpClientStack;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;
import com.evvania.android.EvvaniaApplication;
import com.evvania.android.Log;
import com.google.gson.JsonObject;

import java.io.File;

public class BVolley {
    /** Default on-disk cache directory. */
    private static final String DEFAULT_CACHE_DIR = "evvania";
    
    /**
     * Static but set by the constructor, so isOnline needs an instance to be built first.
     */
    private static ConnectivityManager connectivityManager;
    
    private static BVolley defaultQueue = null;
    
    private RequestQueue mRequestQueue;
    
    private VolleySyncLauncher mSyncLauncher;
    
    /**
     * Counts done_authing attempts; it is only ever incremented, so the limit spans this
     * instance's lifetime.
     */
    private int servicesDoneTryCount = 0;
    
    public BVolley(Context context) {
    	this.mRequestQueue = newRequestQueue(context, null);
    	
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
    
    public static void initialize(Context context) {
    	if (defaultQueue != null) {
    		throw new RuntimeException("You already called initialize");
    	}
    	defaultQueue = new BVolley(context);
    }
    
    public static String apiHost() {
    	return EvvaniaApplication.getConfig().getApiHost();
    }
    
    public static String getWebHost() {
    	return EvvaniaApplication.getConfig().getWebHost();
    }
    
    public static String getPhotoUploadUrl(Long androidId) {
    	String baseUrl = EvvaniaApplication.getConfig().getPhotoUploadHost();
    	
    	// Builds the upload URL with query params: the id, the stored access token, the device id,
    	// and android as the provider.
    	return String.format("%s?ab_id=%d&access_token=%s&device_id=%s&provider=%s", 
    			baseUrl,
    			androidId,
    			EvvaniaApplication.getPrefsHelper().getAccessToken(),
    			EvvaniaApplication.getAndroidDeviceId(), "android");
    }
    
    
    public static String getAccessToken() {
    	return EvvaniaApplication.getPrefsHelper().getAccessToken();
    }
    
    public static String getBasicAuthUsername() {
    	return EvvaniaApplication.getConfig().getHttpAuthUser();
    }
    
    public static String getBasicAuthPassword() {
    	return EvvaniaApplication.getConfig().getHttpAuthPassword();
    }
    
    public static BVolley i() {
    	if (defaultQueue == null) {
    		throw new RuntimeException("You need to call initialize");
    	}
    	
    	return defaultQueue;
    }
    
    public static RequestQueue iRq() {
    	if (defaultQueue == null) {
    		throw new RuntimeException("You need to call initialize");
    	}
    	return defaultQueue.getRequestQueue();
    }
    
    public static boolean isOnline() {
    	// A network that is still connecting counts as online.
    	NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
    	return netInfo != null && netInfo.isConnectedOrConnecting();
    }
    
    /**
     * Creates a default instance of the worker pool and calls {@link RequestQueue#start()} on it.
     *
     * @param context A {@link Context} to use for creating the cache dir.
     * @param stack An {@link HttpStack} to use for the network, or null for default.
     * @return A started {@link RequestQueue} instance.
     */
    public static RequestQueue newRequestQueue(Context context, HttpStack stack) {
    	RequestQueue queue;
    	
        File cacheDir = new File(context.getCacheDir(), DEFAULT_CACHE_DIR);

        String userAgent = "volley/0";
        try {
            String packageName = context.getPackageName();
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            userAgent = packageName + "/" + info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }

        if (stack == null) {
            stack = new HurlStack();
        }

        Network network = new BasicNetwork(stack);

        // Responses are cached on disk under the app cache dir in "evvania".
        queue = new BRequestQueue(new DiskBasedCache(cacheDir), network);

        queue.start();

        return queue;
    }
    
    public void updateServiceTypes() {
		// Skipped while a response is already stored in preferences.
		if (EvvaniaApplication.getPrefsHelper().getServiceTypesResponse() == null) {
			mRequestQueue.add(new GsonRequest<ServiceTypesResponse>("service_types", ServiceTypesResponse.class, new BRequest.BListener<ServiceTypesResponse>() {

				@Override
				public void onErrorResponse(VolleyError error) {
					Log.e("updateServiceTypes",error);	
				}

				@Override
				public void onResponseBg(ServiceTypesResponse response) {
					// Saved in onResponseBg, which GsonRequest calls during parsing, so the value
					// is stored before the response is cached or delivered.
					EvvaniaApplication.getPrefsHelper().updateServiceTypesResponse(response);

				}
			}));
		}
	}
    public void updateServices() {
    
		// Unlike service types, this request is queued on every call.
		mRequestQueue.add(new GsonRequest<ServicesResponse>("services", ServicesResponse.class, new BRequest.BListener<ServicesResponse>() {

			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e("updateServices",error);	
			}

			@Override
			public void onResponseBg(ServicesResponse response) {
				EvvaniaApplication.getPrefsHelper().updateServicesResponse(response);
			}
		}));
	}
    
    public RequestQueue getRequestQueue() {
		return mRequestQueue;
	}
    
    public boolean executeSyncRequest(Request request, Context context) {
    	if (mSyncLauncher == null) {
    		// Created on first use with that call's context; later calls reuse it.
    		mSyncLauncher = new VolleySyncLauncher(context, getRequestQueue().getCache(), null);
    	}
    	
    	return mSyncLauncher.executeSyncRequest(request);
    }
    
    public void sendServicesDone() {
    	// Sent only when the server flag is not yet set, contacts are synced, and the client side
    	// has marked services done.
    	if (!EvvaniaApplication.getPrefsHelper().isServicesDone() &&  EvvaniaApplication.getPrefsHelper().areContactsSynced()
				&& EvvaniaApplication.getPrefsHelper().isServicesDoneClient()) {
			servicesDoneTryCount++;
			mRequestQueue.add(new GsonRequest.SimpleGsonRequest(Request.Method.PUT,"services/done_authing", new BRequest.BListener<JsonObject>() {

				@Override
				public void onResponse(JsonObject response) {
					EvvaniaApplication.getPrefsHelper().setServicesDone(true);
				}

				@Override
				public void onErrorResponse(VolleyError error) {
					// On error the whole method runs again, so the request is resent only while
					// the conditions above still hold, and only up to the third try in all.
					if (servicesDoneTryCount < 3) {
						sendServicesDone();
					}
				}

			}));
		}
    }
    
}
