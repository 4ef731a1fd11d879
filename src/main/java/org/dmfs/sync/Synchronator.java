package org.dmfs.sync;

import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dmfs.log.Log;
import org.dmfs.sync.entities.SyncEntity;
import org.dmfs.sync.exceptions.OutOfSyncException;

/**
 * <p>
 * The Synchronator is the actual sync engine, that compares two {@link SyncSource} objects and runs operations on all objects that need to be synced
 * between those two {@link SyncSource} objects in order to bring them in sync.
 * </p>
 * 
 */
public class Synchronator implements ConflictResolutionCallback
{
	/**
	 * sync tag for logging
	 */
	private static final String TAG = "Carddav";

	private static final int DEFAULT_CHUNK_SIZE = 25;

	// a simple conflict resolver to merge conflict by giving preference to the source
	private static final ConflictResolver SOURCE_WINS_RESOLVER = new DefaultConflictResolver(1);

	/**
	 * The first source
	 */
	private SyncSource mSource;

	/**
	 * The second source
	 */
	private SyncSource mDestination;

	/**
	 * The collected source/destination pairs
	 */
	private Map<String, SyncPair> mPairs = new HashMap<String, SyncPair>();

	/**
	 * The list of pairs that need to be created during the next sync
	 */
	private List<SyncPair> mNewEntities = new ArrayList<SyncPair>();

	/**
	 * The list of pairs that need to be updated during the next sync
	 */
	private List<SyncPair> mUpdatedEntities = new ArrayList<SyncPair>();

	/**
	 * The list of pairs that need to be removed during the next sync
	 */
	private List<SyncPair> mRemovedEntities = new ArrayList<SyncPair>();

	/**
	 * The conflicting pairs, keyed by their conflict id
	 */
	private Map<Integer, SyncPair> mConflictingEntities = new HashMap<Integer, SyncPair>();

	/**
	 * Whether we have to cancel the sync
	 */
	private boolean mCanceled = false;
	
	/**
	 * If this is true the sync will go one level deeper when syncing sub-sources. otherwise it will just copy from source to destination 
	 */
	private boolean mDeepSync = true;
	
	/**
	 * Whether the source will never change so not need to be updated.
	 */
	private boolean mOneWaySync = false;
	
	/**
	 * Whether destination-only changes are reverted in a one-way sync.
	 */
	private boolean mStrictOneWaySync = false;

	/**
	 * The size of the chunks that we retrieve per cycle
	 */
	private int mChunkSize = DEFAULT_CHUNK_SIZE;


	/**
	 * Sync pair class that helps sorting the different entities
	 * 
	 */
	private class SyncPair
	{
		SyncEntity source;
		SyncEntity dest;
		int sourceStatus;
		int destStatus;

		public SyncPair(SyncEntity source, int sourceStatus, SyncEntity dest, int destStatus)
		{
			this.source = source;
			this.dest = dest;
			this.sourceStatus = sourceStatus;
			this.destStatus = destStatus;
		}
	}

	/**
	 * 
	 * @param source
	 *            The first {@link SyncSource}
	 * @param destination
	 *            The second {@link SyncSource}
	 */
	public Synchronator(SyncSource source, SyncSource destination)
	{
		mSource = source;
		mDestination = destination;
	}
	
	public Synchronator(SyncSource source, SyncSource destination, boolean onewaysync, boolean strictonewaysync)
	{
		mSource = source;
		mDestination = destination;
		mOneWaySync = onewaysync;
		mStrictOneWaySync = strictonewaysync;
	}


	public void setChunkSize(int cs)
	{
		// Values below 1 are ignored, so the chunk size stays at least 1 and the chunk loops in
		// performSync always make progress.
		if (cs >= 1)
		{
			mChunkSize = cs;
		}
	}

