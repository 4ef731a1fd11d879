package org.dmfs.sync;

import java.util.List;

import org.dmfs.sync.entities.SyncEntity;

/**
 * A collection of {@link SyncEntity}s that a {@link Synchronator} syncs with another one.
 * <p>
 * Source features: 1 data source, 2 can create entities, 4 supplies entity tags, 8 stores remote entity tags, 16 compares data, 32 looks up counterparts, 64
 * don't query the source.
 * </p>
 */
public interface SyncSource
{
	/**
	 * @return all entities of this source.
	 */
	public SyncEntity[] getEntities() throws Exception;


	/**
	 * Create a new entity in this source as a copy of the given one.
	 */
	public SyncEntity createEntity(SyncEntity entity) throws Exception;


	/**
	 * Remove the given entity of this source.
	 */
	public void removeEntity(SyncEntity entity) throws Exception;


	/**
	 * @return the entity of this source that is the counterpart of the given one, or <code>null</code>.
	 */
	public SyncEntity getEntity(SyncEntity entity) throws Exception;


	/**
	 * Load the data of the given entities in one go.
	 */
	public void preloadEntities(List<SyncEntity> entities) throws Exception;


	/**
	 * @return whether this source supports all of the given feature flags.
	 */
	public boolean hasSourceFeatures(int features);


	/**
	 * @return an identifier of this source.
	 */
	public String getSyncSourceId();


	/**
	 * Write all pending changes.
	 * 
	 * @return <code>true</code> if anything was written.
	 */
	public boolean commitUpdates() throws Exception;


	/**
	 * @return the entity tag of this source or <code>null</code>.
	 */
	public String getEntityTag();


	/**
	 * Store the entity tag of the given remote source.
	 */
	public void setRemoteEntityTag(String source, String entityTag) throws Exception;
}
