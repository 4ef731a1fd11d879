package org.dmfs.contacts.providers;

import android.content.Context;

/**
 * Pending membership distinct/public definitions
 * 
 */
public final class PendingMembershipContract
{
	/**
	 * UriProvider
	 */
	private static UriProvider uriProvider = null;

	/**
	 * bindings for {@link android.net.Uri}s of tables/views in the
	 * {@link org.dmfs.contacts.providers.PendingMembershipProvider}
	 * 
	 * @return the shared {@link UriProvider}, created on first use
	 */
	public static synchronized UriProvider getUriProvider(Context context)
	{

		// Created once and then shared; synchronized so that two concurrent first calls cannot
		// build two separate providers.
		if (uriProvider == null)
		{
			// The authority comes from the app's package name, so package "a.b" gives
			// "a.b.pendingmemberships".
			String authority = context.getApplicationInfo().packageName + ".pendingmemberships";

			uriProvider = new UriProvider(authority);

			// Both paths are registered here; the provider's insert builds its result URI through
			// getUri for the pending memberships path and fails if that returns null.
			uriProvider.addUri(PendingMemberships.CONTENT_URI_PATH);
			uriProvider.addUri(TriggerFlush.CONTENT_URI_PATH);
		}

		return uriProvider;
	}

	/**
	 * Pending membership definitions
	 * 
	 */
	public static interface PendingMembershipColumns
	{
		/**
		 * Internal ID
		 */
		public static final String _ID = "_id";

		/**
		 * Group ID (core.)
		 */
		public static final String GROUP_ID = "group_id";

		/**
		 * ID to reference the contact (its data:sync4)
		 */
		public static final String CONTACT_UID = "contact_uid";

		/**
		 * type of contact's uid (its data:sync3)
		 */
		public static final String GROUP_TYPE = "group_type";

		/**
		 * Account name for the contact (raw_contacts:account_name)
		 */
		public static final String ACCOUNT_NAME = "account_name";

		/**
		 * Account type for the contact (raw_contacts:account_type)
		 */
		public static final String ACCOUNT_TYPE = "account_type";
	}

	/**
	 * Pending membership provider content URIs
	 * 
	 */
	public static final class PendingMemberships implements PendingMembershipColumns
	{
		/**
		 * This path is also the SQLite table name that the provider queries, inserts into and
		 * deletes from.
		 */
		public static final String CONTENT_URI_PATH = "pending_memberships";
	}

	/**
	 * Trigger flush through a query on this virtual URI
	 * 
	 */
	public static final class TriggerFlush
	{
		/**
		 * No table backs this path. A query on it runs the flush and returns null.
		 */
		public static final String CONTENT_URI_PATH = "trigger_flush";
	}

}
