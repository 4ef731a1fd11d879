package org.dmfs.dav;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.AbstractHttpEntity;
import org.dmfs.mimedir.Profile;

/**
 * Request body that writes a MIME-DIR {@link Profile} (e.g. a vCard). The profile is written again on each call, so the entity is repeatable.
 */
public class MimeDirHttpEntity extends AbstractHttpEntity
{
	private final Profile mProfile;


	public MimeDirHttpEntity(Profile profile)
	{
		mProfile = profile;
		setContentType(profile.getContentType());
	}


	@Override
	public boolean isRepeatable()
	{
		return true;
	}


	@Override
	public long getContentLength()
	{
		// not known before the profile is written
		return -1;
	}


	@Override
	public InputStream getContent() throws IOException
	{
		return new ByteArrayInputStream(mProfile.toString().getBytes("UTF-8"));
	}


	@Override
	public void writeTo(OutputStream out) throws IOException
	{
		mProfile.write(out);
		out.flush();
	}


	@Override
	public boolean isStreaming()
	{
		return false;
	}
}
