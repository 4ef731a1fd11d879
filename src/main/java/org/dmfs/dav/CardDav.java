package org.dmfs.dav;

import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.HttpHostConnectException;
import org.dmfs.carddav.syncadapter.SyncAdapter;
import org.dmfs.dav.exceptions.DavReadOnlyException;
import org.dmfs.dav.exceptions.ServerError;
import org.dmfs.dav.exceptions.UnauthorizedException;
import org.dmfs.dav.methods.CardDavReportAddressBookMultiget;
import org.dmfs.dav.methods.DavDelete;
import org.dmfs.dav.methods.DavGet;
import org.dmfs.dav.methods.DavHead;
import org.dmfs.dav.methods.DavOptions;
import org.dmfs.dav.methods.DavPropFind;
import org.dmfs.dav.methods.DavPut;
import org.dmfs.dav.methods.DavReportSyncCollection;
import org.dmfs.dav.multistatus.DavCurrentUserPrivilegeSetProperty;
import org.dmfs.dav.multistatus.DavProperty;
import org.dmfs.dav.multistatus.DavResponse;
import org.dmfs.dav.multistatus.DavStringProperty;
import org.dmfs.dav.multistatus.DavSupportedReportSetProperty;
import org.dmfs.dav.multistatus.ResponseListener;
import org.dmfs.log.Log;
import org.dmfs.mimedir.ContentLine;
import org.dmfs.mimedir.Profile;
import org.dmfs.mimedir.ProfileFactory;
import org.dmfs.mimedir.UnfoldingLineReader;
import org.dmfs.mimedir.exceptions.InvalidFormatException;
import org.dmfs.mimedir.vcard.VCard;
import org.dmfs.utils.StringUtils;

/**
 * All DAV logic related to CardDAV.
 */

public class CardDav extends Dav
{
	private final static String TAG = "Carddav";


	/**
	 * The xml namespace for carddav.
	 */
	public final static String NAMESPACE = "urn:ietf:params:xml:ns:carddav";
	/**
	 * User agent to use in HTTP requests.
	 */
	public static final String USER_AGENT = "CardDAV-Sync (Android) (like iOS/5.0.1 (9A405) dataaccessd/1.0) gzip";

	/**
	 * Maximum size of a vCard.
	 */
	private static final int VCARD_SIZE_LIMIT = 512 * 1024;


	/**
	 * Options of the CardDav server represented by {@link CardDav}.
	 */
	private DavOptions mOptions;

	/**
	 * List of supported reports.
	 */
	private Set<String> mReports = new HashSet<String>();

	/**
	 * Contains showed up resources after sync.
	 */
	private Set<String> mNewResources = new HashSet<String>();

	/**
	 * Contains removed resources after sync.
	 */
	private Set<String> mRemovedResources = new HashSet<String>();

	/**
	 * Contains modified resources after sync.
	 */
	private Set<String> mChangedResources = new HashSet<String>();

	/**
	 * Stores localuri=>etag mapping for all resources received during sync.
	 */
	private Map<String, String> mEtags = new HashMap<String, String>();

	/**
	 * The MimeDirReader used to parse MimeDir resources.
	 */
	private UnfoldingLineReader mReader = null;

	/**
	 * The local cache for all vCard returned by the CardDAV server.
	 */
	private Map<String, VCard> vcardCache = new HashMap<String, VCard>();

	/**
	 * Cache for last sync type
	 */
	private boolean wasFullSync = false;

	/**
	 * The ctag returned by the server. This indicates the state of a collection and it's included resources.
	 */
	private String mCTag = null;

	/**
	 * The priviledges for the addressbooks collection.
	 */
	private Set<String> mPrivileges = null;

	/**
	 * True when the last update was computed against an existing sync token.
	 */
	private boolean mIsDiff = false;

	static
	{
		// vCards are parsed through the ProfileFactory, which knows the VCARD profile only once it's registered
		VCard.register();
	}

	/**
	 * Creates a new instance of CardDav.
	 * @param baseurl
	 *            The URL to use as base for all relative URLs referencing resources.
	 */
	public CardDav(String baseurl)
	{
		super(baseurl);

		setUserAgent(USER_AGENT);
	}

