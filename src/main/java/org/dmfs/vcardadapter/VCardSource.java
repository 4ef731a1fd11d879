/*
 * Offers the vCards of a CardDAV collection to the sync as VCardAdapter entities. On first use the
 * entity list is built from the new, modified and removed resource iterators, and later calls
 * reuse it. createEntity and getEntity append to the same list, and commitUpdates walks it to
 * write pending changes. Which feature set is reported depends on whether the server reports a
 * diff.
 */
package org.dmfs.vcardadapter;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dmfs.dav.CardDav;
import org.dmfs.sync.SyncSource;
import org.dmfs.sync.entities.SyncEntity;

/**
 * The vCards of a CardDAV address book as a {@link SyncSource}. After a full listing every vCard of the address book is known, so a contact without
 * counterpart has been removed on the server. After a diff (sync-collection with a sync token) only the changed vCards are known; the others are looked up
 * on demand.
 * 
 */
public class VCardSource implements SyncSource
{
	/**
	 * Data source that supplies entity tags.
	 */
	private static final int FULL_LISTING_FEATURES = 1 | 4;

	/**
	 * Can create entities, supplies entity tags and compares data.
	 */
	private static final int DIFF_FEATURES = 2 | 4 | 16;

	private final CardDav mCardDav;
	/**
	 * Null until getEntityList first runs, so any code that touches it directly must come after a
	 * getEntityList call.
	 */
	private List<VCardAdapter> mEntities;


	public VCardSource(CardDav cardDav)
	{
		mCardDav = cardDav;
	}


	private List<VCardAdapter> getEntityList()
	{
		if (mEntities == null)
		{
			mEntities = new ArrayList<VCardAdapter>();
			// new and changed vCards may already have a local counterpart, their state is resolved by comparing entity tags
			add(mCardDav.getNewResourcesIterator(), 5);
			add(mCardDav.getModifiedResourcesIterator(), 5);
			// Removed resources get status 4, deleted.
			add(mCardDav.getRemovedResourcesIterator(), 4);
		}
		return mEntities;
	}


	private void add(Iterator<String> uris, int status)
	{
		while (uris.hasNext())
		{
			String uri = uris.next();
			// Each adapter carries the ETag that the CardDav instance knows for its URI.
			mEntities.add(new VCardAdapter(mCardDav, uri, mCardDav.getETag(uri), status));
		}
	}


	@Override
	public SyncEntity[] getEntities() throws Exception
	{
		List<VCardAdapter> entities = getEntityList();
		return entities.toArray(new SyncEntity[entities.size()]);
	}


	@Override
	public SyncEntity createEntity(SyncEntity entity) throws Exception
	{
		VCardAdapter result = new VCardAdapter(entity, mCardDav);
		getEntityList().add(result);
		return result;
	}


	@Override
	public void removeEntity(SyncEntity entity) throws Exception
	{
		// Entities of any other class are ignored.
		if (entity instanceof VCardAdapter)
		{
			((VCardAdapter) entity).remove();
		}
	}


	/**
	 * Returns the vCard with the source of the given entity. After a diff an unlisted vCard is taken as unchanged.
	 */
	@Override
	public SyncEntity getEntity(SyncEntity entity) throws Exception
	{
		if (entity == null)
		{
			return null;
		}
		for (VCardAdapter adapter : getEntityList())
		{
			if (adapter.sourceEquals(entity))
			{
				return adapter;
			}
		}
		String source = entity.getSource();
		if (!mCardDav.reportsDiff() || TextUtils.isEmpty(source))
		{
			return null;
		}
		// The vCard is taken as unchanged, with status 1 and the ETag known for that source. The
		// loop above built the list, so mEntities is not null here.
		VCardAdapter adapter = new VCardAdapter(mCardDav, source, mCardDav.getETag(source), 1);
		mEntities.add(adapter);
		return adapter;
	}


	/**
	 * Fetches the given vCards with one addressbook-multiget request.
	 */
	@Override
	public void preloadEntities(List<SyncEntity> entities) throws Exception
	{
		List<String> urls = new ArrayList<String>();
		for (SyncEntity entity : entities)
		{
			// Leaves out deleted entities (4), entities created from another entity (6) and
			// entities without a source URI.
			if (entity instanceof VCardAdapter && entity.getStatus() != 4 && entity.getStatus() != 6 && !TextUtils.isEmpty(entity.getSource()))
			{
				urls.add(entity.getSource());
			}
		}
		mCardDav.multiget(urls);
	}


	@Override
	public boolean hasSourceFeatures(int features)
	{
		int sourceFeatures = mCardDav.reportsDiff() ? DIFF_FEATURES : FULL_LISTING_FEATURES;
		// In diff mode the set is 2|4|16 = 22. Asking for 4|16 = 20 gives 20 & 22 = 20, so true;
		// asking for 1 gives 0, so false.
		return (features & sourceFeatures) == features;
	}


	@Override
	public String getSyncSourceId()
	{
		return "org.dmfs.vcardadapter.VCardSource";
	}


	@Override
	public boolean commitUpdates() throws Exception
	{
		boolean result = false;
		for (VCardAdapter adapter : getEntityList())
		{
			// Uses |= rather than || so every adapter commits, even after one has already reported
			// a write.
			result |= adapter.commitUpdates();
		}
		return result;
	}


	@Override
	public String getEntityTag()
	{
		return null;
	}


	@Override
	public void setRemoteEntityTag(String source, String entityTag) throws Exception
	{
	}
}
