/*
 * Pairs a vCard property name with the entity class that holds it and an optional TYPE mapper, all
 * in final public fields.
 */
package org.dmfs.mimedir.vcard;

/**
 * Describes a vCard property: its name, the {@link VCardEntity} class that holds it and the {@link ITypeMapper} of its TYPE values.
 */
public class VCardEntityDescription
{
	public final String propertyName;

	public final Class<? extends VCardEntity> genericClass;

	/**
	 * Null when the description was made without a mapper.
	 */
	public final ITypeMapper typeMapper;


	public VCardEntityDescription(Class<? extends VCardEntity> genericClass, String propertyName)
	{
		this(genericClass, propertyName, null);
	}


	public VCardEntityDescription(Class<? extends VCardEntity> genericClass, String propertyName, ITypeMapper typeMapper)
	{
		this.genericClass = genericClass;
		this.propertyName = propertyName;
		this.typeMapper = typeMapper;
	}


	/**
	 * Describes a property that may occur between <code>minCount</code> and <code>maxCount</code> times. {@link VCard} does not check the number of
	 * occurrences (see {@link VCard#checkConstraints(int, org.dmfs.mimedir.MimeDirEntity)}), so the counts are not kept.
	 */
	public VCardEntityDescription(Class<? extends VCardEntity> genericClass, String propertyName, int minCount, int maxCount)
	{
		// minCount and maxCount are dropped, so the result is the same as the two-argument form.
		this(genericClass, propertyName, null);
	}
}
