package org.dmfs.dav.methods;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.dmfs.log.Log;
import org.dmfs.utils.StringUtils;

/**
 * PUT a new item on to the server
 **/
public class DavPut extends DavRequestBase
{
	/** eTag not returned by Server */
	public final static String NO_ETAG = "no etag returned";

	/** A special "workaround" eTag for David-WebBox, which does not return an eTag on PUT */
	public final static String NO_ETAG_DAVID_FX = "no etag returned by david webbox";

	private final static String METHOD_NAME = "PUT";
	private final static String TAG = "org.dmfs.dav.methods.DavPut";
	private String mContent;
	private String mETag;
	private String mLocation = null;


	public DavPut(String uri)
	{
		super(uri);
	}


	public DavPut(URI uri)
	{
		super(uri);
	}


	@Override
	public boolean handleResponse(HttpResponse response) throws ClientProtocolException, IOException
	{
		mStatus = response.getStatusLine().getStatusCode();

		Log.v(TAG, "Code : " + mStatus);

		// The response entity is stored in mEntity, the same field that makeEntity returns.
		mEntity = response.getEntity();

		if (mEntity != null)
		{
			// Reads the whole response body only to log it, which drains the stream.
			BufferedReader br = new BufferedReader(new InputStreamReader(mEntity.getContent()));
			String line;
			while ((line = br.readLine()) != null)
				Log.v(TAG, line);
		}

		// Only 200, 201 and 204 count as success. Any other status leaves mETag and mLocation
		// unchanged.
		if (mStatus == 204 || mStatus == 200 || mStatus == 201)
		{
			Header etagHeader = response.getFirstHeader("Etag");

			if (etagHeader != null)
			{
				// The ETag is stored without its quotes.
				mETag = StringUtils.unquote(etagHeader.getValue());
			}
			else
			{
				// NO_ETAG is a marker, not a server value. Compare against it before sending the
				// value back in If-Match.
				mETag = NO_ETAG;
			}

			// see if there's a Location header
			Header locationHeader = response.getFirstHeader("Location");
			if (locationHeader != null)
			{
				mLocation = StringUtils.unquote(locationHeader.getValue());
			}

			// check for David Webbox, which does not return etags on PUT
			Header server = response.getFirstHeader("Server");
			// This runs after the Etag header was read. For a matching Server header (substring
			// match), the marker overrides even an ETag the server did return.
			if (server != null && server.getValue().contains("David-WebBox"))
			{
				Log.v(TAG, "David-WebBox detected, 'PUT-ETag' workaround triggered.");
				mETag = NO_ETAG_DAVID_FX;
			}

			Log.v(TAG, "ETag : " + mETag);
			return true;
		}

		return false;
	}


	/**
	 * We want PUT to send the Expect continue headers.
	 */
	@Override
	public boolean expectContinue()
	{
		return true;
	}


	public void setContentType(String contentType)
	{
		setHeader("Content-Type", contentType);
	}


	public void setContent(String content)
	{
		mContent = content;
	}


	public void ifMatch(String etag)
	{
		// The tag is unquoted and then wrapped in one pair of quotes. ifMatchUnquoted sends it
		// without quotes.
		setHeader("If-Match", "\"" + StringUtils.unquote(etag) + "\"");
	}


	public void ifMatchUnquoted(String etag)
	{
		setHeader("If-Match", StringUtils.unquote(etag));
	}


	public void ifNoneMatch()
	{
		// "*" makes the PUT succeed only if no resource exists at the URI yet, so an existing item
		// is never overwritten.
		setHeader("If-None-Match", "*");
	}


	@Override
	protected HttpEntity makeEntity() throws UnsupportedEncodingException
	{
		// Builds nothing. Returns whatever mEntity holds at this point.
		return mEntity;
	}


	@Override
	public String getMethod()
	{
		return METHOD_NAME;
	}


	public String getETag()
	{
		return mETag;
	}


	/**
	 * @return the new location of the PUT. This is null if no location header was returned.
	 */
	public String getLocation()
	{
		return mLocation;
	}


	@Override
	public boolean isModifyingRequest()
	{
		return true;
	}

}
