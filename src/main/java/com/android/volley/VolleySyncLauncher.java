package com.android.volley;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.os.Build;

import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HttpClientStack;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;

/**
 * Classe che permette di eseguire richieste sincrone sfruttando la libreria
 * volley. 
 */
public class VolleySyncLauncher {
	
	/**
	 * May be null; responses are then delivered but never written to a cache.
	 */
	private Cache mCache;
	private Network mNetwork;
	
	/**
     * Creates a launcher that performs requests on the calling thread.
     *
     * @param context A {@link Context} used to build the user agent.
     * @param cache di volley che memorizza le richieste su disco.
     * @param stack classe hurl / httpstack usata per le richieste http
     */
	public VolleySyncLauncher(Context context, Cache cache, HttpStack stack) {
		mCache = cache;
		// Fallback agent if the package lookup fails; only the HttpClientStack branch below uses
		// it.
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
		
		mNetwork = new BasicNetwork(stack);
	}
	
	 /**
     * Esegue una richiesta sicnrona, richiedendola alla rete e mettendola in cache se necessario.
     * 
     * @return <code>true</code> se la richiesta e' stata eseguita correttamente, <code>false</code>
     * in caso di errore.
     */
	public boolean executeSyncRequest (Request request) {
		// Blocks the calling thread for the whole request, from network round trip through parsing
		// to delivery.
		try {
		    // Log requests that have been blocked from running.
            request.addMarker("network-queue-take");

            // If the request was cancelled already, do not perform the
            // network request.
            if (request.isCanceled()) {
                request.finish("network-discard-cancelled");
                return false;
            }

            // Tag the request (if API >= 14)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                // TrafficStats thread tagging is only available from API 14.
                TrafficStats.setThreadStatsTag(request.getTrafficStatsTag());
            }

            // Perform the network request.
            NetworkResponse networkResponse = mNetwork.performRequest(request);
            request.addMarker("network-http-complete");

            // If the server returned 304 AND we delivered a response already,
            // we're done -- don't deliver a second identical response.
            if (networkResponse.notModified && request.hasHadResponseDelivered()) {
                request.finish("not-modified");
                return true;
            }

            // Parse the response here on the worker thread.
            Response<?> response = request.parseNetworkResponse(networkResponse);
            request.addMarker("network-parse-complete");
            if (!response.isSuccess()) {
                request.deliverError(response.error);
                return false;
            }

            // Write to cache if applicable.
            if (request.shouldCache() && response.cacheEntry != null && mCache != null) {
                mCache.put(request.getCacheKey(), response.cacheEntry);
                request.addMarker("network-cache-written");
                
            }

            // Post the response back.
            request.markDelivered();
            request.deliverResponse(response.result);
            return true;
		} catch (VolleyError volleyError) {
            request.deliverError(volleyError);
            return false;
        } catch (Exception e) {
            VolleyLog.e(e, "Unhandled exception %s", e.toString());
            request.deliverError(new VolleyError(e));
            return false;
        }
			
	}

}
