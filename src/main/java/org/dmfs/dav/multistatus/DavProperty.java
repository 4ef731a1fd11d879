package org.dmfs.dav.multistatus;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * DavProperty class handles the parsing of the property xml element.
 *
 * To implement a new property type, let the specific class extend this class. Override the methods needed to read the properties value.
 *
 * After your implementation register it with DavProperty.registerComplexProperty(). Make sure the specific class is loaded when the DavProperty
 * class is loaded because registerComplexProperty can not be called from outside.
 *
 */
public abstract class DavProperty {
	private final static String TAG = "org.dfms.dav.properties.DavPropertyBase";
	/**
	 * Caches one id String per namespace and name, so repeated lookups of the same pair return the
	 * same instance instead of building a new string.
	 */
	private final static Map<String, Map<String, String>> sPropnames = new HashMap<String, Map<String, String>>();
	private int mStatus = 0; // status code or 0 if unknown
	protected String mId;
	protected DavResponse mResponse = null;

	/*
	 * A Map containing all the class info for implemented properties.
	 */
	private final static Map<String, Class<?>> sComplexProperties = new HashMap<String, Class<?>>();

	/**
	 * Length of the namespace prefix in mId. getName() and getNamespace() split mId at this
	 * position, so it must match the namespace the id was built from.
	 */
	int mNamespaceLen = "DAV:".length();

	/**
	 * Constructor for DavProperty in the DAV namespace.
	 * 
	 * This Method should not be called other then from a sublass which want's to allow the creation of it's own instance.
	 * 
	 * @param name
	 */
	public DavProperty(String name) {
		mId = makePropertyId(name, "DAV:");
	}

	/**
	 * Constructor for DavProperty. Normally instances are created by DavProperty.makeProperty().
	 * 
	 * This Method should not be called other then from a sublass which wants to allow the creation of it's own instance.
	 * 
	 * @param name
	 * @param namespace
	 */
	public DavProperty(String name, String namespace) {
		mNamespaceLen = namespace.length();
		mId = makePropertyId(name, namespace);
	}

	/**
	 * @return The Uri of the resource this property belongs to or null of no resource was attached to this property;
	 */
	public String getUri() {
		return mResponse != null ? mResponse.getUri().toString() : null;
	}

	/**
	 * Set the response the property belongs to.
	 * 
	 * @param res
	 */
	public void setResource(DavResponse res) {
		mResponse = res;
	}

	/**
	 * Get the response the property belongs to.
	 */
	public DavResponse getResource() {
		return mResponse;
	}

	/**
	 * @return this properties name.
	 */
	public String getName() {
		// Skips the "|" separator. For "DAV:|resourcetype" the namespace length is 4, so this
		// returns substring(5), which is "resourcetype".
		return mId.substring(mNamespaceLen + 1);
	}

	/**
	 * @return the namespace of this property.
	 */
	public String getNamespace() {
		return mId.substring(0, mNamespaceLen);
	}

	/**
	 * Creates a property id from a name and namespace. To identify a property in the response the combination of namespace and name is used. Normally you
	 * don't have to create such a string yourself.
	 * 
	 * @param name
	 *            The properties name (ie. resourcetype)
	 * @param namespace
	 *            The namespace common properties are in DAV namespace.
	 * @return
	 */
	public static String makePropertyId(final String name, final String namespace) {
		// For example, ("displayname", "DAV:") yields "DAV:|displayname". The first call creates
		// the namespace map if needed, and later calls return the cached string.
		Map<String, String> pn = sPropnames.get(namespace);
		if (pn != null) {
			final String id = pn.get(name);
			if (id == null) {
				final String newid = namespace + "|" + name;
				pn.put(name, newid);
				return newid;
			} else {
				return id;
			}
		} else {
			Map<String, String> pnNew = new HashMap<String, String>();
			sPropnames.put(namespace, pnNew);
			final String newid = namespace + "|" + name;
			pnNew.put(name, newid);
			return newid;
		}
	}

