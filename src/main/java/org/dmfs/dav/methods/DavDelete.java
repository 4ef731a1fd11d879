/*
 * A DELETE request with no body, marked as modifying, that succeeds on any 2xx status.
 */
package org.dmfs.dav.methods;

import java.io.IOException;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;

/**
 * Implements a DAV DELETE request.
 */
public class DavDelete extends DavRequestBase
{
	private final static String METHOD_NAME = "DELETE";


	public DavDelete(URI uri)
	{
		super(uri);
	}


	@Override
	public String getMethod()
	{
		return METHOD_NAME;
	}


	@Override
	public boolean isModifyingRequest()
	{
		return true;
	}


	@Override
	public boolean handleResponse(HttpResponse response) throws ClientProtocolException, IOException
	{
		mStatus = response.getStatusLine().getStatusCode();
		HttpEntity entity = response.getEntity();
		if (entity != null)
		{
			// The body is read to its end and discarded even though nothing in it is used.
			entity.consumeContent();
		}
		// For example, 204 gives true, while 404 gives false.
		return mStatus >= 200 && mStatus < 300;
	}


	@Override
	protected HttpEntity makeEntity()
	{
		// No body is sent with DELETE.
		return null;
	}
}
