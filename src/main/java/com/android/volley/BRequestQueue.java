package com.android.volley;

import com.evvania.android.http.BRequest;
import com.evvania.android.http.BVolley;

/**
 * Classe che estende la {@link RequestQueue} di volley, redefinisce il metodo
 * {@link RequestQueue#onCacheDispatcherCreated(CacheDispatcher)} in modo che,
 * quando l'app e' offline, la cache sia sempre considerata valida, mentre
 * quando e' online la validita' sia decisa dal listener della richiesta
 * (se presente) o dalla entry della cache.
 */

public class BRequestQueue extends RequestQueue {

	public BRequestQueue(Cache cache, Network network, int threadPoolSize,
			ResponseDelivery delivery) {
		super(cache, network, threadPoolSize, delivery);
	}

	public BRequestQueue(Cache cache, Network network, int threadPoolSize) {
		super(cache, network, threadPoolSize);
	}

	public BRequestQueue(Cache cache, Network network) {
		super(cache, network);
	}
	
	/**
	 * Installed on every cache dispatcher this queue creates, so all cache lookups from this queue
	 * follow the rules below.
	 */
	@Override
	protected void onCacheDispatcherCreated(CacheDispatcher dispatcher) {
		dispatcher.setCacheListener(new CacheDispatcher.DefaultCacheListener() {
			
			@Override
			public boolean isExpired(Cache.Entry cacheEntry, Request<?> pendingRequest) {
				// While offline, a cached entry is never treated as expired, so stale data is
				// served instead of failing on the network.
				if (!BVolley.isOnline()) {
					return false;
				}
				
				// A BRequest with a listener decides expiry itself; any other request falls back
				// to the entry's own TTL.
				if (pendingRequest instanceof BRequest && ((BRequest<?>) pendingRequest).getListener() != null)
					return ((BRequest<?>) pendingRequest).getListener().isExpired(cacheEntry, pendingRequest);
				else
					return cacheEntry.isExpired();
			}
			
			@Override
			public boolean refreshNeeded(Cache.Entry cacheEntry, Request<?> pendingRequest) {
				if (!BVolley.isOnline()) {
					return false;
				}
				
				if (pendingRequest instanceof BRequest && ((BRequest<?>) pendingRequest).getListener() != null)
					return ((BRequest<?>) pendingRequest).getListener().refreshNeeded(cacheEntry, pendingRequest);
				else
					return cacheEntry.refreshNeeded();
			}

			@Override
			public boolean avoidCache(Cache.Entry cacheEntry, Request<?> pendingRequest) {
				// The cache is skipped only when a BRequest listener asks for it, and this check
				// applies whether online or offline.
				if (pendingRequest instanceof BRequest && ((BRequest<?>) pendingRequest).getListener() != null &&
						((BRequest<?>) pendingRequest).getListener().avoidCache()) {
					return true;
				}
				return false;
			}
		});
		
	}
}
