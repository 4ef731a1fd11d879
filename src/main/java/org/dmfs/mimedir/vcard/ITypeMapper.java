package org.dmfs.mimedir.vcard;

import java.util.Set;

/**
 * Maps the TYPE parameter values of a vCard entity to an integer type (usually a ContactsContract type) and back.
 */
public interface ITypeMapper
{
	/**
	 * @return whether the given value is a valid TYPE value of this entity.
	 */
	public boolean isValidParamEntity(String paramEntity);


	/**
	 * @return whether the given type can be expressed by TYPE values.
	 */
	public boolean isValidValue(Integer type);


	/**
	 * @return the type for the given set of (upper-case) TYPE values.
	 */
	public Integer mapParamEntities(Set<String> paramEntities);


	/**
	 * @return the TYPE values for the given type.
	 */
	public Set<String> mapParamValue(Integer type);
}
