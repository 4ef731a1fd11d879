package com.android.volley;

import java.util.concurrent.BlockingQueue;

/**
 * Stand-in for Volley's CacheDispatcher (library com.mcxiaoke.volley 1.0.19), in the same package so that it
 * takes the place of the jar's class. It adds the cache listener that {@link BRequestQueue} sets: for each
 * request taken from the cache queue, a missing entry or {@link CacheListener#avoidCache} sends the request to
 * the network queue, {@link CacheListener#isExpired} sends it there with the entry (for a conditional request),
 * and {@link CacheListener#refreshNeeded} delivers the cached response and then sends the request to the
 * network to refresh it.
 */
public class CacheDispatcher extends Thread {

	/**
	 * Decides, per request, how a cache entry is used.
	 */
	public interface CacheListener {
		boolean isExpired(Cache.Entry cacheEntry, Request<?> pendingRequest);

		boolean refreshNeeded(Cache.Entry cacheEntry, Request<?> pendingRequest);

		boolean avoidCache(Cache.Entry cacheEntry, Request<?> pendingRequest);
	}

	/**
	 * Follows the entry's own times and never avoids the cache.
	 */
	public static class DefaultCacheListener implements CacheListener {
		@Override
		public boolean isExpired(Cache.Entry cacheEntry, Request<?> pendingRequest) {
			return cacheEntry.isExpired();
		}

		@Override
		public boolean refreshNeeded(Cache.Entry cacheEntry, Request<?> pendingRequest) {
			return cacheEntry.refreshNeeded();
		}

		@Override
		public boolean avoidCache(Cache.Entry cacheEntry, Request<?> pendingRequest) {
			return false;
		}
	}

	private final BlockingQueue<Request<?>> mCacheQueue;
	private final BlockingQueue<Request<?>> mNetworkQueue;
	private final Cache mCache;
	private final ResponseDelivery mDelivery;
	private volatile CacheListener mListener = new DefaultCacheListener();
	private volatile boolean mQuit = false;

	public CacheDispatcher(BlockingQueue<Request<?>> cacheQueue, BlockingQueue<Request<?>> networkQueue,
			Cache cache, ResponseDelivery delivery) {
		mCacheQueue = cacheQueue;
		mNetworkQueue = networkQueue;
		mCache = cache;
		mDelivery = delivery;
	}

	public void setCacheListener(CacheListener listener) {
		mListener = listener;
	}

	public void quit() {
		mQuit = true;
		interrupt();
	}

	/**
	 * Volley's own dispatcher first lowers this thread to background priority; this stub leaves
	 * the thread priority unchanged.
	 */
	@Override
	public void run() {
		mCache.initialize();

		while (true) {
			final Request<?> request;
			try {
				request = mCacheQueue.take();
			} catch (InterruptedException e) {
				if (mQuit) {
					return;
				}
				continue;
			}
			request.addMarker("cache-queue-take");

			if (request.isCanceled()) {
				request.finish("cache-discard-canceled");
				continue;
			}

			Cache.Entry entry = mCache.get(request.getCacheKey());
			if (entry == null || mListener.avoidCache(entry, request)) {
				request.addMarker("cache-miss");
				mNetworkQueue.add(request);
				continue;
			}

			if (mListener.isExpired(entry, request)) {
				request.addMarker("cache-hit-expired");
				request.setCacheEntry(entry);
				mNetworkQueue.add(request);
				continue;
			}

			request.addMarker("cache-hit");
			Response<?> response = request.parseNetworkResponse(new NetworkResponse(entry.data, entry.responseHeaders));
			request.addMarker("cache-hit-parsed");

			if (!mListener.refreshNeeded(entry, request)) {
				mDelivery.postResponse(request, response);
			} else {
				request.addMarker("cache-hit-refresh-needed");
				request.setCacheEntry(entry);
				response.intermediate = true;
				mDelivery.postResponse(request, response, new Runnable() {
					@Override
					public void run() {
						mNetworkQueue.add(request);
					}
				});
			}
		}
	}
}