	/**
	 * This is called from DavResponse for every "startElement" call. It's always called for sub classed properties even if the current node contains a
	 * different namespace/localName pair. This makes it possible to handle sub classes as the classes knows how to handle each following "endElement" call.
	 * You may ignore that by overriding DavResponse.startElement and checking for your specific properties.
	 * 
	 * @see org.xml.sax.ContentHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	public abstract void startElement(String namespaceURI, String localName, String qName, Attributes attributes) throws SAXException;

	/**
	 * This is called from DavResponse for every "endElement" call. Only subclasses can throw a SAXException when the count of "endElement" calls does not
	 * match with the requirements. ( ie. </supported-calendar> was called without having any <supported-calendar> element opened )
	 * 
	 * @see org.xml.sax.ContentHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
	 */
	public abstract void endElement(String namespaceURI, String localName, String qName) throws SAXException;

	/**
	 * This is called from DavResponse for every "characters" call.
	 * 
	 * @see org.xml.sax.ContentHandler#characters(char[], int, int)
	 */
	public abstract void characters(char[] ch, int start, int length);

	@Override
	public String toString() {
		return mId;
	}

	/**
	 * The hash follows the id, so two properties with the same name and namespace hash alike,
	 * matching how DavResponse keys its map by toString().
	 */
	@Override
	public int hashCode() {
		return mId.hashCode();
	}

	/**
	 * Equality follows the id as well, so a set holds one property per name and namespace.
	 */
	@Override
	public boolean equals(Object o) {
		return o instanceof DavProperty && mId.equals(((DavProperty) o).mId);
	}

	/**
	 * Set the status of this property if the DavProperty created in a failed DavResponse. Must no be used.
	 * 
	 * @param status
	 */
	public void setStatus(int status) {
		mStatus = status;
	}

	/**
	 * Get's the status of this property. Must no be used.
	 * 
	 * @return
	 */
	public int getStatus() {
		return mStatus;
	}

	/**
	 * Get a property from a given namespace and name
	 * 
	 * @param name
	 * @param namespace
	 * @return
	 */
	public static DavProperty makeProperty(String name, String namespace) {
		final String fullName = DavProperty.makePropertyId(name, namespace);
		// Only names registered through registerComplexProperty get a dedicated class. Lookup is
		// by exact id, so name case must match the registration.
		boolean predefined = sComplexProperties.containsKey(fullName);
		if (predefined) {
			@SuppressWarnings("rawtypes")
			final Class propertyClass = sComplexProperties.get(fullName);
			try {
				// Needs an accessible no-argument constructor. If instantiation fails, the
				// exception is swallowed and control falls through to the string property below.
				return (DavProperty) propertyClass.newInstance();
			} catch (IllegalAccessException e) {

			} catch (InstantiationException e) {

			}
		}
		// Unregistered names and failed instantiations both end up as a DavStringProperty.
		return new DavStringProperty(name, namespace);
	}

	/**
	 * Get a property from a given name in the DAV namespace
	 * 
	 * @param name
	 * @return
	 */
	public static DavProperty makeProperty(String name) {
		return makeProperty(name, "DAV:");
	}

	/**
	 * registers global property class in DavProperty. This is meant to register classes for complex properties like displayname and resourcetype
	 * 
	 * @param name
	 *            - The xml node name for the property.
	 * @param namespace
	 *            - The namespace for the property.
	 * @param complexProperty
	 *            - The class to be used.
	 */
	protected static void registerComplexProperty(String name, String namespace, @SuppressWarnings("rawtypes") Class complexProperty) {
		final String fullName = DavProperty.makePropertyId(name, namespace);
		// Registering the same name and namespace again replaces the earlier class.
		sComplexProperties.put(fullName, complexProperty);
	}

	/**
	 * Copies only the status and the owning response, never mId. Subclasses extend this to copy
	 * their parsed values.
	 */
	public void copyFrom(DavProperty prop) {
		mStatus = prop.mStatus;
		mResponse = prop.mResponse;
	}
}
