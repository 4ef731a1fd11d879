/*
 * Performs a read-only GET and records the status, content type, entity tag and response entity,
 * which getInputStream then reads. handleResponse must run before the getters return anything
 * meaningful, and getInputStream relies on the entity stored there.
 */
package org.dmfs.dav.methods;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.dmfs.log.Log;
import org.dmfs.utils.StringUtils;

/**
 * Implements a DAV GET request.
 * 
 * 
 */
public class DavGet extends DavRequestBase
{

	private final static String TAG = "org.dmfs.dav.methods.DavGet";

	private String mContentType;
	private String mETag;
	private final static String METHOD_NAME = "GET";


	public DavGet(String uri)
	{
		super(uri);
	}


	public DavGet(URI uri)
	{
		super(uri);
	}


	@Override
	public boolean isModifyingRequest()
	{
		return false;
	}


	@Override
	public boolean handleResponse(HttpResponse response) throws ClientProtocolException, IOException
	{
		boolean success = false;
		mStatus = response.getStatusLine().getStatusCode();
		Log.v(TAG, "Code : " + mStatus);
		// Besides 200, a 207 status counts as success only for hosts ending in one specific domain
		// suffix.
		if ((mStatus == 200) || ((mStatus == 207) && this.getURI().getHost().endsWith("secureserver.net")))
		{
			Header contentType = response.getFirstHeader("Content-Type");
			if (contentType != null)
			{
				mContentType = contentType.getValue();
			}
			Header etagHeader = response.getFirstHeader("Etag");

			if (etagHeader != null)
			{
				// Strip double quotes
				mETag = StringUtils.unquote(etagHeader.getValue());
			}
			else
			{
				// Without an Etag header a fixed marker string is stored, so the tag is not left
				// null after a successful response.
				mETag = "---no etag returned on GET---";
			}
			Log.v(TAG, "ETag : " + mETag);
			success = true;
			mEntity = response.getEntity();
		}
		else
		{
			// The entity is kept on failure too, so the error body can still be read through
			// getInputStream.
			mEntity = response.getEntity();
		}
		return success;
	}


	public String getContentType()
	{
		return mContentType;
	}


	public InputStream getInputStream() throws IllegalStateException, IOException
	{
		return mEntity.getContent();
	}


	@Override
	protected HttpEntity makeEntity()
	{
		// GET sends no request body.
		return null;
	}


	public String getMethod()
	{
		return METHOD_NAME;
	}


	public String getETag()
	{
		return mETag;
	}

}
