/*
 * Contract for a group store, implemented by GroupManager: three overloads return a GroupEditor
 * chosen by nothing, a group id or a source string, and the members of a group are pushed into a
 * GroupLoaderCallback.
 */
package org.dmfs.contacts;

/**
 * A store of contact groups, like the Android contacts provider for one account.
 * 
 */
public interface IGroupSource
{
	public GroupEditor getGroupEditor();


	public GroupEditor getGroupEditor(long groupId);


	public GroupEditor getGroupEditor(String source);


	/**
	 * Hand every member of the group to {@link GroupLoaderCallback#loadMemberFromCursor(android.database.Cursor)}.
	 * 
	 * @return true if the members were loaded.
	 */
	public boolean loadGroupMembers(long groupId, GroupLoaderCallback callback);
}