	/**
	 * Perform synchronization, till there are no new entries left (or an error occurred).
	 * 
	 * @param resolver
	 *            A {@link ConflictResolver} instance that will be used to resolve any conflicts during the sync.
	 * @param maxNewEntities
	 *            The max number of new or updated entities to handle. Removes are not counted to that number. This allows to keep your sessions
	 *            short which is particular handy on Android because of its very restrictive environment. If set to a value <= 0 there is no limit.
	 * @return If a max number of new entries was given and the sync stopped because of that restriction, return false. In all other cases return true,
	 *         including unsuccessful syncs, so you can't just assume that everything is fine if this method return true, you have to check the exceptions
	 *         as well.
	 * @throws Exception
	 *             on unexpected sync errors
	 */
	public boolean performSync(ConflictResolver resolver, int maxNewEntities) throws Exception
	{
		boolean result = true;

		Log.v(TAG, "pairing entities");
		// pre-process the objects to generate the list of pairs
		pairEntities();

		Log.v(TAG, "sorting " + mPairs.size() + " pairs");
		// now associate the entities based on their status properties
		sortEntityPairs();

		Log.i(TAG, "r/u/n: " + mRemovedEntities.size() + "/" + mUpdatedEntities.size() + "/" + mNewEntities.size());
		
		for (SyncPair p : mRemovedEntities)
		{
			removeEntities(p);
		}
		mRemovedEntities.clear();

		// All removals are sorted during pairing, so nothing may add to this list after this
		// point.
		mRemovedEntities = null;

		int newSynced = 0;
		while (mUpdatedEntities.size() > 0)
		{
			if (maxNewEntities > 0 && maxNewEntities <= newSynced)
			{
				// only handle a limited number of entities per session
				result = false;
				break;
			}
			syncUpdatedChunk(makeChunk(mUpdatedEntities));
			// The counter grows by the chunk size, not by the number of pairs actually handled, so
			// the limit is checked per chunk. With a chunk size of 25 and maxNewEntities 30, two
			// chunks run (newSynced 25, then 50), so up to 50 pairs are handled.
			newSynced += mChunkSize;
		}

		while (mNewEntities.size() > 0)
		{
			if (maxNewEntities > 0 && maxNewEntities <= newSynced)
			{
				// only handle a limited number of entities per session
				result = false;
				break;
			}
			syncChunk(makeChunk(mNewEntities));
			newSynced += mChunkSize;
		}

		// Iterate over list of conflicts and resolve them one by one
		handleConflicts(resolver);

		return result;
	}

	/**
	 * This method returns a sublist from the give list of {@link SyncPair}, this is just meant as helper method when using the {@link Synchronator} to
	 * avoid processing too many entities of a list in one step. The returned entries are removed from the given list.
	 * 
	 * @param pairs
	 * @return
	 */
	private List<SyncPair> makeChunk(List<SyncPair> pairs)
	{
		List<SyncPair> result;
		if (pairs.size() > 0)
		{
			// generate a list of the first new entities
			result = new ArrayList<SyncPair>(pairs.subList(0, pairs.size() > mChunkSize ? mChunkSize : pairs.size()));

			// now remove the entites that are part of this chunk from pairs
			pairs.removeAll(result);
		}
		else
		{
			result = new ArrayList<SyncPair>();
		}
		return result;
	}

	/**
	 * Helper method that syncs a single chunk of updated entities
	 * 
	 * @param pairs
	 *            the chunk that should be handled
	 * @throws Exception
	 */
	private void syncUpdatedChunk(List<SyncPair> pairs) throws Exception
	{
		// retrieve sub-entities
		fetchNewChunk(pairs);

		// update the entites of the chunk
		for (SyncPair p : pairs)
		{
			updateEntities(p);
		}
	}

	/**
	 * Helper method that syncs a single chunk of new entities
	 * 
	 * @param pairs
	 *            the chunk that should be handled
	 * @throws Exception
	 */
	private void syncChunk(List<SyncPair> pairs) throws Exception
	{
		// retrieve sub-entities
		fetchNewChunk(pairs);

		// create new entites for the chunk
		for (SyncPair p : pairs)
		{
			createNewEntities(p);
		}
	}

	/**
	 * Pre-fetches the subentities of the given list of {@link SyncPair} to improve the performance.
	 * 
	 * @param pairs
	 * @throws Exception
	 */
	private void fetchNewChunk(List<SyncPair> pairs) throws Exception
	{
		List<SyncEntity> fromdest = new ArrayList<SyncEntity>();
		List<SyncEntity> fromsource = new ArrayList<SyncEntity>();

		for (SyncPair s : pairs)
		{
			if (s.source != null)
			{
				fromsource.add(s.source);
			}
			// In a one-way sync, destination entities are never the origin of a copy, so they are
			// not preloaded.
			if (mOneWaySync == false) {
				if (s.dest != null)
				{
					fromdest.add(s.dest);
				}
			}
		}

		// preload the entities on each side
		prefetchEntities(fromdest, false);
		prefetchEntities(fromsource, true);
	}

	private void prefetchEntities(List<SyncEntity> entities, boolean source) throws Exception
	{
		// process entities new on source side
		if (source)
		{
			mSource.preloadEntities(entities);
			return;
		}
		mDestination.preloadEntities(entities);
	}

