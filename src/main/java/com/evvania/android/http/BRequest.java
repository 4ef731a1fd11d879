/*
 * Base Volley request that fills in defaults when it is built. The constructor makes the full URL
 * and, for GET, appends the params to the query string. It sets the retry policy and copies the
 * headers, adding basic auth on staging, the access token, the location, the app version and
 * Accept. Results go to a BListener, whose no-op defaults subclasses override. A 403 error clears
 * the user and logs out before normal error delivery.
 */
package com.evvania.android.http;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Base64;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evvania.android.EvvaniaApplication;
import com.evvania.android.Log;
import com.evvania.android.helper.LocationHelper;

import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public abstract class BRequest<T> extends Request<T> {
	private static final String LOG_TAG = BRequest.class.getCanonicalName();
	
	/**
	 * May be null; deliverResponse then drops the result.
	 */
	protected BListener<T> mListener;
	
	protected Map<String, String> mHeaders;
	protected Map<String, String> mParams;

	public BRequest(int method, String url,  BListener<T> listener) {
		this(method, url, null, null, listener);
	}
	
	public BRequest(int method, String url,  Map<String, String> headers, BListener<T> listener) {
		this(method, url, headers, null, listener);
	}
	
	
	public BRequest(int method, String url, Map<String, String> headers, Map<String, String> params, BListener<T> listener) {
		super(method, checkUrl(method, params, url), listener);
		// 10000 ms initial timeout, one retry, backoff multiplier 1.0.
		setRetryPolicy(new DefaultRetryPolicy(
                10000, 
                1, 
                1.0F));
		this.mListener = listener;
		this.mHeaders = checkHeaders(headers);
		this.mParams = checkParams(params);
	}
	
	@SuppressWarnings("deprecation")
	private static String checkUrl(int method, Map<String, String> params, String url) {
		// Relative paths are joined to the API host. Anything starting with http is kept as given.
		if (!url.startsWith("http")) {
			url = BVolley.apiHost() + url;
		}
		
		// GET requests carry their params in the query string
		if (method == Request.Method.GET && params != null && params.size() > 0) {
			try {
				StringBuffer buf = new StringBuffer(url);
				// For example, "services" with {a=1} becomes host + "services?a=1&", and the
				// trailing & stays. Only values are URL-encoded, not keys. If encoding throws, the
				// URL is returned without params.
				buf.append(url.indexOf("?") == -1 ? "?" : "&");
				for (Map.Entry<String, String> entry : params.entrySet()) {
					buf.append(entry.getKey() + "=" + URLEncoder.encode(entry.getValue(), "UTF-8") + "&");
				}
				url = buf.toString();
			} catch (Exception e) {
			}

		}
		return url;
	}

	private static Map<String, String> checkParams(Map<String, String> params) {
		if (params == null) {
			params = new HashMap<String, String>();
		}
		return params;
	}
	
	private static Map<String, String> checkHeaders(Map<String, String> headers) {
		if (headers == null) {
			headers = new HashMap<String, String>();
		} else {
			// Copies the caller's map so the headers added below never change it.
			headers = new HashMap<String, String>(headers);
		}

		if (EvvaniaApplication.getConfig().isStaging()) {
			String login = BVolley.getBasicAuthUsername() + ":" + BVolley.getBasicAuthPassword();
			String base64EncodedCredentials = "Basic " + Base64.encodeToString(login.getBytes(), Base64.NO_WRAP);
			headers.put("Authorization", base64EncodedCredentials);
		}
		
		if (BVolley.getAccessToken() != null) {
			headers.put("X-Evvania-Access-Token", BVolley.getAccessToken());
		}
		
		String currentLocation = LocationHelper.getInstance().getLocationHeader();
		if (currentLocation != null) {
			headers.put("X-Evvania-Location", currentLocation);
		}
		
		try {
			PackageInfo pInfo = EvvaniaApplication.getInstance().getPackageManager().getPackageInfo(EvvaniaApplication.getInstance().getPackageName(), 0);
			if (pInfo.versionName != null) {
				headers.put("X-App-Version", pInfo.versionName);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		// Accept is set last, so it replaces any value the caller passed.
		headers.put("Accept", "*/*");
		
		return headers;
	}
	
	public static Map<String, String> createParams(String... params) {
        int len = params.length;
        // Arguments are key, value pairs. For example, createParams("a","1","b","2") gives {a=1,
        // b=2}. A null becomes the string "null", and a repeated key keeps the later value.
        if (len % 2 != 0)
            throw new IllegalArgumentException("Supplied arguments must be even");

        Map<String, String> ret = new HashMap<String, String>();

        for (int i = 0; i < len; i+=2) {
        	String key = String.valueOf(params[i]);
        	String val = String.valueOf(params[i+1]);
        	
            ret.put(key, val);
        }

        return ret;
    }
	
	@Override
	protected Map<String, String> getParams() throws AuthFailureError {
		return mParams;
	}
	
	public void addAvoidCacheParam() {
		if (mParams != null) {
			// Adds the current time in milliseconds so each request differs. For GET, the URL was
			// already built in the constructor, so this only changes the params map.
			mParams.put("avoid_cache", "" + new Date().getTime());
		}
	}
	
	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		return mHeaders;
	}
	
	@Override
	protected void deliverResponse(T response) {
		if (mListener != null) {
			mListener.onResponse(response);
		}
	}

	protected String getErrorStr(VolleyError error) {
		StringBuffer sb = new StringBuffer("Http error : ");
		if (error != null) {
			Log.e("getErrorStr",error);
			if (error.networkResponse != null) {
				sb.append(error.networkResponse.statusCode + "");
			}
			if (error.getMessage() != null) {
				sb.append(" : " + error.getMessage());
			}
		}
		return sb.toString();
			
	}
	
	@Override
	public void deliverError(VolleyError error) {
		// A 403 clears the stored user and logs out. The error then still reaches the listener
		// through Volley's normal delivery.
		if (error != null && error.networkResponse != null && error.networkResponse.statusCode == 403) {
			Log.e("HTTP Error : " + error.networkResponse.statusCode, error);
			EvvaniaApplication.clearUserAndLogout(EvvaniaApplication.getInstance().getApplicationContext());
		}
		super.deliverError(error);
	}
	

	public BListener<T> getListener() {
		return mListener;
	}

	public void setListener(BListener<T> listener) {
		this.mListener = listener;
	}

	/**
	 * Listener with no-op defaults. GsonRequest calls onResponseBg while parsing on Volley's
	 * worker thread, and onResponse runs on delivery. The cache hooks just defer to the cache
	 * entry.
	 */
	public static abstract class  BListener<T> implements Response.ErrorListener, Response.Listener<T> {

		@Override
		public void onResponse(T response) {
			return;
		}
		
		public void onResponseBg(T response) {
			return;
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			return;
		}

		public boolean shouldShowToastError(VolleyError error) {
			return true;
		}
		
		public boolean isExpired(Cache.Entry entry, Request request) {
			return entry.isExpired();
		}
		
		public boolean refreshNeeded(Cache.Entry entry, Request request) {
			return entry.refreshNeeded();
		}
		
		public boolean avoidCache() {
			return false;
		}
	}
}
