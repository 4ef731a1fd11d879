package org.dmfs.carddav.photosync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.app.Service;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.dmfs.android.authenticator.AuthSchemeHandler;
import org.dmfs.android.authenticator.AuthenticationProvider;
import org.dmfs.android.authenticator.IHttpClientAuthenticationHandlerFactory;
import org.dmfs.carddav.Constants;
import org.dmfs.contacts.BatchOperations;
import org.dmfs.contacts.entity.ContactPhoto;
import org.dmfs.dav.CardDav;
import org.dmfs.dav.exceptions.DavReadOnlyException;
import org.dmfs.dav.exceptions.UnauthorizedException;
import org.dmfs.log.Log;
import org.dmfs.utils.StringUtils;

/**
 * A service that can be started by pushing an intent with an account saved in the AccountManager with {@link PhotoSyncService#PARAM_ACCOUNT} to synchronize
 * the display photos of a given account.
 */
public final class PhotoSyncService extends Service
{
	/**
	 * Parameter key of {@link PhotoSyncService} for the {@link Account} that should be synced.
	 */
	private static final String PARAM_ACCOUNT = "account";

	/**
	 * The batch is flushed as soon as more than 2 operations are queued, i.e. every 3 photos. This
	 * bounds how much image data is held before writing.
	 */
	private static final int MAX_PENDING_OPERATIONS = 2;

	private static final String TAG = "Carddav";


	/**
	 * Start the sync service if the account has photos to sync.
	 * 
	 * @param context
	 *            {@link Context} to access the {@link ContentResolver}
	 * @param account
	 *            The {@link Account} to sync photos for.
	 * @return <code>true</code> if a sync was started, <code>false</code> otherwise;
	 */
	public static boolean syncPhotos(Context context, Account account)
	{
		if (accountHasUpdatedPhotos(context, account))
		{
			Intent syncIntent = new Intent(context, PhotoSyncService.class);
			syncIntent.putExtra(PhotoSyncService.PARAM_ACCOUNT, account);

			Log.v(TAG, "photo sync necessary, calling serivce");
			context.startService(syncIntent);
			return true;
		}
		else
		{
			return false;
		}
	}


