/*
 * Writes one group of an account straight to the contacts provider, with each call taking effect
 * at once. The group is addressed by id when known, otherwise by its encoded source id.
 * createGroup stores the new id, so calls after it target the new group. Memberships are added as
 * pending rows keyed by contact UID and removed by deleting the membership data row.
 */
package org.dmfs.contacts;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.util.Base64;

import org.dmfs.contacts.providers.PendingMembershipContract;
import org.dmfs.contacts.providers.PendingMembershipContract.PendingMemberships;

/**
 * Writes one group of an account as its sync adapter. Groups are written at once, so new members can refer to the group id; members are stored as
 * pending memberships that land when {@link GroupManager#commitMembers()} runs.
 * 
 */
public class GroupEditor
{
	private final Context mContext;
	private final ContentResolver mResolver;
	private final String mAccountName;
	private final String mAccountType;
	/**
	 * Not final because createGroup replaces it with the id of the inserted group.
	 */
	private long mGroupId;
	private final String mSource;
	private final Uri mGroupsUri;


	GroupEditor(Context context, String accountName, String accountType, long groupId, String source)
	{
		mContext = context;
		mResolver = context.getContentResolver();
		mAccountName = accountName;
		mAccountType = accountType;
		mGroupId = groupId;
		mSource = source;
		mGroupsUri = Groups.CONTENT_URI.buildUpon().appendQueryParameter(Groups.ACCOUNT_NAME, accountName)
			.appendQueryParameter(Groups.ACCOUNT_TYPE, accountType).appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
	}


	private static String encodeSource(String source)
	{
		// Same URL-safe, unwrapped Base64 encoding as ContactEditor, so source-id selections
		// compare encoded values.
		return source == null ? null : Base64.encodeToString(source.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
	}


	private int update(ContentValues values)
	{
		// The id wins over the source; the returned row count is ignored by the callers here.
		if (mGroupId != Group.NO_ID)
		{
			return mResolver.update(ContentUris.withAppendedId(mGroupsUri, mGroupId), values, null, null);
		}
		return mResolver.update(mGroupsUri, values, Groups.SOURCE_ID + "=?", new String[] { encodeSource(mSource) });
	}


	private ContentValues groupValues(String source, String etag, String uid, String type)
	{
		ContentValues values = new ContentValues();
		values.put(Groups.SOURCE_ID, encodeSource(source));
		values.put(Groups.SYNC1, etag);
		if (uid != null)
		{
			// A null UID is left out, so an update keeps the stored UID.
			values.put(Groups.SYNC2, uid);
		}
		// SYNC3 carries the group type that ContactsSource reads to pick which groups it syncs.
		values.put(Groups.SYNC3, type);
		values.put(Groups.DIRTY, 0);
		return values;
	}


	public void createGroup(String source, String etag, String uid, String type)
	{
		ContentValues values = groupValues(source, etag, uid, type);
		values.put(Groups.ACCOUNT_NAME, mAccountName);
		values.put(Groups.ACCOUNT_TYPE, mAccountType);
		// Account columns and visibility are set only on insert; updates leave them as they are.
		values.put(Groups.GROUP_VISIBLE, 1);
		// The new id comes from the URI the insert returns; from here on, update, setTitle and
		// addMember address the group by this id.
		mGroupId = ContentUris.parseId(mResolver.insert(mGroupsUri, values));
	}


	public void updateGroup(String source, String etag, String uid, String type)
	{
		update(groupValues(source, etag, uid, type));
	}


	public void deleteGroup()
	{
		// Id first, then source; with neither, nothing is deleted.
		if (mGroupId != Group.NO_ID)
		{
			mResolver.delete(ContentUris.withAppendedId(mGroupsUri, mGroupId), null, null);
		}
		else if (mSource != null)
		{
			mResolver.delete(mGroupsUri, Groups.SOURCE_ID + "=?", new String[] { encodeSource(mSource) });
		}
	}


	public void setTitle(String title)
	{
		ContentValues values = new ContentValues();
		values.put(Groups.TITLE, title);
		update(values);
	}


	/**
	 * Add the contact with the given UID to this group once the contact exists.
	 */
	public void addMember(String contactUid, String groupType)
	{
		ContentValues values = new ContentValues();
		// The group id is read now, so for a new group createGroup must run first; otherwise the
		// pending row holds whatever id the editor was built with.
		values.put(PendingMemberships.GROUP_ID, mGroupId);
		values.put(PendingMemberships.CONTACT_UID, contactUid);
		values.put(PendingMemberships.GROUP_TYPE, groupType);
		values.put(PendingMemberships.ACCOUNT_NAME, mAccountName);
		values.put(PendingMemberships.ACCOUNT_TYPE, mAccountType);
		mResolver.insert(PendingMembershipContract.getUriProvider(mContext).getUri(PendingMemberships.CONTENT_URI_PATH), values);
	}


	/**
	 * Remove the membership stored in the given data row.
	 */
	public void removeMember(long rowId)
	{
		// The MIME type condition means the id of a row of any other kind deletes nothing, e.g. a
		// phone number row with that id is left alone.
		mResolver.delete(
			Data.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build(),
			Data._ID + "=? and " + Data.MIMETYPE + "=?", new String[] { Long.toString(rowId), GroupMembership.CONTENT_ITEM_TYPE });
	}
}