	/**
	 * Checks the URL passed in the constructor to reference a CardDAV collection.
	 * 
	 * @return true if the URL references a CardDAV collection, false otherwise.
	 * @throws UnauthorizedException
	 * @throws DavReadOnlyException
	 */
	@Override
	public boolean checkUrl() throws ClientProtocolException, IOException, UnauthorizedException, DavReadOnlyException
	{
		mOptions = new DavOptions(mBaseUrl);
		boolean result = executeRequest(mOptions);

		// All of these are required: an addressbook or addressbook-access DAV capability, DAV
		// class 1, and the PROPFIND method.
		return result && (mOptions.hasDavCapability("addressbook") || mOptions.hasDavCapability("addressbook-access")) && mOptions.hasDavCapability("1")
			&& mOptions.hasMethod("PROPFIND");
	}


	/**
	 * Receives some properties of the addressbook collection. The resulting properties are stored in:
	 * 
	 * mReports - list of supported reports mCTag - the ctag mPrivileges - priviledges for the addressbook collection
	 * 
	 * @see getctag
	 * 
	 * @throws ClientProtocolException
	 * @throws IOException
	 * @throws UnauthorizedException
	 * @throws DavReadOnlyException
	 */
	public void getAddressbookInfo() throws ClientProtocolException, IOException, UnauthorizedException, DavReadOnlyException
	{
		// The PROPFIND is sent up to 8 times with no pause in between; after the eighth failure
		// the last status and error are thrown.
		int attempts = 8;

		DavPropFind propfind = new DavPropFind(mBaseUrl);

		// Reset first so values from an earlier call never survive a response that lacks them.
		mCTag = null;
		mReports.clear();
		mPrivileges = null;

		// Depth 0 asks only about the collection itself, not its members.
		propfind.setDepth(0);

		// we want the list of supported reports
		propfind.requestProperty(DavProperty.makeProperty(DavSupportedReportSetProperty.getPropertyName()));

		// we want the ctag property of the collection
		propfind.requestProperty(DavProperty.makeProperty("getctag", "http://calendarserver.org/ns/"));

		// we want privileges
		propfind.requestProperty(DavProperty.makeProperty(DavCurrentUserPrivilegeSetProperty.getPropertyName()));

		propfind.setResponseListener(new ResponseListener()
		{
			@Override
			public boolean gotResponse(DavResponse resp)
			{
				// process list of supported reports
				DavSupportedReportSetProperty prop = (DavSupportedReportSetProperty) resp.getProperty(DavSupportedReportSetProperty.getPropertyName(),
					"DAV:");
				if (prop != null)
				{
					Iterator<String> it = prop.getReportIterator();
					while (it.hasNext())
					{
						String report = it.next();
						Log.d(TAG, "supported report: " + report);
						mReports.add(report);
					}
				}

				// process ctag
				DavProperty ctagProp = resp.getProperty("getctag", "http://calendarserver.org/ns/");
				if (ctagProp != null && ctagProp instanceof DavStringProperty)
				{
					mCTag = ((DavStringProperty) ctagProp).getValue();
					Log.d(TAG, "getctag: " + mCTag);
				}

				// process privileges
				DavCurrentUserPrivilegeSetProperty privProp = (DavCurrentUserPrivilegeSetProperty) resp.getProperty(DavCurrentUserPrivilegeSetProperty
					.getPropertyName());
				if (privProp != null)
				{
					mPrivileges = privProp.getPrivileges();
					if (mPrivileges != null)
					{
						for (String priv : mPrivileges)
						{
							Log.d(TAG, "found privilege " + priv);
						}
					}
				}
				return true;
			}
		});


		while (!executeRequest(propfind))
		{
			attempts--;
			if (attempts == 0)
			{
				throw new ServerError(propfind.getStatus(), "get addressbook info", propfind.getError());
			}
		}
	}

	/**
	 * Returns the ctag of the addressbook collection.
	 * 
	 * @return the ctag or null if not available.
	 */
	public String getctag()
	{
		return mCTag;
	}

	/**
	 * Tells if a specific report is supported by the addressbook collection.
	 * 
	 * @param report
	 *            The name of the report to test.
	 * @return true if the report is supported, false otherwise.
	 */
	public boolean supportsReport(String report)
	{
		return (mReports.contains(report));
	}

