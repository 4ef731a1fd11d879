/*
 * Wraps a Profile as a repeatable HTTP request body. The content type comes from the profile, the
 * length is found by serializing the profile in full, and writeTo serializes it again for sending.
 */
package org.dmfs.dav;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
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
		// servers like radicale take no chunked body, so the profile is written to a buffer to learn its length
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try
		{
			// Each request serializes the profile twice, once here and once in writeTo.
			mProfile.write(out);
		}
		catch (IOException e)
		{
			// -1 reports the length as unknown.
			return -1;
		}
		return out.size();
	}


	@Override
	public InputStream getContent() throws IOException
	{
		// This builds the stream from toString encoded as UTF-8, not from write.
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
		// No underlying stream is held open, since the body is produced anew each time.
		return false;
	}
}
