package org.dmfs.mimedir.vcard;

import java.util.Collection;

import org.dmfs.mimedir.ContentLine;
import org.dmfs.mimedir.IVCard21StyleParamGetter;
import org.dmfs.mimedir.MimeDirEntity;
import org.dmfs.mimedir.exceptions.InvalidParameterException;
import org.dmfs.utils.StringUtils;

/**
 * Base class for all entities that belong to the {@link VCard} class. It implements {@link IVCard21StyleParamGetter} to allow reading of VCard 2.1 style
 * parameters. Some entities provide a mapper that tries to map VCard 2.1 parameters with known entity types.
 */
public class VCardEntity extends MimeDirEntity implements IVCard21StyleParamGetter
{
	private ITypeMapper typeMapper;

	/**
	 * All VCardEntities must have a type mapper. If no type mapper is associated with the entity, just pass null to the constructor.
	 *
	 * @param cl
	 * @param typeMapper
	 */
	VCardEntity(ContentLine cl, ITypeMapper typeMapper)
	{
		super(cl);
		this.typeMapper = typeMapper;

		if (this.typeMapper != null)
		{
			// Called with this from the constructor; getParamName reads typeMapper, so the
			// assignment above must stay before this call. Without a mapper, VCard 2.1 style bare
			// parameters are not converted.
			mContentLine.assignVCard21StyleParameters(this);
		}
	}

	/*
	 * Parameter values accepted by the type mapper are handled as TYPE parameters.
	 */
	public String getParamName(String parameterValue)
	{
		// A null result means the bare value is not treated as a parameter.
		return typeMapper.isValidParamEntity(parameterValue) ? VCard.PARAM_TYPE : null;
	}

	/**
	 * 
	 * @return the TYPE values as mapped by the type mapper
	 */
	public int getType()
	{
		// Values are upper-cased first, so "home" and "HOME" map alike. Requires a non-null type
		// mapper.
		return typeMapper.mapParamEntities(StringUtils.toUpperCase(mContentLine.getParameterValueSet(VCard.PARAM_TYPE)));
	}

	/**
	 * Replace the TYPE value. You can set only valid values which are defined in the corresponding type mapper.
	 * 
	 * @param type
	 */
	public void setType(int type)
	{
		try
		{
			// All existing TYPE values are replaced by the single mapped one; a failure is only
			// printed, so the caller gets no signal.
			mContentLine.replaceParameter(VCard.PARAM_TYPE, typeMapper.mapParamValue(type));
		}
		catch (InvalidParameterException e)
		{
			// ignore
			e.printStackTrace();
		}
	}

	protected ITypeMapper getTypeMapper()
	{
		return typeMapper;
	}

	public String getParam(String name) throws InvalidParameterException
	{
		return mContentLine.getFirstParameterValue(name);
	}

	public Collection<String> getParams(String name) throws InvalidParameterException
	{
		return mContentLine.getParameterValueSet(name);
	}

	public void setParam(String name, String value) throws InvalidParameterException
	{
		mContentLine.replaceParameter(name, value);
	}

	public void delParam(String name) throws InvalidParameterException
	{
		mContentLine.deleteParameter(name);
	}

}
