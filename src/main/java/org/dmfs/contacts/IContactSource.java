/*
 * Contract for a raw-contact store: the two loaders push cursor rows into a ContactLoaderCallback,
 * one for every contact and one for a single contact's data rows, and three overloads return a
 * ContactEditor chosen by nothing, a local id or a vCard URL.
 */
package org.dmfs.contacts;

/**
 * A store of raw contacts, like the Android contacts provider for one account.
 * 
 */
public interface IContactSource
{
	/**
	 * Hand every raw contact to {@link ContactLoaderCallback#loadRawContactFromCursor(android.database.Cursor)}.
	 */
	public void loadContacts(ContactLoaderCallback callback);


	/**
	 * Hand every data row of the raw contact to {@link ContactLoaderCallback#loadEntityFromCursor(android.database.Cursor)}.
	 * 
	 * @return true if data rows were loaded.
	 */
	public boolean loadContact(long localId, ContactLoaderCallback callback);


	public ContactEditor getContactEditor();


	public ContactEditor getContactEditor(long localId);


	public ContactEditor getContactEditor(String vcardUrl);
}
