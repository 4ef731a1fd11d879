package org.dmfs.dav.methods;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.CloneUtils;

/**
 * Base class for all Requests.
 */
public abstract class DavRequestBase extends HttpRequestBase implements HttpEntityEnclosingRequest
{
	protected HttpEntity mEntity;
	/**
	 * Stays 0 until handleResponse has run.
	 */
	protected int mStatus;


	public DavRequestBase(String uri)
	{
		// URI.create throws IllegalArgumentException for a string that is not a valid URI.
		setURI(URI.create(uri));
	}


	public DavRequestBase(URI uri)
	{
		setURI(uri);
	}


	/**
	 * We don't wan't no Expect continue headers, except PUT overwrites this.
	 */
	@Override
	public boolean expectContinue()
	{
		return false;
	}


	/**
	 * @return the status code after a request was executed.
	 */
	public int getStatus()
	{
		return mStatus;
	}


	@Override
	public void setEntity(HttpEntity entity)
	{
		mEntity = entity;
	}


	@Override
	/**
	 * Get the Entity for the request. Returns the result of {@link #makeEntity()} if that is not <code>null</code>, otherwise the previously stored
	 * entity.
	 */
	public HttpEntity getEntity()
	{
		HttpEntity entity = null;
		try
		{
			// Called again on every getEntity call, so a generated body reflects the current
			// settings.
			entity = makeEntity();

		}
		catch (UnsupportedEncodingException e)
		{
			// cannot recover from that.
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		// If makeEntity fails or returns null, the previously stored entity is returned instead,
		// which may itself be null.
		if (entity != null)
		{
			mEntity = entity;
		}
		return mEntity;
	}


	@Override
	public Object clone() throws CloneNotSupportedException
	{
		DavRequestBase clone = (DavRequestBase) super.clone();

		if (mEntity != null)
		{
			// The entity is cloned through CloneUtils, so the clone does not share it. This fails
			// with CloneNotSupportedException for an entity that cannot be cloned.
			clone.mEntity = (HttpEntity) CloneUtils.clone(mEntity);
		}
		return clone;
	}


	/**
	 * Called to handle the response of a request. The return value tells whether the request was successful or not.
	 * 
	 * @param response
	 *            the {@link HttpResponse}.
	 * @return <code>true</code> if the request was successful, <code>false</code> otherwise.
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	public abstract boolean handleResponse(HttpResponse response) throws ClientProtocolException, IOException;


	/**
	 * Called to create the HTTP entity. Sub-classes may create the entity on demand. A non-null result is stored in {@link #mEntity}.
	 * 
	 * @return The Entity to send to the server or <code>null</code> if no entity is to be sent.
	 * @throws IOException
	 */
	protected abstract HttpEntity makeEntity() throws UnsupportedEncodingException, IOException;


	/**
	 * Subclasses should return <code>true</code> for requests that modify resources or collections. Requests that just query resources or collection should
	 * return <code>false</code>.
	 * 
	 * @return <true> if this request modifies resources and <code>false</code> if it doesn't.
	 */
	public abstract boolean isModifyingRequest();
}
