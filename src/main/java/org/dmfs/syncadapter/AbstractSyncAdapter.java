package org.dmfs.syncadapter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.annotation.SuppressLint;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SSLException;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.AbstractHttpClient;
import org.dmfs.android.authenticator.AuthSchemeHandler;
import org.dmfs.android.authenticator.AuthenticationException;
import org.dmfs.android.authenticator.AuthenticationProvider;
import org.dmfs.android.authenticator.IHttpClientAuthenticationHandlerFactory;
import org.dmfs.android.authenticator.handlers.AuthenticationHandler;
import org.dmfs.carddav.Constants;
import org.dmfs.carddav.core.R;
import org.dmfs.dav.exceptions.ServerError;
import org.dmfs.dav.exceptions.UnauthorizedException;
import org.dmfs.log.Log;

/**
 * This class extends the Android default {@link AbstractThreadedSyncAdapter}. It checks connectivity, sets up authentication and handles the errors of a
 * sync, the actual sync is performed by {@link #sync(Account, Bundle, String, ContentProviderClient, SyncResult, AuthenticationHandler)}.
 * 
 */
public abstract class AbstractSyncAdapter extends AbstractThreadedSyncAdapter
{
	public final static String PARAM_ACCOUNT = "account";
	public final static String PARAM_LABEL_ID = "label";
	public final static String PARAM_ICON_ID = "icon";
	public static final String ACCOUNT_DATA_SERVICES = "DATASERVICES";
	public final static String ACCOUNT_DATA_SERVICES_HONOUR_BACKGROUND_DATA = "HONOURBACKGROUNDDATA";
	private static final String TAG = "org.dmfs.syncadapter.SyncAdapter";
	public final static String EXTRA_REDUCE_SYNC_SET = "org.dmfs.syncadapter.REDUCESYNCSET";
	/**
	 * Each data service type is marked by a different bit.
	 */
	public final static int DATA_SERVICES_3G = 1;
	public final static int DATA_SERVICES_CDMA = 1 << 1;
	public final static int DATA_SERVICES_GPRS = 1 << 2;
	public final static int DATA_SERVICES_WLAN = 1 << 3;
	public final static int DATA_SERVICES_EDGE = 1 << 4;
	public final static int DATA_SERVICES_4G = 1 << 5;
	public final static int DATA_SERVICES_BLUETOOTH = 1 << 6;
	public final static int DATA_SERVICES_ETHERNET = 1 << 7;
	public final static int DATA_SERVICES_WIMAX = 1 << 8;
	/**
	 * This is the sign bit, so this constant equals Integer.MIN_VALUE.
	 */
	public final static int DATA_SERVICES_OTHER = 1 << 31;
	/**
	 * This map maps all data services listed in the constants to those reported by android.net.NetworkInfo
	 */
	@SuppressLint("UseSparseArrays")
	public static final Map<Integer, Integer> SERVICE_TYPES = new HashMap<Integer, Integer>();
	/**
	 * Keys are TelephonyManager subtypes. Mobile subtypes not listed here are treated as
	 * DATA_SERVICES_OTHER in checkConnectivity().
	 */
	static
	{
		SERVICE_TYPES.put(TelephonyManager.NETWORK_TYPE_LTE, DATA_SERVICES_4G);
		SERVICE_TYPES.put(TelephonyManager.NETWORK_TYPE_UMTS, DATA_SERVICES_3G);
		SERVICE_TYPES.put(TelephonyManager.NETWORK_TYPE_HSPA, DATA_SERVICES_3G);
		SERVICE_TYPES.put(TelephonyManager.NETWORK_TYPE_HSPAP, DATA_SERVICES_3G);
		SERVICE_TYPES.put(TelephonyManager.NETWORK_TYPE_HSDPA, DATA_SERVICES_3G);
		SERVICE_TYPES.put(TelephonyManager.NETWORK_TYPE_HSUPA, DATA_SERVICES_3G);
		SERVICE_TYPES.put(TelephonyManager.NETWORK_TYPE_1xRTT, DATA_SERVICES_3G);
		SERVICE_TYPES.put(TelephonyManager.NETWORK_TYPE_EVDO_B, DATA_SERVICES_3G);
		SERVICE_TYPES.put(TelephonyManager.NETWORK_TYPE_EVDO_0, DATA_SERVICES_3G);
		SERVICE_TYPES.put(TelephonyManager.NETWORK_TYPE_EVDO_A, DATA_SERVICES_3G);
		SERVICE_TYPES.put(TelephonyManager.NETWORK_TYPE_CDMA, DATA_SERVICES_CDMA);
		SERVICE_TYPES.put(TelephonyManager.NETWORK_TYPE_EHRPD, DATA_SERVICES_CDMA);
		SERVICE_TYPES.put(TelephonyManager.NETWORK_TYPE_EDGE, DATA_SERVICES_EDGE);
		SERVICE_TYPES.put(TelephonyManager.NETWORK_TYPE_GPRS, DATA_SERVICES_GPRS);
	};
	/**
	 * This is a constant showing that there have to be x times a connection fail in series to trigger failing behavior
	 */
	public final static int FAIL_COUNT_LIMIT = 3;
	public final static int FAIL_BIND_COUNT_LIMIT = 3;
	/**
	 * This is a constant showing if there have been no successful sync for x time
	 */
	public final static long FAIL_CONN_FAIL_TIME_LIMIT = 1000 * 60 * 60 * 24 * 3;
	protected final Context mContext;
	private boolean mImmediateUpdateRequested = false;
	protected final AccountManager mAccountManager;
	private final static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	public final static int AUTHENTICATION_ERROR_NOTIFICATION_ID = 78979;