	/**
	 * Deletes a resource.
	 * 
	 * @param reluri
	 *            The relative URI of the resource to delete. Relative to the base URL passed in the constructor.
	 */
	public void deleteResource(String reluri) throws ClientProtocolException, IOException, UnauthorizedException, DavReadOnlyException
	{
		// A null or empty reluri sends no request.
		if (!TextUtils.isEmpty(reluri))
		{
			DavDelete delete = new DavDelete(mBaseUrl.resolve(reluri));
			executeRequest(delete);
		}
	}

	/**
	 * @return an iterator of removed resources since last sync.
	 */
	public Iterator<String> getRemovedResourcesIterator()
	{
		return mRemovedResources.iterator();
	}

	/**
	 * @return an iterator of new resources showed up since last sync.
	 */
	public Iterator<String> getNewResourcesIterator()
	{
		return mNewResources.iterator();
	}

	/**
	 * @return an iterator of resources changed since last sync.
	 */
	public Iterator<String> getModifiedResourcesIterator()
	{
		return mChangedResources.iterator();
	}

	/**
	 * Retrieve a vCard at given URL. This uses the cache if possible.
	 * 
	 * @param reluri
	 *            Relative URL |vcard| is at. This is also the key for the cache hash.
	 * @return the vCard or null if it could not be retrieved.
	 * @throws ClientProtocolException
	 * @throws IOException
	 * @throws UnauthorizedException
	 * @throws DavReadOnlyException
	 */
	public VCard receiveVCard(String reluri) throws ClientProtocolException, IOException, UnauthorizedException, DavReadOnlyException
	{
		// A cache hit removes the entry, so each multiget result is served once; a second call for
		// the same URI goes to the server with GET.
		if (vcardCache.containsKey(reluri))
		{
			return vcardCache.remove(reluri);
		}

		Log.v(TAG, "receiving vcard from url: " + reluri);

		DavGet get = new DavGet(mBaseUrl.resolve(reluri));
		boolean res = executeRequest(get);
		int status = get.getStatus();
		VCard vcard = null;

		if (res)
		{
			try
			{
				// One reader is created and then reset for each stream, and multiget shares it, so
				// the two must not run at the same time.
				if (mReader == null)
				{
					mReader = new UnfoldingLineReader(get.getInputStream(), "UTF-8", (SyncAdapter.NO_SPLIT_TYPES ? ContentLine.NO_SPLIT_TYPES : 0) | 0x1f);
				}
				else
				{
					mReader.reset(get.getInputStream());
				}
				vcard = (VCard) ProfileFactory.getProfileInstance(mReader, (SyncAdapter.NO_SPLIT_TYPES ? ContentLine.NO_SPLIT_TYPES : 0) | 0x1f);

				if (vcard != null)
				{
					vcard.setEtag(StringUtils.unquote(get.getETag()));
					// Consuming the entity releases the HTTP connection; the failure path below
					// does the same.
					get.getEntity().consumeContent();
					return vcard;
				}
			}
			catch (Exception e)
			{
				Log.v(TAG, e.getMessage());
				e.printStackTrace();
			}
		}

		if (get.getEntity() != null)
		{
			get.getEntity().consumeContent();
		}
		return null;
	}