	/**
	 * try to pair equal entries of each source. Source entries get paired to dest when their source is equal. Dest entries get paired to source when their
	 * dest is equal.
	 * 
	 * @throws Exception
	 */
	private void pairEntities() throws Exception
	{
		SyncPair pair;
		SyncEntity entity;

		SyncEntity[] entities = mSource.getEntities();
		int count = entities.length;
		for (int i = 0; i < count; ++i)
		{
			entity = entities[i];
			int sStatus = entity.getStatus();
			pair = new SyncPair(entity, sStatus, null, 0);
			String source = entity.getSource();

			Log.v(TAG, " pair: " + pair + " " + pair.source + " " + pair.dest);
			// A source entity that is flagged new, or that has no source reference and is not
			// flagged removed, has no counterpart to pair with. A removed entity without a
			// reference goes to the removal list instead. All others are keyed by their reference.
			if (sStatus == 2 || (TextUtils.isEmpty(source) && !(sStatus == 4)))
			{
				mNewEntities.add(pair);
				Log.v(TAG, "new entity (s): " + source + " " + entity.toString());
			}
			else if (sStatus == 4 && TextUtils.isEmpty(source))
			{
				mRemovedEntities.add(pair);
				Log.v(TAG, "new entity (s): " + source + " " + entity.toString());
			}
			else
			{
				// If two entities report the same reference, the later one replaces the earlier
				// pair.
				mPairs.put(source, pair);
				Log.v(TAG, "pair part (s): " + source + " " + entity.toString());
			}
		}

		entities = mDestination.getEntities();
		count = entities.length;
		for (int i = 0; i < count; ++i)
		{
			SyncEntity d = entities[i];
			String source = d.getSource();

			int dStatus = d.getStatus();
			if (dStatus == 2 || (TextUtils.isEmpty(source) && !(dStatus == 4)))
			{
				if (mOneWaySync == false || mStrictOneWaySync) {
					mNewEntities.add(new SyncPair(null, 0, d, 2));
				}
				Log.v(TAG, "new entity (d): " + source + " " + d.toString());
			}
			else if (dStatus == 4 && TextUtils.isEmpty(source))
			{
				if (mOneWaySync == false || mStrictOneWaySync) {
					mRemovedEntities.add(new SyncPair(null, 0, d, 4));
				}
				Log.v(TAG, "new entity (d): " + source + " " + d.toString());
			}
			else
			{
				// locate the destination in the list of elements
				SyncPair p = mPairs.get(source);
				if (p != null)
				{
					Log.v(TAG, " pair: " + p + " " + p.source + " " + p.dest);
					// pair exists, not new entry, clean up
					if (p.sourceStatus == 1
							&& (p.destStatus == 1 || (mOneWaySync && mStrictOneWaySync == false)))
					{
						mPairs.remove(source);
					}
					else
					{
						p.dest = d;
						// In a non-strict one-way sync, destination edits are treated as unchanged
						// so they never flow back. Only a destination removal is kept.
						if (mOneWaySync && mStrictOneWaySync == false && dStatus != 4) {
							dStatus = 1;
						}
						p.destStatus = dStatus;
						Log.v(TAG, "pair part (d): " + source + " " + d.toString());


						// A pair whose destination status is unknown and whose source status is
						// known is resolved and sorted right here. It is then removed from mPairs
						// so that sortEntityPairs does not handle it a second time.
						if (p.destStatus == 5 && p.sourceStatus != 5)
						{
							resolveUnknownDestStatus(p);

							considerSourceReportsUpdates(p);

							sortEntityPair(p);

							mPairs.remove(source);
						}
					}
				}
				else
				{
					// if the pair doesn't exist, add the single entity as new entry
					p = new SyncPair(null, 0, d, dStatus);

					resolveEmptySourceStatus(p);


					if (p.destStatus == 5)
					{
						resolveUnknownDestStatus(p);
					}


					considerSourceReportsUpdates(p);

					sortEntityPair(p);

					Log.v(TAG, "pair part (d) no s: " + source + " " + d.toString());
				}
			}
		}
	}


	/**
	 * Trys to resolve all source/dest pairs.
	 * 
	 * @throws OutOfSyncException
	 * @throws Exception
	 */
	private void sortEntityPairs() throws OutOfSyncException, Exception
	{
		Iterator<String> keys = mPairs.keySet().iterator();
		while (keys.hasNext())
		{
			SyncPair p = mPairs.get(keys.next());
			// This pair was only reported by the source, so its destination side is resolved from
			// the destination features first.
			if (p.dest == null)
			{
				resolveEmptyDestStatus(p);
			}


			// The source side is resolved first. The destination is only resolved when the source
			// status is known.
			if (p.sourceStatus == 5)
			{
				resolveUnknownSourceStatus(p);
			}
			// if the source wasn't unknown the dest should be.
			else if (p.destStatus == 5)
			{
				resolveUnknownDestStatus(p);
			}


			considerSourceReportsUpdates(p);

			sortEntityPair(p);
		}
	}

