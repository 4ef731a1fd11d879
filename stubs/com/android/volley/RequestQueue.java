package com.android.volley;

import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for Volley's RequestQueue (library com.mcxiaoke.volley 1.0.19), in the same package so that it takes
 * the place of the jar's class. The jar's queue has no hook for the cache dispatcher, which
 * {@link BRequestQueue} overrides: this one calls {@link #onCacheDispatcherCreated(CacheDispatcher)} from
 * {@link #start()}. Only the members that the app and the rest of Volley call are here.
 */
public class RequestQueue {

	private static final int DEFAULT_NETWORK_THREAD_POOL_SIZE = 4;

	private final AtomicInteger mSequenceGenerator = new AtomicInteger();
	private final Set<Request<?>> mCurrentRequests = new HashSet<Request<?>>();
	private final PriorityBlockingQueue<Request<?>> mCacheQueue = new PriorityBlockingQueue<Request<?>>();
	private final PriorityBlockingQueue<Request<?>> mNetworkQueue = new PriorityBlockingQueue<Request<?>>();

	private final Cache mCache;
	private final Network mNetwork;
	private final ResponseDelivery mDelivery;
	private final NetworkDispatcher[] mDispatchers;
	private CacheDispatcher mCacheDispatcher;

	public RequestQueue(Cache cache, Network network, int threadPoolSize, ResponseDelivery delivery) {
		mCache = cache;
		mNetwork = network;
		mDispatchers = new NetworkDispatcher[threadPoolSize];
		mDelivery = delivery;
	}

	public RequestQueue(Cache cache, Network network, int threadPoolSize) {
		this(cache, network, threadPoolSize, new ExecutorDelivery(new Handler(Looper.getMainLooper())));
	}

	public RequestQueue(Cache cache, Network network) {
		this(cache, network, DEFAULT_NETWORK_THREAD_POOL_SIZE);
	}

	/**
	 * Starts the cache dispatcher (after {@link #onCacheDispatcherCreated(CacheDispatcher)} has seen it) and the
	 * network dispatchers.
	 */
	public void start() {
		// Volley's start() first stops any dispatchers that are already running; this stub creates
		// new ones without stopping the old ones.
		mCacheDispatcher = new CacheDispatcher(mCacheQueue, mNetworkQueue, mCache, mDelivery);
		onCacheDispatcherCreated(mCacheDispatcher);
		mCacheDispatcher.start();

		for (int i = 0; i < mDispatchers.length; i++) {
			mDispatchers[i] = new NetworkDispatcher(mNetworkQueue, mNetwork, mCache, mDelivery);
			mDispatchers[i].start();
		}
	}

	/**
	 * Called once the cache dispatcher exists and before it runs; subclasses set its cache listener here.
	 */
	protected void onCacheDispatcherCreated(CacheDispatcher dispatcher) {
	}

	public Cache getCache() {
		return mCache;
	}

	/**
	 * Queues a request: through the cache dispatcher if it may be cached, else straight to the network.
	 */
	public <T> Request<T> add(Request<T> request) {
		request.setRequestQueue(this);
		synchronized (mCurrentRequests) {
			mCurrentRequests.add(request);
		}
		request.setSequence(mSequenceGenerator.incrementAndGet());
		request.addMarker("add-to-queue");

		// Volley's add() holds a cacheable request back while another with the same cache key is
		// in flight and releases it in finish(); this stub queues every request at once.
		if (request.shouldCache()) {
			mCacheQueue.add(request);
		} else {
			mNetworkQueue.add(request);
		}
		return request;
	}

	/**
	 * Called by {@link Request#finish(String)} when a request is done.
	 */
	<T> void finish(Request<T> request) {
		synchronized (mCurrentRequests) {
			mCurrentRequests.remove(request);
		}
	}
}