	/**
	 * multiget is used to retrieve selectively items you already know the URLs of to get them from the server. all retrieved items are stored in a cache
	 * for later retrieval by receiveVCard().
	 * 
	 * @param urls
	 */
	public void multiget(List<String> urls)
	{
		// A null or empty list sends nothing and leaves the cache from an earlier multiget
		// untouched.
		if (urls == null || urls.size() == 0)
		{
			return;
		}

		Log.v(TAG, "multiget called");

		// Cleared before the request so the cache holds only results of this multiget.
		vcardCache.clear();
		CardDavReportAddressBookMultiget multiget = new CardDavReportAddressBookMultiget(mBaseUrl);
		multiget.requestProperty(DavProperty.makeProperty("getetag"));
		multiget.requestProperty(DavProperty.makeProperty("address-data", NAMESPACE));
		multiget.addUrls(urls);

		multiget.setResponseListener(new ResponseListener()
		{
			@Override
			public boolean gotResponse(DavResponse resp)
			{
				try
				{
					DavStringProperty content = (DavStringProperty) resp.getProperty("address-data", NAMESPACE);
					DavStringProperty getetag = (DavStringProperty) resp.getProperty("getetag");

					if (getetag != null && content != null && !content.isNull()
						&& (getetag.getStatus() == 200 || getetag.getStatus() == 0)
					// skip collections
						&& !resp.getUri().toString().endsWith("/"))
					{
						InputStream is = new ByteArrayInputStream(content.getValue().getBytes());
						if (mReader == null)
						{
							mReader = new UnfoldingLineReader(is, "UTF-8", (SyncAdapter.NO_SPLIT_TYPES ? ContentLine.NO_SPLIT_TYPES : 0) | 0x1f);
						}
						else
						{
							mReader.reset(is);
						}
						VCard vcard = (VCard) ProfileFactory.getProfileInstance(mReader, (SyncAdapter.NO_SPLIT_TYPES ? ContentLine.NO_SPLIT_TYPES : 0) | 0x1f);
						if (vcard != null)
						{
							String etag = getetag.getValue();
							if (!TextUtils.isEmpty(etag))
							{
								vcard.setEtag(StringUtils.unquote(etag));
							}
							// The key is the response URI string as the server returned it, so
							// receiveVCard only hits the cache when called with that same string.
							vcardCache.put(resp.getUri().toString(), vcard);
						}
					}
					else
					{
						return true;
					}
				}
				catch (InstantiationException e1)
				{
					e1.printStackTrace();
				}
				catch (InvalidFormatException e)
				{
					e.printStackTrace();
				}
				catch (UnsupportedEncodingException e)
				{
					e.printStackTrace();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				// Parse failures only mean the vCard is missing from the cache; receiveVCard then
				// falls back to its own GET.
				resp.release();
				return true;
			}
		});

		// Request errors are swallowed; the cache may be partial or empty and missing entries are
		// fetched one by one later.
		try
		{
			executeRequest(multiget);
		}
		catch (ClientProtocolException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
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
	}

	/**
	 * Get the ETag for a URL received during sync.
	 * 
	 * @param uri
	 *            The URI for which to retrieve the ETag.
	 * @return the ETag or null if there's no Etag for this resource.
	 */
	public String getETag(String uri)
	{
		return mEtags.get(uri);
	}

	/**
	 * The filename for given URI, i.e. the path of the URI.
	 * 
	 * @param uri
	 * @return
	 */
	public String getFileName(String uri)
	{
		return URI.create(uri).getPath();
	}

	/**
	 * Receives the list of new or modified local URIs since syncToken. The result is stored in mNewResources, mChangedResources, mRemovedResources.
	 * 
	 * @param syncToken
	 *            The sync token of the last sync or null for an initial sync.
	 * 
	 * @throws ClientProtocolException
	 * @throws IOException
	 * @throws UnauthorizedException
	 * @throws DavReadOnlyException
	 */
	public void loadResourceUpdates(String syncToken) throws ClientProtocolException, IOException, UnauthorizedException, DavReadOnlyException
	{
		// retry sync for the same syncToken
		int retryCount = 5;
		while (true)
		{
			try
			{
				// mReports is filled by getAddressbookInfo; if that was never called the set is
				// empty and the full PROPFIND is always used.
				if (mReports.contains("sync-collection"))
				{
					try
					{
						Log.v(TAG, "sync-collection supported");
						getResourceUpdates(syncToken);
						// A null or empty token makes the report list every resource, so the
						// result counts as a full sync and not as a diff.
						wasFullSync = TextUtils.isEmpty(syncToken);
						mIsDiff = !wasFullSync;
					}
					catch (ServerError e)
					{
						// a 412 or 403 on sync-collection: fall back to an initial sync
						if ((e.statusCode == 412 || e.statusCode == 403) && "sync-collection".equals(e.request))
						{
							Log.v(TAG, "sync-collection failed: trying initial sync");

							getResourceUpdates(null);
							wasFullSync = true;
							mIsDiff = false;
						}
						else
						{
							throw e;
						}
					}
					catch (HttpHostConnectException e)
					{
						// connection refused on sync-collection: fall back to a full PROPFIND
						Throwable cause = e.getCause();
						// Only a ConnectException whose message contains "ECONNREFUSED" triggers
						// the PROPFIND fallback; every other connect failure is rethrown.
						if (cause != null && cause instanceof ConnectException && cause.getMessage() != null && cause.getMessage().contains("ECONNREFUSED"))
						{
							Log.v(TAG, "sync-collection refused - falling back to full sync");
							loadResources();

							wasFullSync = true;
							// PROPFIND yields no sync token, so the stored token is cleared and
							// the next run starts as an initial sync.
							mSyncToken = null;
							mIsDiff = false;
						}
						else
						{
							throw e;
						}
					}
				}
				else
				{
					Log.v(TAG, "sync-collection not supported - falling back to full sync");
					loadResources();

					mIsDiff = false;
				}

				break;
			}
			catch (ServerError e)
			{
				retryCount--;
				if (retryCount <= 0 || e.statusCode < 500)
				{
					throw e;
				}

				Log.e(TAG, "Server error, retrying " + retryCount + "times", e);
			}
		}

	}

	/***
	 * Fakes an empty change set, so nothing is reported as new, changed or removed.
	 */
	public void fakeEmptyChangeSet()
	{
		// reportsDiff returns true afterwards with all three sets empty, so callers see a diff
		// with no changes rather than a full listing.
		mNewResources.clear();
		mRemovedResources.clear();
		mChangedResources.clear();
		wasFullSync = false;
		mIsDiff = true;
	}

	/**
	 * Use sync-collection report to retrieve updates and store the result in |mNewResource|, |mChangedResource| and |mRemoved|Resources. In case of
	 * successful retrieving the new syncToken is stored in mSyncToken.
	 * 
	 * @throws ClientProtocolException
	 * @throws IOException
	 * @throws UnauthorizedException
	 * @throws DavReadOnlyException
	 */
	private void getResourceUpdates(String syncToken) throws ClientProtocolException, IOException, UnauthorizedException, DavReadOnlyException
	{
		// mEtags is not cleared here, so it keeps entries from earlier syncs.
		mNewResources.clear();
		mRemovedResources.clear();
		mChangedResources.clear();

		DavReportSyncCollection report = new DavReportSyncCollection(mBaseUrl);
		report.setDepth(1);
		report.setSyncToken(syncToken);
		report.requestProperty(DavProperty.makeProperty("getetag"));
		report.requestProperty(DavProperty.makeProperty("getcontenttype"));
		report.setResponseListener(new ResponseListener()
		{
			@Override
			public boolean gotResponse(DavResponse resp)
			{
				// A 404 is taken without checking etag or content type. Any other response needs
				// an etag status of 200 or 0, plus a content type containing "vcard" or, on
				// contacts.icloud.com hosts, a URI ending in ".vcf".
				DavProperty getetag = resp.getProperty("getetag");
				DavStringProperty contenttype = (DavStringProperty) resp.getProperty("getcontenttype");
				// status 404 means: removed
				// status 200 means: changed/new
				if (resp.getStatus() == 404
					|| (getetag != null && (getetag.getStatus() == 200 || getetag.getStatus() == 0))
					&& (contenttype != null && contenttype.getValue() != null && contenttype.getValue().toLowerCase().contains("vcard")
						|| (resp.getUri().toString().toLowerCase().endsWith(".vcf")
						&& mBaseUrl.getHost().contains("contacts.icloud.com"))))
				{
					String uri = resp.getUri().toString();
					// 201 and 0 count as new. 200 counts as changed only when a sync token was
					// given; without one the report lists everything, so it counts as new.
					if (resp.getStatus() == 404)
					{
						Log.v(TAG, "removed item: " + uri + " " + resp.getStatus());
						mRemovedResources.add(uri);
					}
					else if (resp.getStatus() == 201
						|| resp.getStatus() == 0)
					{
						String etag = StringUtils.unquote(((DavStringProperty) getetag).getValue());
						mEtags.put(uri, etag);
						String name = uri.substring(uri.lastIndexOf('/') + 1);
						Log.v(TAG, "new item: " + name + " " + resp.getStatus() + " " + etag);
						mNewResources.add(uri);
					}
					else if (resp.getStatus() == 200)
					{
						String etag = StringUtils.unquote(((DavStringProperty) getetag).getValue());
						mEtags.put(uri, etag);
						if (!TextUtils.isEmpty(syncToken))
						{
							String name = uri.substring(uri.lastIndexOf('/') + 1);
							Log.v(TAG, "changed item: " + name + " " + resp.getStatus() + " " + etag);
							mChangedResources.add(uri);
						}
						else
						{
							mNewResources.add(uri);
						}
					}
					// Only accepted responses are released here.
					resp.release();
				}
				return true;
			}
		});

		// On failure the request name "sync-collection" is passed to ServerError;
		// loadResourceUpdates matches that exact string to decide on the initial-sync fallback.
		if (!executeRequest(report))
		{
			throw new ServerError(report.getStatus(), "sync-collection", report.getError());
		}

		Log.v(TAG, "sync-token: " + report.getSyncToken());
		// The new token is stored only after the report succeeded.
		mSyncToken = report.getSyncToken();

		Log.v(TAG, "received " + mRemovedResources.size() + " deletes and  " + (mNewResources.size() + mChangedResources.size()) + " updates");
	}

	/**
	 * Use PROPFIND to retrieve list of vCards.
	 * @throws UnauthorizedException 
	 * 
	 * @throws ClientProtocolException
	 * @throws IOException
	 * @throws DavReadOnlyException
	 */
	private void loadResources() throws ClientProtocolException, IOException, UnauthorizedException, DavReadOnlyException
	{
		mNewResources.clear();
		mRemovedResources.clear();
		mChangedResources.clear();

		DavPropFind report = new DavPropFind(mBaseUrl);
		report.setDepth(1);
		report.requestProperty(DavProperty.makeProperty("getetag"));
		report.requestProperty(DavProperty.makeProperty("getcontenttype"));
		report.setResponseListener(new ResponseListener()
		{
			@Override
			public boolean gotResponse(DavResponse resp)
			{
				DavStringProperty contenttype = (DavStringProperty) resp.getProperty("getcontenttype");
				DavProperty getetag = resp.getProperty("getetag");

				String uri = resp.getUri().toString();

				// on Google hosts every non-collection result is taken, otherwise only vCards
				if (("google.com".equals(mBaseUrl.getHost()) || "www.googleapis.com".equals(mBaseUrl.getHost())) && !uri.endsWith("/")
					|| contenttype != null && getetag != null && !contenttype.isNull()
						&& (contenttype.getValue().toLowerCase().contains("vcard") || (uri.toLowerCase().endsWith(".vcf") && mBaseUrl.getHost().contains(
							"contacts.icloud.com")))
						&& (getetag.getStatus() == 200 || getetag.getStatus() == 0)
					// also skip collections
						&& !resp.getUri().toString().endsWith("/"))
				{
					String etag = StringUtils.unquote(((DavStringProperty) getetag).getValue());
					// The etag is recorded for every accepted result, but only statuses 200, 201
					// and 0 add the URI to mNewResources.
					mEtags.put(uri, etag);
					if (resp.getStatus() == 200 || resp.getStatus() == 201 || resp.getStatus() == 0)
					{
						String name = uri.substring(uri.lastIndexOf('/') + 1);
						Log.v(TAG, "found item: " + name + " " + resp.getStatus() + " " + etag + "  " + contenttype.getValue());
						mNewResources.add(uri);
					}
					resp.release();
				}
				else
				{
					Log.i(TAG, "ignoring non-contact result " + uri + " with content-type: "
						+ (contenttype == null ? "null" : contenttype.getValue()));
				}
				return true;
			}
		});

		if (!executeRequest(report))
		{
			// "PROPFIND" does not match the sync-collection fallback test, so errors here go only
			// through the 5xx retry in loadResourceUpdates.
			throw new ServerError(report.getStatus(), "PROPFIND", report.getError());
		}

		Log.v(TAG, "received " + mNewResources.size() + " items");
	}


	/**
	 * Upload a new resource to the CardDAV server.
	 * 
	 * @param reluri
	 *            The relative URI to use for uploading the resource. Relative to the base URL passed in the constructor.
	 * @param vcard
	 *            The resource to upload.
	 * @return The ETag of the created resource or null if it could not be determined.
	 * @throws IOException
	 * @throws DavReadOnlyException
	 * @throws UnauthorizedException
	 */
	public String createResource(String reluri, Profile vcard) throws ClientProtocolException, IOException, UnauthorizedException, DavReadOnlyException
	{
		return updateResource(reluri, null, vcard, true);
	}

	/**
	 * Upload a updated resource to the CardDAV server.
	 * 
	 * @param reluri
	 *            The relative URI to use for uploading the resource. Relative to the base URL passed in the constructor.
	 * @param etag
	 *            The ETag of the original resource. If the ETag doesn't match the resource isn't updated.
	 * @param vcard
	 *            The resource to upload.
	 * @return The updated ETag of the updated resource or null if it could not be determined.
	 * @throws IOException
	 * @throws DavReadOnlyException
	 * @throws UnauthorizedException
	 */
	public String updateResource(String reluri, String etag, Profile vcard) throws ClientProtocolException, IOException, UnauthorizedException,
		DavReadOnlyException
	{
		return updateResource(reluri, etag, vcard, false);
	}

	/**
	 * The real upload helper used by create/updateResource.
	 * 
	 * @param reluri
	 *            The relative URI to use for uploading the resource. Relative to the base URL passed in the constructor.
	 * @param etag
	 *            The ETag of the original resource. If the ETag doesn't match the resource isn't updated.
	 * @param vcard
	 *            The resource to upload.
	 * @param create
	 *            True to indicate a new resource is created, false to update an existing resource.
	 * @return The updated or created ETag of the resource or null if it could not be determined.
	 * @throws IOException
	 * @throws DavReadOnlyException
	 * @throws UnauthorizedException
	 */
	public String updateResource(String reluri, String etag, Profile vcard, boolean create) throws IOException, UnauthorizedException, DavReadOnlyException
	{

		DavPut put = new DavPut(mBaseUrl.resolve(reluri));

		MimeDirHttpEntity entity = new MimeDirHttpEntity(vcard);
		put.setEntity(entity);
		put.setContentType("text/vcard; charset=utf-8");


		// Create sends ifNoneMatch() and update sends ifMatch(etag), so both PUTs are conditional;
		// a failed precondition makes executeRequest return false and leads to the IOException
		// below.
		if (create)
		{
			put.ifNoneMatch();
		}
		else
		{
			put.ifMatch(etag);
		}

		if (!executeRequest(put))
		{
			// The message carries the full vCard text.
			throw new IOException("Error " + put.getStatus() + " during upload of \n" + vcard.toString());
		}

		String eTag = put.getETag();
		String location = put.getLocation();
		// A Location header replaces reluri so the HEAD and GET below query where the server
		// actually stored the resource.
		if (location != null)
		{
			reluri = location;
		}

		// DavPut.NO_ETAG is treated the same as a missing ETag.
		if (TextUtils.equals(DavPut.NO_ETAG, eTag) || TextUtils.isEmpty(eTag))
		{

			DavHead head = new DavHead(mBaseUrl.resolve(reluri));
			if (executeRequest(head))
			{
				eTag = head.getETag();
				if (TextUtils.isEmpty(eTag) || DavHead.NO_ETAG.equals(eTag))
				{
					// When HEAD succeeds without an ETag, the placeholder "1" is returned, and
					// because it is not empty the GET discovery below is skipped.
					Log.v(TAG, "could not get valid eTag!");
					// fall back to a fake etag
					eTag = "1";
				}
			}
		}

		if (TextUtils.equals(DavPut.NO_ETAG, eTag) || TextUtils.equals(DavPut.NO_ETAG_DAVID_FX, eTag) || TextUtils.isEmpty(eTag))
		{
			// perform ETag discovery with a GET request


			DavGet get = new DavGet(mBaseUrl.resolve(reluri));
			if (executeRequest(get))
			{
				HttpEntity e = get.getEntity();
				if (e != null)
				{
					e.consumeContent();
				}
				// This ETag is returned as received, without unquoting, and may be null.
				eTag = get.getETag();
			}

		}

		return eTag;
	}

	/**
	 * Returns the absolute URL for the partial resourcename
	 * 
	 * @param resourcename
	 * @return
	 */
	public String makeUrl(String resourcename)
	{
		return mBaseUrl.resolve(resourcename).toString();
	}

	public boolean reportsDiff()
	{
		// wasFullSync is checked as well, so any full listing reports false even if mIsDiff was
		// left true.
		return mIsDiff && !wasFullSync;
	}
}