	/**
	 * Try to resolve a SyncEntity that does not exist on the source side
	 * 
	 * @param pair the syncPair that we should try and resolve
	 * @throws OutOfSyncException
	 * @throws Exception
	 */
	private void resolveEmptySourceStatus(SyncPair pair) throws OutOfSyncException, Exception
	{
		// Feature 1 and feature 2 select one of three strategies. A source that has neither
		// feature cannot be paired and makes the sync fail.
		if (mSource.hasSourceFeatures(1) && mSource.hasSourceFeatures(2))
		{
			// data source and can create new entities
			if (pair.destStatus == 5 || pair.destStatus == 3)
			{
				pair.destStatus = 2;
			}
			else if (pair.destStatus == 4)
			{
				pair.sourceStatus = 4;
			}
			else
			{
				// A destination that is unchanged or updated while the source reports nothing is
				// treated as a broken state, not guessed.
				throw new OutOfSyncException("no source reported for " + pair.dest.getSource());
			}
		}
		else if (mSource.hasSourceFeatures(1) && !mSource.hasSourceFeatures(2))
		{
			// data source which does not support creating new entities
			if (pair.destStatus == 5)
			{
				pair.sourceStatus = 4;
				pair.destStatus = 3;
			}
			else
			{
				// there should always be a removed value
				pair.sourceStatus = 4;
			}
		}
		else if (mSource.hasSourceFeatures(2) && !mSource.hasSourceFeatures(1))
		{
			/*
			 * filter object that cannot synchronize but may create new objects
			 */
			if (pair.destStatus == 5)
			{

				pair.destStatus = 3;
				try
				{
					// A failed lookup leaves the destination marked updated, because the catch
					// below keeps the status already set.
					pair.source = mSource.getEntity(pair.dest);
					if (pair.source == null)
					{
						pair.destStatus = 2;
						pair.sourceStatus = 4;
					}
					else
					{
						pair.sourceStatus = pair.source.getStatus();
					}
				}
				catch (Exception e)
				{
					// the entity could not be retrieved, keep the current status
				}

			}
			else
			{
				pair.sourceStatus = 1;

				// only query the source if the destination doesn't have this feature
				if (!mDestination.hasSourceFeatures(64))
				{
					pair.source = mSource.getEntity(pair.dest);
					if (pair.source == null && pair.destStatus != 4)
					{
						pair.destStatus = 2;
					}
				}
			}
		}
		else
		{
			throw new OutOfSyncException("invalid source features: " + mSource.getSyncSourceId());
		}
	}

	/**
	 * Try to resolve a SyncEntity that does not exist on the destination side
	 * 
	 * @param pair the syncPair that we should try and resolve
	 * @throws OutOfSyncException
	 * @throws Exception
	 */
	private void resolveEmptyDestStatus(SyncPair pair) throws OutOfSyncException, Exception
	{
		if (mDestination.hasSourceFeatures(1) && mDestination.hasSourceFeatures(2))
		{
			// data source and can create new entities
			if (pair.sourceStatus == 5 || pair.sourceStatus == 3)
			{
				// Only a source with feature 32 lets the destination be asked for an existing
				// counterpart. Otherwise the entity is treated as new.
				if (mSource.hasSourceFeatures(32))
				{
					pair.dest = mDestination.getEntity(pair.source);
					if (pair.dest == null)
					{
						pair.sourceStatus = 2;
					}
					else
					{
						pair.destStatus = pair.dest.getStatus();
					}
				}
				else
				{
					pair.sourceStatus = 2;
				}
			}
			else if (pair.sourceStatus == 4)
			{
				pair.destStatus = 4;
			}
			else
			{
				throw new OutOfSyncException("no destination reported for " + pair.source.getSource());
			}
		}
		else if (mDestination.hasSourceFeatures(1) && !mDestination.hasSourceFeatures(2))
		{
			// data source which does not support creating new entities
			if (pair.sourceStatus == 5)
			{
				pair.sourceStatus = 3;
				pair.destStatus = 4;
			}
			else
			{
				// there should always be a removed value
				pair.destStatus = 4;
			}
		}
		else if (mDestination.hasSourceFeatures(2) && !mDestination.hasSourceFeatures(1))
		{
			/*
			 * filter object that cannot synchronize but may create new objects
			 */
			if (pair.sourceStatus == 5)
			{

				pair.destStatus = 4;
				try
				{
					pair.dest = mDestination.getEntity(pair.source);
					if (pair.dest == null)
					{
						pair.sourceStatus = 2;
						pair.destStatus = 4;
					}
					else
					{
						pair.destStatus = pair.dest.getStatus();
					}
				}
				catch (Exception e)
				{
					// the entity could not be retrieved, keep the current status
				}
			}
			else
			{
				pair.destStatus = 1;
				pair.dest = mDestination.getEntity(pair.source);
				if (pair.dest == null && pair.sourceStatus != 4)
				{
					pair.sourceStatus = 2;
				}
			}
		}
		else
		{
			throw new OutOfSyncException("invalid destination features: " + mDestination.getSyncSourceId());
		}
	}

