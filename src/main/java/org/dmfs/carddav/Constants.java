/*
 * Defines string keys shared across the app for account user data read through AccountManager, log
 * file settings and sync state entries. The values are the stored names, so changing one makes
 * data saved under the old key unreachable.
 */
package org.dmfs.carddav;

/**
 * Definitions of constants used across the application and settings.
 */
public class Constants
{
	public final static String ACCOUNT_PERIODIC_SYNC = "PERIODICSYNC";
	/**
	 * The photo sync reads this from the account's user data as the base URL of its CardDav
	 * client.
	 */
	public final static String ACCOUNT_URL = "URL";
	public final static String ACCOUNT_CONFLICT_POLICY = "CONFLICTPOLICY";
	public final static String ACCOUNT_FULLSYNC = "FULLSYNC";
	public final static String ACCOUNT_TRUSTED_CERT = "CERT";
	public final static String ACCOUNT_READONLY = "RO";
	public final static String ACCOUNT_STRICT_READONLY = "SRO";
	public final static String ACCOUNT_SYNC_INTERVAL = "SYNCINTERVAL";
	public final static String ACCOUNT_SYNC_IM = "sync_im";
	public final static String ACCOUNT_SYNC_PHONETIC_NAMES = "sync_phonetic_names";
	public final static String ACCOUNT_SYNC_RELATIONS = "sync_relations";
	public final static String ACCOUNT_ADDRESS_BOOK_URL = "address_book_url";
	/**
	 * When the account has no value under this key, the photo sync falls back to the "password:"
	 * scheme.
	 */
	public final static String ACCOUNT_AUTHTOKEN_TYPE = "authtoken_type";
	public final static String ACCOUNT_USERNAME = "USER";
	public final static String ACCOUNT_SYNC_TOKEN = "SYNCTOKEN";
	public final static String ACCOUNT_SOCKET_TIMEOUT = "socket_timeout";
	public final static String ACCOUNT_NO_HOSTNAME_VERIFICATION = "no_hostname_verification";
	public final static String ACCOUNT_GROUP_TYPE = "group_type";

	// keys that are used for account settings
	public final static String ACCOUNT_PREEMPTIVE_AUTH = "PREEMPTIVEAUTH";

	public final static String FILE_LOG_LEVEL = "file_log_level";
	public final static String FILE_LOG_COUNT = "file_log_count";

	
	// other keys
	public final static String REQUEST_AUTO_SYNC = "REQUESTAUTOSYNC";

	// other keys; sync state
	public static final String SYNC_LAST_SYNC = "last_successfull_sync";
	public static final String SYNC_FAIL_COUNT = "sync_fail_count";
	public static final String SYNC_BIND_FAIL_COUNT = "sync_bind_fail_count";
}