	/**
	 * Creates a new {@link AbstractSyncAdapter}.
	 * 
	 * @param context
	 *            The {@link android.content.Context} which created this {@link AbstractSyncAdapter}.
	 * @param autoInitialize
	 *            {@link AbstractThreadedSyncAdapter#AbstractThreadedSyncAdapter(Context, boolean)}
	 */
	public AbstractSyncAdapter(Context context, boolean autoInitialize)
	{
		super(context, autoInitialize);
		mContext = context;
		mAccountManager = AccountManager.get(context);
	}


	@Override
	public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult)
	{
		mContext.getSharedPreferences(mContext.getApplicationContext().getPackageName() + "_preferences", Context.MODE_PRIVATE);

		try
		{
			// Jelly Bean has a bug that can be worked around by a helper app, if one is specified
			if ((Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN || (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR1
					|| Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2) && "samsung".equalsIgnoreCase(Build.MANUFACTURER))
					&& !TextUtils.isEmpty(mContext.getString(R.string.jb_bug_workaround_app)))
			{
				Log.v(TAG, "Jelly Bean detected and workaround necessary");
				try
				{
					// A missing workaround app is only logged. The service start below is still
					// attempted, and its failure is also only logged.
					mContext.getPackageManager().getApplicationInfo(mContext.getString(R.string.jb_bug_workaround_app), 0);
				}
				catch (PackageManager.NameNotFoundException e)
				{
					// app not found
					Log.v(TAG, "Workaround app not found");
				}
				try
				{
					Intent workaroundIntent = new Intent("org.dmfs.jb_workaround.INIT");
					workaroundIntent.setPackage(mContext.getString(R.string.jb_bug_workaround_app));
					mContext.startService(workaroundIntent);
				}
				catch (Exception e)
				{
					Log.w(TAG, "could not init workaround app", e);
				}
			}

			// check if we can connect
			String networkServices = mAccountManager.getUserData(account, ACCOUNT_DATA_SERVICES);
			int services;
			if (TextUtils.isEmpty(networkServices))
			{
				// -1 sets every bit, including DATA_SERVICES_OTHER, so an account without this
				// setting may sync over any network type.
				services = -1;
			}
			else
			{
				services = Integer.parseInt(networkServices);
			}
			String backgroundData = mAccountManager.getUserData(account, ACCOUNT_DATA_SERVICES_HONOUR_BACKGROUND_DATA);
			// The connectivity check runs before any authentication or network work, so a sync on
			// a disallowed network leaves the failure counters untouched.
			if (!checkConnectivity(services, !extras.getBoolean(Constants.REQUEST_AUTO_SYNC, false), backgroundData))
			{
				Log.i(TAG, "insufficient connectivity: not syncing " + account.name);
				return;
			}

			// sync now and check for fatal errors
			Log.v(TAG, "starting sync ...");

			String authTokenType = mAccountManager.getUserData(account, Constants.ACCOUNT_AUTHTOKEN_TYPE);
			// Without a stored type, password authentication is assumed.
			if (authTokenType == null)
			{
				// Check the most basic auth type -> password
				authTokenType = "password:";
			}

			AuthenticationProvider<?> authP = null;
			try
			{
				authP = AuthSchemeHandler.get(mContext, authTokenType).getAuthenticationProvider(mContext, account);
				AuthenticationHandler<AbstractHttpClient> auth = ((IHttpClientAuthenticationHandlerFactory) authP)
					.getHttpClientAuthenticationHandler(mContext);

				// First of all reset immediate update
				mImmediateUpdateRequested = false;

				if (!sync(account, extras, authority, provider, syncResult, auth))
				{
					Log.v(TAG, "sync incomplete - triggering another sync");
					// The reduce value halves on each incomplete run until it is dropped: 8
					// becomes 4, then 2, then it is removed, because 2 is not greater than 2.
					if (extras.getInt(EXTRA_REDUCE_SYNC_SET) > 2)
					{
						extras.putInt(EXTRA_REDUCE_SYNC_SET, extras.getInt(EXTRA_REDUCE_SYNC_SET) / 2);
					}
					else
					{
						extras.remove(EXTRA_REDUCE_SYNC_SET);
					}
					syncResult.moreRecordsToGet = true;
					// Queued with the adjusted extras, so the next run sees the new reduce value.
					ContentResolver.requestSync(account, authority, extras);
					return;
				}

				if (mImmediateUpdateRequested)
				{
					Log.v(TAG, "immediate resync necessary");
					// In case of an immediate resync, also remove EXTRA_REDUCE_SYNC_SET for full sync
					extras.remove(EXTRA_REDUCE_SYNC_SET);
					// also drop the upload flag for the resync
					extras.remove(ContentResolver.SYNC_EXTRAS_UPLOAD);
					// If the resync is incomplete, another sync is queued, but execution still
					// falls through and resets the failure counters below.
					if (!sync(account, extras, authority, provider, syncResult, auth))
					{
						syncResult.moreRecordsToGet = true;
						ContentResolver.requestSync(account, authority, extras);
					}
				}

				// Counters reset only when sync() returned true. Every exception path skips this.
				mAccountManager.setUserData(account, Constants.SYNC_FAIL_COUNT, "0");
				mAccountManager.setUserData(account, Constants.SYNC_LAST_SYNC, Long.toString(System.currentTimeMillis()));
				mAccountManager.setUserData(account, Constants.SYNC_BIND_FAIL_COUNT, "0");

				Log.i(TAG, "sync complete");
			}
			catch (OutOfMemoryError e)
			{
				// Each out-of-memory failure doubles the reduce value: 0 becomes 2, then 4, 8, 16,
				// 32, 64, 128. Once it is above 64, the error is only logged and no new sync is
				// queued.
				if (extras.getInt(EXTRA_REDUCE_SYNC_SET) > 64)
				{
					// the sync set has already been reduced far enough, give up
					Log.v(TAG, " " + e.getMessage(), e);
				}
				else
				{
					Log.e(TAG, "out of memory! Triggering another sync with smaller sync set");
					if (extras.getInt(EXTRA_REDUCE_SYNC_SET) != 0)
					{
						extras.putInt(EXTRA_REDUCE_SYNC_SET, extras.getInt(EXTRA_REDUCE_SYNC_SET) * 2);
					}
					else
					{
						extras.putInt(EXTRA_REDUCE_SYNC_SET, 2);
					}
					ContentResolver.requestSync(account, authority, extras);
				}
			}
			catch (SSLException e)
			{
				// check if the cause is related to the certificate and the user may accept certificates
				Throwable cause = e.getCause();
				// Only certificate-path validation failures are suppressed, and only when
				// allow_accept_certificate is "true". Other SSL errors are reported if the network
				// is still usable.
				boolean acceptableCertificateError = cause instanceof CertificateException && cause.getCause() instanceof CertPathValidatorException
					&& Boolean.parseBoolean(mContext.getString(R.string.allow_accept_certificate));
				// check if there is connectivity at all
				if (!acceptableCertificateError && checkConnectivity(services, !extras.getBoolean(Constants.REQUEST_AUTO_SYNC, false), backgroundData))
				{
					showConnectionError(e, account);
				}
			}
			catch (ConnectTimeoutException e)
			{
				// check if there is connectivity at all
				if (checkConnectivity(services, !extras.getBoolean(Constants.REQUEST_AUTO_SYNC, false), backgroundData))
				{
					showConnectionError(e, account);
				}
			}
			catch (UnknownHostException e)
			{
				// check if there is connectivity at all
				if (checkConnectivity(services, !extras.getBoolean(Constants.REQUEST_AUTO_SYNC, false), backgroundData))
				{
					showConnectionError(e, account);
				}
			}
			catch (SocketTimeoutException e)
			{
				// check if there is connectivity at all
				if (checkConnectivity(services, !extras.getBoolean(Constants.REQUEST_AUTO_SYNC, false), backgroundData))
				{
					showConnectionError(e, account);
				}
			}
			catch (SocketException e)
			{
				// check if there is connectivity at all
				if (checkConnectivity(services, !extras.getBoolean(Constants.REQUEST_AUTO_SYNC, false), backgroundData))
				{
					showConnectionError(e, account);
				}
			}
			catch (ServerError e)
			{
				if (checkConnectivity(services, !extras.getBoolean(Constants.REQUEST_AUTO_SYNC, false), backgroundData))
				{
					// we are online - check for errors
					showServerError(e, account);
				}
			}
			catch (IOException e)
			{
				if (checkConnectivity(services, !extras.getBoolean(Constants.REQUEST_AUTO_SYNC, false), backgroundData))
				{
					// we are online and it must be a server failure
					showConnectionError(e, account);
				}

			}
			catch (UnauthorizedException e)
			{
				// After a successful refresh, the method returns without logging an error. The
				// finally block still closes the log.
				if (authP != null && authP.canRefresh())
				{
					try
					{
						authP.refreshAuthToken(mContext, account);
						// Passing true for notifyAuthFailure lets AccountManager notify the user
						// if no token can be obtained.
						if (mAccountManager.blockingGetAuthToken(account, authTokenType, true) == null)
						{
							throw new AuthenticationException("coulnd't get auth token");
						}
						return;
					}
					catch (OperationCanceledException e1)
					{
						Log.e(TAG, "authentication error " + e1.getMessage(), e1);
					}
					catch (AuthenticatorException e1)
					{
						Log.e(TAG, "authentication error " + e1.getMessage(), e1);
					}
					catch (IOException e1)
					{
						Log.e(TAG, "authentication error " + e1.getMessage(), e1);
					}
					catch (AuthenticationException e1)
					{
						Log.e(TAG, "authentication error " + e1.getMessage(), e1);
					}
				}

				// tells the host's sync manager that the credentials were refused
				syncResult.stats.numAuthExceptions++;
				Log.e(TAG, "authentication error " + e.getMessage(), e);
			}
			catch (AuthenticatorException e)
			{
				// Bind failures are logged only after three in a row. The counter is reset only by
				// a completed sync.
				int authBindCount = countSyncFailure(account, Constants.SYNC_BIND_FAIL_COUNT);
				if (authBindCount >= FAIL_BIND_COUNT_LIMIT)
				{
					Log.e(TAG, " " + e.getMessage(), e);
				}
			}
			catch (Exception e)
			{
				Log.e(TAG, " " + e.getMessage(), e);
			}
		}
		finally
		{
			try
			{
				// Runs on every exit path, including the early returns for missing connectivity
				// and incomplete syncs.
				Log.closeLogFile();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}


	/**
	 * Called by sync() during a run. It causes one extra sync pass, made without
	 * EXTRA_REDUCE_SYNC_SET and without the upload flag.
	 */
	protected void requestImmediateUpdate()
	{
		mImmediateUpdateRequested = true;
	}


	/**
	 * Increments and stores a per-account counter. A missing or non-numeric value counts as 0, so
	 * "2" becomes 3, which reaches FAIL_COUNT_LIMIT.
	 */
	private int countSyncFailure(Account account, String counter)
	{
		String failCountString = mAccountManager.getUserData(account, counter);
		int failCount;
		if (failCountString == null)
		{
			failCount = 0;
		}
		else
		{
			try
			{
				failCount = Integer.parseInt(failCountString);
			}
			catch (NumberFormatException e)
			{
				// reset the fail counter
				failCount = 0;
			}
		}
		// add a failed sync
		failCount++;
		// write it to the account
		mAccountManager.setUserData(account, counter, Integer.toString(failCount));
		Log.e(TAG, "sync failed " + failCount + " time(s) in series. Failing counter: " + counter);
		return failCount;
	}


	/**
	 * Returns the milliseconds since the stored timestamp. A missing value gives about 0. A
	 * non-numeric value returns the current epoch time, which reads as a very old sync.
	 */
	private long checkSyncFailureTime(Account account, String counter)
	{
		String lastSyncString = mAccountManager.getUserData(account, counter);
		long syncFailureMillis = System.currentTimeMillis();
		try
		{
			syncFailureMillis = System.currentTimeMillis() - ((lastSyncString == null) ? System.currentTimeMillis() : Long.parseLong(lastSyncString));
		}
		catch (NumberFormatException e)
		{
			// doesn't matter in this case
		}
		// For example, 7,200,000 ms logs as 2 hours.
		Log.i(TAG, "last successfull sync was " + syncFailureMillis / 3600 / 1000 + " hours ago");
		return syncFailureMillis;
	}


	private void showConnectionError(Throwable t, Account account)
	{
		Log.e(TAG, "connection error: " + t.getMessage(), t);
		mContext.getSharedPreferences(mContext.getApplicationContext().getPackageName() + "_preferences", Context.MODE_PRIVATE);
	}


	private void showServerError(ServerError t, Account account)
	{
		Log.e(TAG, "server error: " + t.getMessage(), t);
		int syncErrorCount = countSyncFailure(account, Constants.SYNC_FAIL_COUNT);
		if (syncErrorCount >= FAIL_COUNT_LIMIT)
		{
			mContext.getSharedPreferences(mContext.getApplicationContext().getPackageName() + "_preferences", Context.MODE_PRIVATE);
		}
	}


	/**
	 * @param dataServices
	 *            One of the DATA_SERVICES_* constants or mixture of several to show which type of connection are allowed
	 * @return returns true if there is connectivity for the given types of service.
	 */
	private boolean checkConnectivity(int dataServices, boolean interactive, String honourBackgroundData)
	{
		// check if the selected network is available
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		if (networkInfo != null)
		{
			int type = networkInfo.getType();
			int subtype = networkInfo.getSubtype();
			Log.v(TAG, "background data setting: " + honourBackgroundData + "  background data value:" + cm.getBackgroundDataSetting());
			Log.v(TAG, "network type: " + type + "   newtork subtype: " + subtype + "   is connected: " + networkInfo.isConnected()
					+ "   is available: " + networkInfo.isAvailable());
			// When no background-data preference is stored, an available network counts even if it
			// is not connected.
			boolean connected = networkInfo.isAvailable() && (networkInfo.isConnected() || TextUtils.isEmpty(honourBackgroundData));
			if (type == ConnectivityManager.TYPE_WIFI && (dataServices & DATA_SERVICES_WLAN) != 0)
			{
				// With "exceptwifi", an available WLAN or Ethernet link is enough, even when it is
				// not connected.
				return connected || (networkInfo.isAvailable() && "exceptwifi".equals(honourBackgroundData));
			}
			if (type == ConnectivityManager.TYPE_BLUETOOTH && (dataServices & DATA_SERVICES_BLUETOOTH) != 0)
			{
				return connected;
			}
			if (type == ConnectivityManager.TYPE_ETHERNET && (dataServices & DATA_SERVICES_ETHERNET) != 0)
			{
				return connected || (networkInfo.isAvailable() && "exceptwifi".equals(honourBackgroundData));
			}
			if (type == ConnectivityManager.TYPE_WIMAX && (dataServices & DATA_SERVICES_WIMAX) != 0)
			{
				return connected;
			}
			// Mobile subtypes in SERVICE_TYPES must be connected and allowed by the mask. Unmapped
			// subtypes pass on the OTHER bit alone, whatever their connection state.
			if (type == ConnectivityManager.TYPE_MOBILE)
			{
				Integer s = SERVICE_TYPES.get(subtype);
				if ((connected && s != null && (s.intValue() & dataServices) != 0) || (s == null && (dataServices & DATA_SERVICES_OTHER) != 0))
				{
					return true;
				}
				return false;
			}

			// Reached by unlisted network types and by listed types whose bit is not set, so the
			// OTHER bit also admits those.
			return (dataServices & DATA_SERVICES_OTHER) != 0;
		}

		// no network
		return false;
	}


	protected boolean accountExists(Account account)
	{
		Account[] accs = mAccountManager.getAccountsByType(account.type);
		for (Account acc : accs)
		{
			// Both name and type must match. The type filter above alone is not relied on.
			if (acc.name.equals(account.name) && acc.type.equals(account.type))
			{
				return true;
			}
		}
		return false;
	}


	/**
	 * The implementing class has to perform the actual sync here. An {@link AuthenticationHandler} is provided, so the implementing class doesn't have to
	 * take care about authorization.
	 * 
	 * @param account
	 *            The {@link Account}
	 * @param extras
	 *            The extras from {@link ContentResolver}
	 * @param authority
	 *            The authority
	 * @param provider
	 *            The {@link ContentProviderClient}
	 * @param syncResult
	 *            The {@link SyncResult}
	 * @param httpClientAuthentication
	 *            The {@link AuthenticationHandler} for an {@link AbstractHttpClient}
	 * @return <code>true</code> if the sync is complete, or <code>false</code> if another sync has to be triggered.
	 * @throws Exception
	 *             Implemented methods are allowed to throw any exception, since the thrown exception is handled above
	 */
	protected abstract boolean sync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult,
			AuthenticationHandler<AbstractHttpClient> httpClientAuthentication) throws Exception;
}