	/**
	 * this one is rather easy, it gets a pair and resolves unknown sync elements from them (both directions).
	 * 
	 * @param pair
	 * @throws OutOfSyncException
	 * @throws Exception
	 */
	private void resolveUnknownSourceStatus(SyncPair pair) throws OutOfSyncException, Exception
	{
		if (mSource.hasSourceFeatures(1))
		{
			switch (pair.destStatus)
			{
				case 2:
					// source is unknown but dest claims it's new, this is a critical error
					throw new OutOfSyncException("destination reports existing entity as new: " + pair.source.getSource());
				case 1:
					if (pair.source.isInSync(pair.dest))
					{
						pair.sourceStatus = 1;
					}
					else
					{
						pair.sourceStatus = 3;
					}
					break;
				case 3:
					if (pair.source.hasEntityFeatures(1)
							&& pair.dest.hasEntityFeatures(2)
							&& TextUtils.equals(pair.source.getEntityTag(), pair.dest.getRemoteEntityTag(pair.source.getSource())))
					{
						pair.sourceStatus = 1;
					}
					else
					{
						pair.sourceStatus = 3;
					}
					break;
				case 4:
					if (pair.source.hasEntityFeatures(1)
							&& pair.dest.hasEntityFeatures(2)
							&& TextUtils.equals(pair.source.getEntityTag(), pair.dest.getRemoteEntityTag(pair.source.getSource())))
					{
						pair.sourceStatus = 1;
					}
					else
					{
						pair.sourceStatus = 3;
					}
					break;
				case 5:
					if (pair.source.isInSync(pair.dest))
					{
						pair.sourceStatus = 1;
						pair.destStatus = 1;
					}
					else
					{
						pair.sourceStatus = 3;
						pair.destStatus = 3;
					}
					break;
				default:
					throw new Exception("invalid status " + pair.destStatus + " for " + pair.dest.getSource());
			}
		}
		else
		{
			// This is some rather stupid source, so just compare relevant data
			if (mSource.hasSourceFeatures(16) && pair.source.isInSync(pair.dest))
			{
				pair.sourceStatus = 1;
			}
			else
			{
				pair.sourceStatus = 3;
			}
		}
	}

	/**
	 * this one is rather easy, it gets a pair and resolves unknown sync elements from them (both directions).
	 * 
	 * @param pair
	 * @throws OutOfSyncException
	 * @throws Exception
	 */
	private void resolveUnknownDestStatus(SyncPair pair) throws OutOfSyncException, Exception
	{
		if (mDestination.hasSourceFeatures(1))
		{
			switch (pair.sourceStatus)
			{
				case 2:
					// dest is unknown but source claims it's new, this is a critical error
					throw new OutOfSyncException("source reports existing entity as new: " + pair.dest.getSource());
				case 1:
					if (pair.dest.isInSync(pair.source))
					{
						pair.destStatus = 1;
					}
					else
					{
						pair.destStatus = 3;
					}
					break;
				case 3:
					if (pair.dest.hasEntityFeatures(1)
							&& pair.source.hasEntityFeatures(2)
							&& TextUtils.equals(pair.dest.getEntityTag(), pair.source.getRemoteEntityTag(pair.dest.getSource())))
					{
						pair.destStatus = 1;
					}
					else
					{
						pair.destStatus = 3;
					}
					break;
				case 4:
					if (pair.dest.hasEntityFeatures(1)
							&& pair.source.hasEntityFeatures(2)
							&& TextUtils.equals(pair.dest.getEntityTag(), pair.source.getRemoteEntityTag(pair.dest.getSource())))
					{
						pair.destStatus = 1;
					}
					else
					{
						pair.destStatus = 3;
					}
					break;
				case 5:
					if (pair.dest.isInSync(pair.source))
					{
						pair.sourceStatus = 1;
						pair.destStatus = 1;
					}
					else
					{
						pair.sourceStatus = 3;
						pair.destStatus = 3;
					}
					break;
				default:
					throw new Exception("invalid status " + pair.sourceStatus + " for " + pair.source.getSource());
			}
		}
		else
		{
			// This is some rather stupid source, so just compare relevant data
			if (mDestination.hasSourceFeatures(16) && pair.dest.isInSync(pair.source))
			{
				pair.destStatus = 1;
			}
			else
			{
				pair.destStatus = 3;
			}
		}
	}

