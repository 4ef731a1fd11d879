package org.dmfs.mimedir.vcard;

import android.text.TextUtils;

import org.dmfs.mimedir.ContentLine;
import org.dmfs.mimedir.exceptions.InvalidParameterException;
import org.dmfs.mimedir.exceptions.UnknownEncodingException;
import org.dmfs.utils.InvalidEncodingException;

/**
 * Implementation of vCard property PHOTO.
 *
 */
public class PhotoEntity extends VCardEntity
{
	private static final String TYPE_JPEG = "JPEG";
	private static final String TYPE_PNG = "PNG";
	private static final String TYPE_UNKNOWN = "";

	private static final String TAG = "org.dmfs.mimedir.vcard.types.VCardPHOTO";


	/**
	 * Create a VCardPhoto from an existent ContentLine
	 *
	 * @param contentLine
	 * @param typeMapper
	 */
	public PhotoEntity(ContentLine contentLine, ITypeMapper typeMapper)
	{
		super(contentLine, typeMapper);

		// The encoding is fixed first because getImageType() may decode the value to sniff its
		// type. Any exception is only printed, and construction continues.
		try
		{
			// normalize the encoding parameter
			mContentLine.fixEncoding();

			// always add a TYPE parameter
			if (!mContentLine.hasParameter("TYPE"))
			{
				// Taken from the data signature. This yields an empty type when the value is not
				// inline or is unrecognised.
				mContentLine.addParameter("TYPE", getImageType());
			}
		}
		catch (UnknownEncodingException e)
		{
			e.printStackTrace();
		}
		catch (InvalidEncodingException e)
		{
			e.printStackTrace();
		}
		catch (InvalidParameterException e)
		{
			e.printStackTrace();
		}

		// assign style to type parameters
		mContentLine.assignVCard21StyleParameters(this);
	}


	/**
	 * Create a VCardPhoto using binary image data. The detected image type will be assigned to the resulting ContentLine 'TYPE' parameter
	 *
	 * @param group
	 * @param name
	 * @param typeMapper
	 */
	public PhotoEntity(String group, String name, ITypeMapper typeMapper, byte[] data)
	{
		super(new ContentLine(group, name), typeMapper);
		setData(data);
	}


	/**
	 * Create a VCardPhoto using a String variable containing a photo URL
	 *
	 * @param group
	 * @param name
	 * @param typeMapper
	 */
	public PhotoEntity(String group, String name, ITypeMapper typeMapper, String data)
	{
		super(new ContentLine(group, name), typeMapper);
		setData(data);
	}


	public byte[] getData() throws UnknownEncodingException, InvalidEncodingException
	{
		return isInline() ? mContentLine.getByteArrayValue() : null;
	}


	public void setData(byte[] data)
	{
		mContentLine.setByteArrayValue(data);
		try
		{
			// replace the TYPE parameter
			mContentLine.replaceParameter("TYPE", getImageType(data));
			// VALUE=BINARY makes isInline() true and getData() return the bytes.
			mContentLine.replaceParameter("VALUE", "BINARY");
		}
		catch (InvalidParameterException e)
		{
			e.printStackTrace();
		}

	}


	public void setData(String data)
	{
		mContentLine.setTextValue(data);
		try
		{
			// remove TYPE parameter
			mContentLine.deleteParameter("TYPE");
			mContentLine.replaceParameter("VALUE", "URI");
		}
		catch (InvalidParameterException e)
		{
			e.printStackTrace();
		}
	}


	// image types belong to TYPE, BINARY and URI belong to VALUE

	@Override
	public String getParamName(String entity)
	{
		// Returns null for entities that belong to neither TYPE nor VALUE.
		if (TYPE_JPEG.equalsIgnoreCase(entity) || TYPE_PNG.equalsIgnoreCase(entity))
		{
			return "TYPE";
		}
		else if ("BINARY".equalsIgnoreCase(entity) || "URI".equalsIgnoreCase(entity))
		{
			return "VALUE";
		}
		else
		{
			return null;
		}
	}


	public boolean isInline()
	{
		String value = mContentLine.getFirstParameterValue("VALUE");
		// A missing or empty VALUE counts as inline. Only "URI", in any case, marks a reference.
		return TextUtils.isEmpty(value) || !"URI".equalsIgnoreCase(value);
	}


	public String getUri() throws UnknownEncodingException, InvalidEncodingException
	{
		return isInline() ? null : mContentLine.getTextValue();
	}


	public String getImageType() throws UnknownEncodingException, InvalidEncodingException
	{
		// determine the IMAGE type
		String imageType = mContentLine.getFirstParameterValue("TYPE");

		// get it from the data
		if (TextUtils.isEmpty(imageType))
		{
			// For a URI photo getData() returns null, so the result is TYPE_UNKNOWN.
			imageType = getImageType(getData());
		}

		return imageType;
	}


	private static String getImageType(byte[] data)
	{
		if (data == null)
		{
			return TYPE_UNKNOWN;
		}
		else if (data.length >= 2 && (data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xD8)
		{
			// detected JPEG image
			return TYPE_JPEG;
		}
		else if (data.length >= 8 && (data[0] & 0xFF) == 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G' && data[4] == '\r' && data[5] == '\n'
				&& data[6] == 0x1a && data[7] == '\n')
		{
			// detected PNG image
			return TYPE_PNG;
		}
		else
		{
			return TYPE_UNKNOWN;
		}
	}
}
