/*
 * Sync entity for a postal address: a type code with an optional custom label, and seven address
 * parts from post office box to country, each read as a separate string.
 */
package org.dmfs.sync.entities.contacts;

import org.dmfs.sync.entities.SyncEntity;

/**
 * A postal address.
 */
public interface SyncPostal extends SyncEntity
{
	/**
	 * @return a StructuredPostal TYPE_* value.
	 */
	public int getType();


	/**
	 * @return the label of a custom type or <code>null</code>.
	 */
	public String getLabel();


	public String getPOBox();


	/**
	 * @return the extended address (neighborhood).
	 */
	public String getNeighborhood();


	public String getStreet();


	public String getCity();


	public String getRegion();


	public String getPostcode();


	public String getCountry();
}