	/**
	 * checks if the give account contains any updated images.
	 * 
	 * @param context
	 *            {@link Context} to access the {@link ContentResolver}
	 * @param account
	 *            The {@link Account} to check
	 * @return <code>true</code> if at least one image needs to be updated, <code>false</code> otherwise
	 */
	private static boolean accountHasUpdatedPhotos(Context context, Account account)
	{
		// SYNC3=1 flags a photo row whose image still has to be downloaded. updatePhoto
		// clears it to 0.
		Cursor dirtyImages = context.getContentResolver().query(Data.CONTENT_URI, new String[] { Data._ID },
			RawContacts.ACCOUNT_NAME + "=? AND " + RawContacts.ACCOUNT_TYPE + "=? AND " + Data.MIMETYPE + "=? AND " + Data.SYNC3 + "=1",
			new String[] { account.name, account.type, Photo.CONTENT_ITEM_TYPE }, null);
		try
		{
			// A null cursor counts as nothing to sync.
			return dirtyImages != null && dirtyImages.getCount() > 0;
		}
		finally
		{
			if (dirtyImages != null)
			{
				dirtyImages.close();
			}
		}
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Log.v(TAG, "photo sync service called");
		// create a DisplayPhotoLoader
		DisplayPhotoLoader.initInstance(this.getApplicationContext());

		// now run the update thread
		if (intent != null)
		{
			// The work runs on its own thread so downloads stay off the main thread. A null intent
			// starts nothing.
			new PhotoUpdateThread(this, ((Account) intent.getParcelableExtra(PARAM_ACCOUNT)), startId).start();
		}

		// The service is not restarted after being killed. Rows stay flagged, so the next
		// syncPhotos call finds them again.
		return START_NOT_STICKY;
	}


	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	private final class PhotoUpdateThread extends Thread
	{
		private final Context mContext;
		private final Account mAccount;
		private final int mMaxDimension;
		private final int mStartId;
		/**
		 * With caller_is_syncadapter=true the update is applied as a sync adapter change, so the
		 * raw contact is not marked dirty again.
		 */
		private final Uri mDataEntityUri;


		public PhotoUpdateThread(Context context, Account account, int startId)
		{
			mContext = context;
			mAccount = account;
			mStartId = startId;
			// Requires DisplayPhotoLoader.initInstance to have run, as onStartCommand does before
			// creating this thread.
			mMaxDimension = DisplayPhotoLoader.getInstance().getMaxPhotoSize();

			// set up the data entity URI
			mDataEntityUri = Data.CONTENT_URI.buildUpon().appendQueryParameter(RawContacts.ACCOUNT_NAME, mAccount.name)
				.appendQueryParameter(RawContacts.ACCOUNT_TYPE, mAccount.type).appendQueryParameter("caller_is_syncadapter", "true").build();
		}


		@Override
		public void run()
		{
			// get a shared preferences
			SharedPreferences prefs = mContext.getSharedPreferences(mContext.getApplicationContext().getPackageName() + "_preferences", MODE_PRIVATE);

			// The loop relies on column order: 0 is the row id, 1 is the photo URL and 2 is the
			// clipping string.
			Cursor dirtyImages = mContext.getContentResolver().query(Data.CONTENT_URI,
				new String[] { Data._ID, Data.SYNC2, Data.SYNC4, Data.SYNC1, Data.DATA14, Data.DATA15 },
				RawContacts.ACCOUNT_NAME + "=? AND " + RawContacts.ACCOUNT_TYPE + "=? AND " + Data.MIMETYPE + "=? AND " + Data.SYNC3 + "=1",
				new String[] { mAccount.name, mAccount.type, Photo.CONTENT_ITEM_TYPE }, null);
			try
			{
				if (dirtyImages != null)
				{
					// Now queue all updates so they can be executed in batches

					try
					{
						AccountManager accountManager = AccountManager.get(mContext);
						String authTokenType = accountManager.getUserData(mAccount, Constants.ACCOUNT_AUTHTOKEN_TYPE);

						if (authTokenType == null)
						{
							// use password scheme as default
							authTokenType = "password:";
						}

						AuthSchemeHandler authSchemeHandler = AuthSchemeHandler.get(mContext, authTokenType);

						AuthenticationProvider<?> authenticator = authSchemeHandler.getAuthenticationProvider(mContext, mAccount);

						BatchOperations batchOperations = new BatchOperations(mContext.getContentResolver(), ContactsContract.AUTHORITY);

						// set up a HttpClient with credentials according to the configured preemptive auth setting
						String baseUrl = accountManager.getUserData(mAccount, Constants.ACCOUNT_URL);
						// A missing value parses to false, so authentication is not preemptive.
						boolean authPreemptive = Boolean.parseBoolean(accountManager.getUserData(mAccount, Constants.ACCOUNT_PREEMPTIVE_AUTH));
						CardDav cardDav = new CardDav(baseUrl);
						// The provider must implement IHttpClientAuthenticationHandlerFactory.
						// Otherwise the cast fails, the Throwable catch logs it and no photo is
						// fetched.
						cardDav.authenticate(((IHttpClientAuthenticationHandlerFactory) authenticator).getHttpClientAuthenticationHandler(mContext),
							authPreemptive);

						while (dirtyImages.moveToNext())
						{
							// download each image
							ContentProviderOperation operation = null;
							// A failure on one photo is logged and skipped so the rest still
							// proceed. That row keeps SYNC3=1 and is retried on the next
							// sync.
							try
							{
								String photoUrl = dirtyImages.getString(1);
								// Rows whose value does not start with "http" are not updated and
								// stay flagged.
								if (photoUrl != null && photoUrl.startsWith("http"))
								{
									// column 2 holds the clipping data
									operation = updatePhoto(cardDav, dirtyImages.getLong(0), photoUrl, dirtyImages.getString(2));
								}

								if (operation != null)
								{
									batchOperations.add(operation);
								}
							}
							catch (IOException e)
							{
								e.printStackTrace();
							}
							catch (IllegalStateException e)
							{
								e.printStackTrace();
							}
							catch (IllegalArgumentException e)
							{
								e.printStackTrace();
							}

							// With a limit of 2, this runs after the third queued operation.
							if (batchOperations.size() > MAX_PENDING_OPERATIONS)
							{
								batchOperations.execute();
							}
						}

						// execute the remaining entity operations
						batchOperations.execute();
					}
					catch (AuthenticatorException e)
					{
						e.printStackTrace();
					}
					catch (UnauthorizedException e)
					{
						e.printStackTrace();
					}
					catch (DavReadOnlyException e)
					{
						e.printStackTrace();
					}
					catch (Throwable e)
					{
						// Catches everything else so no exception escapes the thread.
						Log.v(TAG, " " + e.getMessage(), e);
					}
				}
			}
			finally
			{
				if (dirtyImages != null)
				{
					dirtyImages.close();
				}

				// Runs on every path, so a log file opened during the sync is closed.
				try
				{
					// close log file in case it was opened
					Log.closeLogFile();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}

				// the work of this start is done
				stopSelf(mStartId);
			}
		}


		private ContentProviderOperation updatePhoto(CardDav cardDav, long id, String photoUrl, String clipping) throws ClientProtocolException, IOException,
			UnauthorizedException, DavReadOnlyException
		{
			ContentProviderOperation operation = null;
			if (photoUrl != null && photoUrl.startsWith("http"))
			{
				// remove extra escaping from improperly quoted urls
				if (photoUrl.startsWith("http\\:") || photoUrl.startsWith("https\\:"))
				{
					Log.i(TAG, "improperly quoted url found " + photoUrl);
					photoUrl = StringUtils.unescape(photoUrl, "\\");
				}
				Log.v(TAG, "downloading photo from " + photoUrl);

				byte[] imageData = cardDav.getAsByteArray(photoUrl);
				if (imageData != null)
				{
					// crop and resize the image
					PhotoEditor photoEditor = new PhotoEditor(imageData);
					// Order: apply the stored clipping, crop to a square, then scale. The result
					// is at most mMaxDimension on each side.
					ContactPhoto.applyClippingString(photoEditor, clipping);
					photoEditor.clipToSquare();
					photoEditor.fit(mMaxDimension, mMaxDimension);
					// Quality is 97 up to 256 pixels (the 128 and 256 defaults) and 92 above that.
					imageData = photoEditor.getCroppedPhotoData(mMaxDimension <= 256 ? 97 : 92);

					final ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(mDataEntityUri);
					// The id comes from this service's own query of the Data table.
					builder.withSelection(Data._ID + "=" + id, null);

					builder.withValue(Photo.PHOTO, imageData);

					// update the digest
					String imageDigest = StringUtils.byteArrayToHex("", StringUtils.digestByteArray("MD5", imageData));
					// The digest is taken from the resized bytes that are stored, not from the
					// downloaded data.
					builder.withValue(Data.SYNC1, imageDigest);
					// Clearing the flag keeps this row out of later dirty-photo queries.
					builder.withValue(Data.SYNC3, 0);

					operation = builder.build();
					if (imageData != null)
					{
						Log.v(TAG, "image length: " + imageData.length);
					}
				}
			}

			return operation;
		}
	}
}