	/**
	 * Considers references in any of the Sync targets and resolves updates detected by the remote sources. This methods considers values of consumed etags
	 * in both directions.
	 * 
	 * @param pair
	 *            the {@link SyncPair} to check
	 * @throws Exception
	 */
	private void considerSourceReportsUpdates(SyncPair pair) throws Exception
	{
		// Because && binds tighter than ||, this block runs if either side has feature 16 and that
		// same side reports an update.
		if (mSource.hasSourceFeatures(16) && pair.sourceStatus == 3
				|| mDestination.hasSourceFeatures(16) && pair.destStatus == 3)
		{
			if (pair.sourceStatus == 3 && pair.destStatus == 3)
			{
				// both are update, check if their eTags match
				if (!mSource.hasSourceFeatures(16))
				{
					if (pair.source.hasEntityFeatures(2)
							&& pair.dest.hasEntityFeatures(1)
							&& TextUtils.equals(pair.source.getRemoteEntityTag(pair.dest.getSource()), pair.dest.getEntityTag()))
					{
						pair.destStatus = 1;
					}
				}
				else if (!mDestination.hasSourceFeatures(16))
				{
					if (pair.dest.hasEntityFeatures(2) && pair.source.hasEntityFeatures(1)
							&& TextUtils.equals(pair.dest.getRemoteEntityTag(pair.source.getSource()), pair.source.getEntityTag()))
					{
						pair.sourceStatus = 1;
					}
				}
			}
			else if (pair.sourceStatus == 3 && pair.destStatus != 3)
			{
				// source is updated
				if (mSource.hasSourceFeatures(16))
				{
					if (pair.destStatus == 4 || !pair.source.isInSync(pair.dest))
					{
						// entites are out of sync
						if (pair.dest != null && pair.destStatus == 4 && pair.source.hasEntityFeatures(1)
								&& pair.dest.hasEntityFeatures(2))
						{
							if (TextUtils.equals(pair.dest.getRemoteEntityTag(pair.source.getSource()), pair.source.getEntityTag()))
							{
								// remote tag still the same
								pair.sourceStatus = 1;
							}
						}
					}
					else
					{
						pair.sourceStatus = 1;
						pair.destStatus = 1;
					}
				}
			}
			else
			{
				// dest is updated, source is not, check the reference
				if (mDestination.hasSourceFeatures(16))
				{
					if (pair.dest.isInSync(pair.source))
					{
						pair.sourceStatus = 1;
						pair.destStatus = 1;
					}
					else
					{
						if (pair.source != null && pair.sourceStatus == 4 && pair.dest.hasEntityFeatures(1)
								&& pair.source.hasEntityFeatures(2))
						{
							if (TextUtils.equals(pair.source.getRemoteEntityTag(pair.dest.getSource()), pair.dest.getEntityTag()))
							{
								pair.destStatus = 1;
							}
						}
					}
				}
			}
		}
	}


	/**
	 * By now both pair items are resolved so the pair is resolved too. Now we need to sort the pair into the available lists.
	 * 
	 * @param pair
	 *            the pair to sort
	 * @throws Exception
	 */
	private void sortEntityPair(SyncPair pair) throws Exception
	{
		if (pair.sourceStatus == 2)
		{
			// new source means new entry
			mNewEntities.add(pair);
		}
		else if (pair.destStatus == 2)
		{
			// new dest means new entry
			mNewEntities.add(pair);
		}
		else
		{
			// pair object
			// if one part is missing, request it
			if (pair.source == null)
			{
				pair.source = mSource.getEntity(pair.dest);

			}
			else if (pair.dest == null)
			{
				pair.dest = mDestination.getEntity(pair.source);
			}

			// sort the pair differently, depending on the status of the pair
			if (pair.sourceStatus == 3 && pair.destStatus == 3)
			{
				// In a one-way sync, a change on both sides is not a conflict. The source version
				// wins and is copied to the destination.
				if (!mOneWaySync) {
					// both items updated -> conflict
					mConflictingEntities.put(mConflictingEntities.size(), pair);
				} else {
					pair.destStatus =  1;
					mUpdatedEntities.add(pair);
				}
			}
			else if (pair.sourceStatus == 3 && pair.destStatus == 4)
			{
				if (!mOneWaySync) {
					// source item modified, dest entry removed -> conflict (recreation of dest item)
					mConflictingEntities.put(mConflictingEntities.size(), pair);
				} else {
					// In a one-way sync, an updated source whose destination was removed goes to
					// the removal list. removeEntities then recreates the destination from the
					// source.
					mRemovedEntities.add(pair);
				}
			}
			else if (pair.sourceStatus == 3 && pair.destStatus == 1)
			{
				// item modified -> edit dest
				mUpdatedEntities.add(pair);
			}
			else if (pair.sourceStatus == 4 && pair.destStatus == 3)
			{
				if (!mOneWaySync) {
					// source item removed but dest item modified
					mConflictingEntities.put(mConflictingEntities.size(), pair);
				} else {
					// change the status since the update will not happen
					pair.destStatus =  1;
					mRemovedEntities.add(pair);
				}
			}
			else if (pair.sourceStatus == 4 && pair.destStatus == 4)
			{
				// both items removed -> clean up
				mRemovedEntities.add(pair);
			}
			else if (pair.sourceStatus == 4 && pair.destStatus == 1)
			{
				// source item removed but dest is unchanged -> remove from dest
				mRemovedEntities.add(pair);
			}
			else if (pair.sourceStatus == 1 && pair.destStatus == 3)
			{
				// source unchanged, dest modified -> update source
				mUpdatedEntities.add(pair);
			}
			else if (pair.sourceStatus == 1 && pair.destStatus == 4)
			{
				// source unchanged, dest removed -> remove from source
				mRemovedEntities.add(pair);
			}
			else if (pair.sourceStatus == 1 && pair.destStatus == 1)
			{
				// nothing to do for this pair
			}
			else
			{
				throw new OutOfSyncException("invalid status combination " + pair.source + ": " + pair.sourceStatus + "   " + pair.dest + ": "
						+ pair.destStatus);
			}
		}
	}

