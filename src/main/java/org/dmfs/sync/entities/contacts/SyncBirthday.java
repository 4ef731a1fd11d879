/*
 * Sync entity exposing a contact's birthday as a Date.
 */
package org.dmfs.sync.entities.contacts;

import java.util.Date;

import org.dmfs.sync.entities.SyncEntity;

/**
 * The birthday of a contact.
 */
public interface SyncBirthday extends SyncEntity
{
	public Date getBirthday();
}
