/*
 * Reads and writes the contact groups of one account in the Android contacts provider. Every group
 * query and insert goes through a URI that carries the account and the sync-adapter flag. A static
 * instance, set by prepareInstance, lets contact entities map group titles to ids and back, so
 * prepareInstance must run before those entities are loaded or committed. Groups and members are
 * streamed row by row into a GroupLoaderCallback, and commitMembers asks the provider to flush
 * this account's pending memberships.
 */
package org.dmfs.contacts;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;

import org.dmfs.carddav.syncadapter.SyncAdapter;
import org.dmfs.contacts.providers.PendingMembershipContract;
import org.dmfs.contacts.providers.PendingMembershipContract.PendingMemberships;
import org.dmfs.contacts.providers.PendingMembershipContract.TriggerFlush;

/**
 * Access to the contact groups of one account.
 * 
 */
public class GroupManager implements IGroupSource
{
	/**
	 * Read by contact entities through getInstance; it is null until prepareInstance runs, and
	 * each call of prepareInstance replaces it.
	 */
	private static GroupManager sInstance;

	private final Context mContext;
	private final ContentResolver mResolver;
	private final String mAccountName;
	private final String mAccountType;
	/**
	 * Built once in the constructor; because every group query and insert uses it, they all stay
	 * within this account.
	 */
	private final Uri mGroupsUri;


	public GroupManager(Context context, String accountName, String accountType)
	{
		mContext = context;
		mResolver = context.getContentResolver();
		mAccountName = accountName;
		mAccountType = accountType;
		mGroupsUri = groupsUri(accountName, accountType);
	}


	private static Uri groupsUri(String accountName, String accountType)
	{
		// The account name and type narrow the rows, and caller_is_syncadapter=true makes the
		// provider treat the writes as sync-adapter writes rather than user edits.
		return Groups.CONTENT_URI.buildUpon().appendQueryParameter(Groups.ACCOUNT_NAME, accountName).appendQueryParameter(Groups.ACCOUNT_TYPE, accountType)
			.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
	}


	/**
	 * Set up the instance the contact entities use to look up the groups of the account that is synced.
	 */
	public static void prepareInstance(Context context, String accountName, String accountType)
	{
		sInstance = new GroupManager(context, accountName, accountType);
	}


	public static GroupManager getInstance()
	{
		return sInstance;
	}


	/**
	 * Give all groups of the account that don't have a type yet the given type.
	 */
	public static void setGroupType(ContentResolver resolver, String type, String accountType, String accountName)
	{
		// Mind the argument order, type then account type then account name, which differs from
		// the constructor's order of name then type.
		ContentValues values = new ContentValues();
		values.put(Groups.SYNC3, type);
		// Only groups whose SYNC3 is null or empty are changed, so groups that already have a type
		// keep it and a repeated call changes nothing.
		resolver.update(groupsUri(accountName, accountType), values, Groups.SYNC3 + " is null or " + Groups.SYNC3 + "=''", null);
	}


	/**
	 * Hand every group of the account to the callback.
	 */
	public void loadGroups(GroupLoaderCallback callback)
	{
		// No selection is given, so the account parameters in the URI are the only filter; a null
		// cursor simply produces no callbacks.
		Cursor c = mResolver.query(mGroupsUri, null, null, null, null);
		if (c != null)
		{
			try
			{
				while (c.moveToNext())
				{
					callback.loadGroupFromCursor(c);
				}
			}
			finally
			{
				c.close();
			}
		}
	}


	/**
	 * Returns the id of the group with the given title, creating a group of the account's group type if there is none.
	 */
	public long getGroupId(String title)
	{
		// Exact title match among groups not flagged deleted; with several matches the first row
		// wins, and no sort order is given.
		Cursor c = mResolver.query(mGroupsUri, new String[] { Groups._ID }, Groups.TITLE + "=? and " + Groups.DELETED + "=0", new String[] { title }, null);
		try
		{
			if (c != null && c.moveToFirst())
			{
				return c.getLong(0);
			}
		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
		}
		// No match, so a visible group of this account with SyncAdapter.GROUP_TYPE in SYNC3 is
		// inserted at once, outside any batch; each call for an unknown title creates its group
		// immediately.
		ContentValues values = new ContentValues();
		values.put(Groups.ACCOUNT_NAME, mAccountName);
		values.put(Groups.ACCOUNT_TYPE, mAccountType);
		values.put(Groups.TITLE, title);
		values.put(Groups.GROUP_VISIBLE, 1);
		values.put(Groups.SYNC3, SyncAdapter.GROUP_TYPE);
		return ContentUris.parseId(mResolver.insert(mGroupsUri, values));
	}


	/**
	 * Returns the title of the group with the given id or <code>null</code> if there is no such group.
	 */
	public String getGroupTitle(long groupId)
	{
		// The id is appended to the account URI, which keeps its query parameters; unlike
		// getGroupId, this lookup does not skip deleted groups.
		Cursor c = mResolver.query(ContentUris.withAppendedId(mGroupsUri, groupId), new String[] { Groups.TITLE }, null, null, null);
		try
		{
			return c != null && c.moveToFirst() ? c.getString(0) : null;
		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
		}
	}


	@Override
	public GroupEditor getGroupEditor()
	{
		return new GroupEditor(mContext, mAccountName, mAccountType, Group.NO_ID, null);
	}


	@Override
	public GroupEditor getGroupEditor(long groupId)
	{
		return new GroupEditor(mContext, mAccountName, mAccountType, groupId, null);
	}


	@Override
	public GroupEditor getGroupEditor(String source)
	{
		return new GroupEditor(mContext, mAccountName, mAccountType, Group.NO_ID, source);
	}


	@Override
	public boolean loadGroupMembers(long groupId, GroupLoaderCallback callback)
	{
		// Rows are found by MIME type and group row id alone; group ids are provider row ids, so
		// the id by itself is enough to pick the group.
		Cursor c = mResolver.query(Data.CONTENT_URI, null, Data.MIMETYPE + "=? and " + GroupMembership.GROUP_ROW_ID + "=?", new String[] {
			GroupMembership.CONTENT_ITEM_TYPE, Long.toString(groupId) }, null);
		if (c == null)
		{
			// Only a null cursor returns false; a group with no members still returns true.
			return false;
		}
		try
		{
			while (c.moveToNext())
			{
				callback.loadMemberFromCursor(c);
			}
			return true;
		}
		finally
		{
			c.close();
		}
	}


	/**
	 * Write all pending memberships of the account whose contacts exist by now.
	 */
	public void commitMembers()
	{
		// The query is sent only so that the provider serving the trigger path does the flush; its
		// result is ignored. The selection limits the flush to this account.
		Uri flush = PendingMembershipContract.getUriProvider(mContext).getUri(TriggerFlush.CONTENT_URI_PATH);
		mResolver.query(flush, null, PendingMemberships.ACCOUNT_NAME + "=? and " + PendingMemberships.ACCOUNT_TYPE + "=?", new String[] { mAccountName,
			mAccountType }, null);
	}
}