	private void updateEntities(SyncPair p) throws Exception
	{
		// The copy direction follows the source status. An updated source is copied to the
		// destination, and a strict one-way sync always copies the source to the destination.
		// Otherwise the destination is copied to the source, except in a one-way sync.
		if (p.sourceStatus == 3 || (mOneWaySync && mStrictOneWaySync)) {
			if (!(SyncSource.class.isInstance(p.source) && SyncSource.class.isInstance(p.dest)) || mDeepSync == false)
			{
				p.dest.copyFrom(p.source);
			}
			else
			{
				// Nested sources are synced by a strict one-way child engine without limits and
				// with source-wins conflict handling. The child commits on its own; an
				// EntityException from it is ignored.
				Synchronator s = new Synchronator((SyncSource) p.source, (SyncSource) p.dest, true, true);
				try
				{
					s.performSync(SOURCE_WINS_RESOLVER, -1);
					s.commitUpdates();
				}
				catch (EntityException e)
				{
					// ignore failed sub-sync
				}
			}
		} else if (!mOneWaySync) {
			if (!(SyncSource.class.isInstance(p.source) && SyncSource.class.isInstance(p.dest)) || mDeepSync == false)
			{
				p.source.copyFrom(p.dest);
			}
			else
			{
				// The arguments are swapped so the child treats this pair's destination as its
				// source, which copies the destination into the source.
				Synchronator s = new Synchronator((SyncSource) p.dest, (SyncSource) p.source, true, true);
				try
				{
					s.performSync(SOURCE_WINS_RESOLVER, -1);
					s.commitUpdates();
				}
				catch (EntityException e)
				{
					// ignore failed sub-sync
				}
			}
		}
	}

	private void removeEntities(SyncPair p) throws Exception
	{
		// A source removal removes the entity on both sides, even in a one-way sync.
		if (p.sourceStatus == 4)
		{
			mSource.removeEntity(p.source);
			mDestination.removeEntity(p.dest);
		} else if (!mOneWaySync){
			mSource.removeEntity(p.source);
			mDestination.removeEntity(p.dest);
		} else if (mOneWaySync && (mStrictOneWaySync || p.sourceStatus == 3)) {
			mDestination.removeEntity(p.dest);
			if (p.source != null) {
				mDestination.createEntity(p.source);
			}
		}
	}

	private void createNewEntities(SyncPair p) throws Exception
	{
		if (p.source != null)
		{
			try
			{
				// Each entity that fails with EntityException is skipped, so one bad entity does
				// not stop the rest of the chunk.
				mDestination.createEntity(p.source);

				// free eventual cached data that is not needed anymore.
				p.source.releaseUnusedResources();
			}
			catch (EntityException e)
			{
				// skip entities that could not be created
			}

		}
		else if (mOneWaySync == false)
		{
			try
			{
				mSource.createEntity(p.dest);

				// free eventual cached data that is not needed anymore.
				p.dest.releaseUnusedResources();
			}
			catch (EntityException e)
			{
				// skip entities that could not be created
			}
		} else if (mStrictOneWaySync) {
			// In a strict one-way sync, an entity that exists only on the destination is removed
			// instead of copied back.
			mDestination.removeEntity(p.dest);
		}
	}

