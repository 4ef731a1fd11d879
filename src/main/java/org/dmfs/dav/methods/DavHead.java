/*
 * Performs a read-only HEAD request and, on status 200 or 204, captures the content type, entity
 * tag, file name from Content-Disposition and the Expires value for the getters. On every status
 * the response entity, if any, is consumed before handleResponse returns.
 */
package org.dmfs.dav.methods;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.dmfs.log.Log;
import org.dmfs.utils.StringUtils;

/**
 * Implements a DAV HEAD request.
 *
 *
 */
public class DavHead extends DavRequestBase
{

	private final static String TAG = "org.dmfs.dav.methods.DavHead";
	/**
	 * Public marker stored as the entity tag when the response has no Etag header, so callers can
	 * compare against it.
	 */
	public static final String NO_ETAG = "---no etag returned on HEAD---";

	private String mContentType;
	private String mFileName;
	private String mETag;
	private String mExpires;
	private final static String METHOD_NAME = "HEAD";


	public DavHead(String uri)
	{
		super(uri);
	}


	public DavHead(URI uri)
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
		if (mStatus == 200 || mStatus == 204)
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
				mETag = NO_ETAG;
			}
			Header contentDisp = response.getFirstHeader("Content-Disposition");
			if (contentDisp != null)
			{
				// Each element's filename parameter overwrites the one before, so the last element
				// that carries it wins; for attachment; filename=a.ics the name is a.ics.
				for (HeaderElement element : contentDisp.getElements())
				{
					NameValuePair filename = element.getParameterByName("filename");
					if (filename != null)
					{
						mFileName = filename.getValue();
					}
				}
			}

			Header expires = response.getFirstHeader("Expires");
			if (expires != null)
			{
				// Surrounding quotes are removed as for the entity tag, and the date stays text,
				// not parsed.
				mExpires = StringUtils.unquote(expires.getValue());
			}
			Log.v(TAG, "ETag : " + mETag);
			success = true;
			mEntity = response.getEntity();
		}
		else
		{
			mEntity = response.getEntity();
		}
		// Consuming on both paths releases the body stream; a null entity is skipped.
		if (mEntity != null)
		{
			mEntity.consumeContent();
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


	public String getFilename()
	{
		return mFileName;
	}


	public String getExpires()
	{
		return mExpires;
	}

}
