package org.dmfs.sync.entities;

/**
 * A single item that takes part in a sync: a contact, a group or one attribute of a contact. The {@link org.dmfs.sync.Synchronator} pairs items of two
 * sources by {@link #getSource()} and compares them by {@link #isInSync(SyncEntity)}.
 * <p>
 * Status values: 1 in sync, 2 new, 3 modified, 4 deleted, 5 unknown, 6 created from another entity.
 * </p>
 * <p>
 * Entity features: 1 has an entity tag, 2 stores the entity tag of a remote source.
 * </p>
 */
public interface SyncEntity
{
	/**
	 * @return the status of this entity.
	 */
	public int getStatus();


	/**
	 * @return a key that identifies this entity in both sources.
	 */
	public String getSource() throws Exception;


	/**
	 * @return whether the given entity stands for the same item.
	 */
	public boolean sourceEquals(SyncEntity entity) throws Exception;


	/**
	 * @return whether the given entity stands for the same item and holds the same data.
	 */
	public boolean isInSync(SyncEntity entity) throws Exception;


	/**
	 * Take over the data of the given entity.
	 */
	public void copyFrom(SyncEntity entity) throws Exception;


	/**
	 * @return whether this entity supports all of the given feature flags.
	 */
	public boolean hasEntityFeatures(int features);


	/**
	 * @return the entity tag of this entity or <code>null</code>.
	 */
	public String getEntityTag();


	/**
	 * @return the entity tag that was stored for the given remote source.
	 */
	public String getRemoteEntityTag(String source);


	/**
	 * Store the entity tag of the given remote source.
	 */
	public void setRemoteEntityTag(String source, String entityTag) throws Exception;


	/**
	 * Free any data that can be loaded again.
	 * 
	 * @return <code>true</code> if all resources were released.
	 */
	public boolean releaseUnusedResources();
}