	/**
	 * Attempts to resolve conflicting entities.
	 * 
	 * @param resolver
	 *            the {@link ConflictResolver} instance to use
	 * @throws Exception
	 */
	private void handleConflicts(ConflictResolver resolver) throws Exception
	{
		// The key set is copied first because a resolver that answers through resolveConflict
		// during this loop removes entries from mConflictingEntities; iterating the live key set
		// would then throw ConcurrentModificationException.
		Set<Integer> keyset = new HashSet<Integer>(mConflictingEntities.keySet());
		Log.v(TAG, "conflicts: " + keyset.size());
		Iterator<Integer> keys = keyset.iterator();
		while (keys.hasNext())
		{
			Integer key = keys.next();
			SyncPair p = mConflictingEntities.get(key);
			Log.v(TAG, "conflicting entities " + key.toString() + ": " + (p.source != null ? p.source.getSource() : p.dest.getSource()) + "  "
					+ p.sourceStatus + " " + p.destStatus);
			resolver.resolveConflict(key, p.source, p.dest, this);
		}
	}

	@Override
	public void resolveConflict(int conflictId, int resolution) throws Exception
	{
		SyncPair pair = mConflictingEntities.get(conflictId);
		switch (resolution)
		{
			case 1:
				// favor source
				if (pair.sourceStatus == 3 && pair.destStatus == 3)
				{
					// both items updated, favor source update
					pair.destStatus = 1;
					// updateEntities copies from source to destination here because the source
					// status is still 3.
					updateEntities(pair);
				}
				else if (pair.sourceStatus == 3 && pair.destStatus == 4)
				{
					// source updated, dest removed, recreate dest
					mDestination.removeEntity(pair.dest);
					// The destination is recreated through a fresh pair marked new on the source
					// side, so createNewEntities copies from the source.
					createNewEntities(new SyncPair(pair.source, 2, null, 0));
				}
				else if (pair.sourceStatus == 4 && pair.destStatus == 3)
				{
					// source removed, dest updated, don't recreate
					pair.destStatus = 1;
					// With the source status still 4, removeEntities removes the entity on both
					// sides.
					removeEntities(pair);
				}
				Log.v(TAG, "remove conflict " + conflictId);
				mConflictingEntities.remove(conflictId);
				break;
			case 2:
				// favor destination
				if (pair.sourceStatus == 3 && pair.destStatus == 3)
				{
					// both items updated, favor destination update
					pair.sourceStatus = 1;
					updateEntities(pair);
				}
				else if (pair.sourceStatus == 3 && pair.destStatus == 4)
				{
					// source updated, dest removed, don't recreate
					pair.sourceStatus = 1;
					// Setting the source status to 1 takes removeEntities past its first branch.
					// Outside a one-way sync, both sides are then removed.
					removeEntities(pair);
				}
				else if (pair.sourceStatus == 4 && pair.destStatus == 3)
				{
					// source removed, dest updated, recreate
					mSource.removeEntity(pair.source);
					createNewEntities(new SyncPair(null, 0, pair.dest, 2));
				}
				Log.v(TAG, "remove conflict " + conflictId);
				mConflictingEntities.remove(conflictId);
				break;
			case 3:
				// simple move on
				Log.v(TAG, "remove conflict " + conflictId);
				mConflictingEntities.remove(conflictId);
				break;
			// Cancelling leaves the conflict in the map and blocks commitUpdates. A resolution
			// value other than 1 to 4 leaves the conflict unchanged.
			case 4:
				mCanceled = true;
				break;
		}
	}

	public void commitUpdates() throws Exception
	{

		// Once a resolver has answered with resolution 4, neither side is committed.
		if (!mCanceled)
		{
			try
			{
				mSource.commitUpdates();
				mDestination.commitUpdates();


				if (mSource.hasSourceFeatures(4)
						&& mDestination.hasSourceFeatures(8))
				{
					// store the entity tag of the source in the destination
					mDestination.setRemoteEntityTag(mSource.getSyncSourceId(), mSource.getEntityTag());
				}
				if (mSource.hasSourceFeatures(8)
						&& mDestination.hasSourceFeatures(4))
				{
					// store the entity tag of the destination in the source
					mSource.setRemoteEntityTag(mDestination.getSyncSourceId(), mDestination.getEntityTag());
				}


				// The second commit persists the entity tags set just above. The first commit has
				// to come before them, so that the tags describe the committed state.
				mSource.commitUpdates();
				mDestination.commitUpdates();
			}
			catch (IOException e)
			{
				e.printStackTrace();
				throw e;
			}
		}
	}

}
