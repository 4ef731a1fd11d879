/*
 * Sync entity for a related person's name, with a type code and, for custom types, a label.
 */
package org.dmfs.sync.entities.contacts;

import org.dmfs.sync.entities.SyncEntity;

/**
 * A related person (vCard X-ABRELATEDNAMES).
 */
public interface SyncRelation extends SyncEntity
{
	/**
	 * @return a Relation TYPE_* value.
	 */
	public int getType();


	public String getName();


	/**
	 * @return the label of a custom type or <code>null</code>.
	 */
	public String getLabel();
}
