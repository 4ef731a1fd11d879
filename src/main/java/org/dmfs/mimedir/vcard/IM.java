package org.dmfs.mimedir.vcard;

import android.provider.ContactsContract.CommonDataKinds.Im;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.dmfs.utils.StringUtils;

/**
 * Some helpers to map vCard IM to Android IM types.
 * 
 */
public class IM implements ITypeMapper
{

	/**
	 * Fallback key for IM_TYPE_REVMAPPING in mapParamValue and the result of mapParamEntities when
	 * nothing matches. It must stay a key of IM_TYPE_REVMAPPING, or mapParamValue returns null for
	 * unknown values.
	 */
	private static final int DEFAULT_TYPE = Im.TYPE_OTHER;
	/**
	 * The "no built-in protocol" value. Forward maps use it for services that have no built-in
	 * Android id. Reverse maps map it to null so the lookup falls through to the custom name.
	 */
	private static final int DEFAULT_IM_TYPE = Im.PROTOCOL_CUSTOM;

	/**
	 * Not an Android protocol id. It only appears in the service-type and scheme maps, so SIP
	 * survives a round trip as X-SERVICE-TYPE "sip". It must differ from -1 and from every
	 * Im.PROTOCOL_* value.
	 */
	public final static int FAKE_SIP_TYPE_ID = -2;

	/**
	 * Body of a regex character class, used inside "[...]". It covers control characters except
	 * tab, plus the double quote and DEL.
	 */
	private static final String UNSAFE_CHAR = "\\x00-\\x08\\x0A-\\x1F\\x22\\x7F";

	private static final String IM_AIM = "X-AIM";
	private static final String IM_GADUGADU = "X-GADUGADU";
	private static final String IM_GROUPWISE = "X-GROUPWISE";
	private static final String IM_ICQ = "X-ICQ";
	private static final String IM_JABBER = "X-JABBER";
	private static final String IM_MSN = "X-MSN";
	private static final String IM_QQ = "X-QQ";
	private static final String IM_SKYPE = "X-SKYPE";
	private static final String IM_SKYPE_USERNAME = "X-SKYPE-USERNAME";
	private static final String IM_TWITTER = "X-TWITTER";
	private static final String IM_YAHOO = "X-YAHOO";

	private static final String IM_TYPE_HOME = "HOME";
	private static final String IM_TYPE_WORK = "WORK";
	private static final String IM_TYPE_OTHER = "OTHER";
	private static final String IM_TYPE_PREF = "PREF";
	private static final String IM_TYPE_BUSINESS = "BUSINESS";
	private static final String IM_TYPE_MOBILE = "MOBILE";
	private static final String IM_TYPE_PERSONAL = "PERSONAL";

	private static final String PROTO_AIM = "aim";
	private static final String PROTO_ICQ = "icq";
	private static final String PROTO_MSN = "msn";
	private static final String PROTO_YMSGR = "ymsgr";
	private static final String PROTO_SKYPE = "skype";
	private static final String PROTO_IRC = "irc";
	private static final String PROTO_XMPP = "xmpp";
	private static final String PROTO_NETMEETING = "netmeeting";
	private static final String PROTO_SIP = "sip";
	private static final String PROTO_X_APPLE = "x-apple";

	private static final String X_SERVICE_TYPE_AIM = "aim";
	private static final String X_SERVICE_TYPE_ICQ = "icq";
	private static final String X_SERVICE_TYPE_GADUGADU = "gadugadu";
	private static final String X_SERVICE_TYPE_FACEBOOK = "facebook";
	private static final String X_SERVICE_TYPE_JABBER = "jabber";
	private static final String X_SERVICE_TYPE_MSN = "msn";
	private static final String X_SERVICE_TYPE_SKYPE = "skype";
	private static final String X_SERVICE_TYPE_YAHOO = "yahoo";
	private static final String X_SERVICE_TYPE_QQ = "qq";
	private static final String X_SERVICE_TYPE_GOOGLETALK = "googletalk";
	private static final String X_SERVICE_TYPE_IRC = "irc";
	private static final String X_SERVICE_TYPE_NETMEETING = "netmeeting";
	private static final String X_SERVICE_TYPE_SIP = "sip";
	private static final String X_SERVICE_TYPE_XMPP = "xmpp";

	private static final String IMPP_AIM = "AIM";
	// AIM:xmpp:joe@example.org
	private static final String IMPP_IM = "IM";
	// IRC://irc.example.com/joe
	private static final String IMPP_IRC = "IRC";
	// MSN:xmpp:joe@example.org
	private static final String IMPP_MSN = "MSN";
	// MSNIM:xmpp:joe@example.org
	private static final String IMPP_MSNIM = "MSNIM";
	// SKYPE:skype:ACC_NAME
	private static final String IMPP_SKYPE = "SKYPE";
	private static final String IMPP_XMPP = "XMPP";
	// YMSGR:xmpp:juser@example.com
	private static final String IMPP_YMSGR = "YMSGR";

	private final static Map<String, Integer> IM_MAPPING = new HashMap<String, Integer>();
	private final static Map<Integer, String> IM_REVMAPPING = new HashMap<Integer, String>();
	private final static Map<Integer, String> IM_REVMAPPING_VCARD4 = new HashMap<Integer, String>();
	private final static Map<String, String> IM_CUSTOM_MAP = new HashMap<String, String>();
	private final static Map<String, String> IM_CUSTOM_REVMAP = new HashMap<String, String>();
	private final static Map<String, Integer> IM_ANDROID_CUSTOM_MAP = new HashMap<String, Integer>();  // TODO What are we doing with this?
	private final static Map<Integer, String> IM_ANDROID_CUSTOM_REVMAP = new HashMap<Integer, String>(); //  TODO What are we doing with this?
	private final static Map<String, Integer> IM_SERVICE_TYPE_MAP = new HashMap<String, Integer>();
	private final static Map<Integer, String> IM_SERVICE_TYPE_REVMAP = new HashMap<Integer, String>();
	private final static Map<String, String> IM_CUSTOM_SERVICE_TYPE_MAP = new HashMap<String, String>();
	private final static Map<String, String> IM_CUSTOM_SERVICE_TYPE_REVMAP = new HashMap<String, String>();
	private final static Map<String, String> IM_SERVICE_TYPE_PROTO_MAP = new HashMap<String, String>();
	/**
	 * Keys are whole sets, so a lookup needs exact set equality. {HOME, PREF} therefore needs its
	 * own entry, and a combination such as {HOME, WORK} finds nothing.
	 */
	private final static Map<Set<String>, Integer> IM_TYPE_MAPPING = new HashMap<Set<String>, Integer>();
	private final static Map<Integer, Set<String>> IM_TYPE_REVMAPPING = new HashMap<Integer, Set<String>>();
	private final static Map<String, Integer> IM_PROTO_MAP = new HashMap<String, Integer>();
	private final static Set<String> IM_TYPES;


	static
	{
		// set up types
		IM_TYPE_MAPPING.put(StringUtils.makeSet(IM_TYPE_HOME), Im.TYPE_HOME);
		IM_TYPE_MAPPING.put(StringUtils.makeSet(IM_TYPE_HOME, IM_TYPE_PREF), Im.TYPE_HOME);

		IM_TYPE_MAPPING.put(StringUtils.makeSet(IM_TYPE_WORK), Im.TYPE_WORK);
		IM_TYPE_MAPPING.put(StringUtils.makeSet(IM_TYPE_WORK, IM_TYPE_PREF), Im.TYPE_WORK);

		IM_TYPE_MAPPING.put(StringUtils.makeSet(IM_TYPE_BUSINESS), Im.TYPE_WORK);
		IM_TYPE_MAPPING.put(StringUtils.makeSet(IM_TYPE_BUSINESS, IM_TYPE_PREF), Im.TYPE_WORK);

		IM_TYPE_MAPPING.put(StringUtils.makeSet(IM_TYPE_OTHER), Im.TYPE_OTHER);
		IM_TYPE_MAPPING.put(StringUtils.makeSet(IM_TYPE_OTHER, IM_TYPE_PREF), Im.TYPE_OTHER);

		IM_TYPE_REVMAPPING.put(Im.TYPE_HOME, StringUtils.makeSet(IM_TYPE_HOME));
		IM_TYPE_REVMAPPING.put(Im.TYPE_OTHER, StringUtils.makeSet(IM_TYPE_OTHER));
		// A custom label is written back as OTHER, so the label text is not kept on export.
		IM_TYPE_REVMAPPING.put(Im.TYPE_CUSTOM, StringUtils.makeSet(IM_TYPE_OTHER));
		IM_TYPE_REVMAPPING.put(Im.TYPE_WORK, StringUtils.makeSet(IM_TYPE_WORK));

		// BUSINESS is accepted on import and mapped to WORK, but export only ever produces WORK.
		IM_TYPES = StringUtils.makeSet(IM_TYPE_HOME, IM_TYPE_WORK, IM_TYPE_OTHER, IM_TYPE_BUSINESS);

		// VCard -> Android types according to vCard 2.1
		IM_MAPPING.put(IM_AIM, Im.PROTOCOL_AIM);
		// These services have no built-in protocol. Their display names come from IM_CUSTOM_MAP.
		IM_MAPPING.put(IM_GADUGADU, DEFAULT_IM_TYPE);
		IM_MAPPING.put(IM_GROUPWISE, DEFAULT_IM_TYPE);
		IM_MAPPING.put(IM_ICQ, Im.PROTOCOL_ICQ);
		IM_MAPPING.put(IM_JABBER, Im.PROTOCOL_JABBER);
		IM_MAPPING.put(IM_MSN, Im.PROTOCOL_MSN);
		IM_MAPPING.put(IM_SKYPE, Im.PROTOCOL_SKYPE);
		// Two property names map to Skype. The reverse map always yields X-SKYPE.
		IM_MAPPING.put(IM_SKYPE_USERNAME, Im.PROTOCOL_SKYPE);
		IM_MAPPING.put(IM_TWITTER, DEFAULT_IM_TYPE);
		IM_MAPPING.put(IM_YAHOO, Im.PROTOCOL_YAHOO);
		IM_MAPPING.put(IM_QQ, Im.PROTOCOL_QQ);

		// and back again
		IM_REVMAPPING.put(Im.PROTOCOL_AIM, IM_AIM);
		// A null value makes getVCardIMType fall through to the custom IM name.
		IM_REVMAPPING.put(DEFAULT_IM_TYPE, null);
		IM_REVMAPPING.put(Im.PROTOCOL_ICQ, IM_ICQ);
		IM_REVMAPPING.put(Im.PROTOCOL_JABBER, IM_JABBER);
		IM_REVMAPPING.put(Im.PROTOCOL_MSN, IM_MSN);
		IM_REVMAPPING.put(Im.PROTOCOL_NETMEETING, null);
		IM_REVMAPPING.put(Im.PROTOCOL_QQ, IM_QQ);
		IM_REVMAPPING.put(Im.PROTOCOL_SKYPE, IM_SKYPE);
		IM_REVMAPPING.put(Im.PROTOCOL_YAHOO, IM_YAHOO);

		IM_CUSTOM_MAP.put(IM_TWITTER, "Twitter");
		IM_CUSTOM_MAP.put(IM_GADUGADU, "Gadu-Gadu");
		IM_CUSTOM_MAP.put(IM_GROUPWISE, "Groupwise");

		// Keys are upper case because getVCardIMType retries with the upper-cased custom name.
		// "GADU-GADU" matches the display name "Gadu-Gadu" stored in IM_CUSTOM_MAP.
		IM_CUSTOM_REVMAP.put("TWITTER", IM_TWITTER);
		IM_CUSTOM_REVMAP.put("GADUGADU", IM_GADUGADU);
		IM_CUSTOM_REVMAP.put("GADU-GADU", IM_GADUGADU);
		IM_CUSTOM_REVMAP.put("GROUPWISE", IM_GROUPWISE);

		// Android service types into Android IM types
		IM_SERVICE_TYPE_MAP.put(X_SERVICE_TYPE_AIM, Im.PROTOCOL_AIM);
		IM_SERVICE_TYPE_MAP.put(X_SERVICE_TYPE_ICQ, Im.PROTOCOL_ICQ);
		IM_SERVICE_TYPE_MAP.put(X_SERVICE_TYPE_GADUGADU, DEFAULT_IM_TYPE);
		IM_SERVICE_TYPE_MAP.put(X_SERVICE_TYPE_FACEBOOK, DEFAULT_IM_TYPE);
		IM_SERVICE_TYPE_MAP.put(X_SERVICE_TYPE_JABBER, Im.PROTOCOL_JABBER);
		IM_SERVICE_TYPE_MAP.put(X_SERVICE_TYPE_MSN, Im.PROTOCOL_MSN);
		IM_SERVICE_TYPE_MAP.put(X_SERVICE_TYPE_SKYPE, Im.PROTOCOL_SKYPE);
		IM_SERVICE_TYPE_MAP.put(X_SERVICE_TYPE_YAHOO, Im.PROTOCOL_YAHOO);
		IM_SERVICE_TYPE_MAP.put(X_SERVICE_TYPE_QQ, Im.PROTOCOL_QQ);
		IM_SERVICE_TYPE_MAP.put(X_SERVICE_TYPE_IRC, DEFAULT_IM_TYPE);
		IM_SERVICE_TYPE_MAP.put(X_SERVICE_TYPE_GOOGLETALK, Im.PROTOCOL_GOOGLE_TALK);
		// SIP has no Android protocol, so it gets the fake id that getVCardServiceType turns back
		// into "sip".
		IM_SERVICE_TYPE_MAP.put(X_SERVICE_TYPE_SIP, FAKE_SIP_TYPE_ID);

		// Android IM types to service types
		IM_SERVICE_TYPE_REVMAP.put(Im.PROTOCOL_AIM, X_SERVICE_TYPE_AIM);
		IM_SERVICE_TYPE_REVMAP.put(DEFAULT_IM_TYPE, null);
		IM_SERVICE_TYPE_REVMAP.put(Im.PROTOCOL_GOOGLE_TALK, X_SERVICE_TYPE_GOOGLETALK);
		IM_SERVICE_TYPE_REVMAP.put(Im.PROTOCOL_ICQ, X_SERVICE_TYPE_ICQ);
		IM_SERVICE_TYPE_REVMAP.put(Im.PROTOCOL_JABBER, X_SERVICE_TYPE_JABBER);
		IM_SERVICE_TYPE_REVMAP.put(Im.PROTOCOL_MSN, X_SERVICE_TYPE_MSN);
		IM_SERVICE_TYPE_REVMAP.put(Im.PROTOCOL_NETMEETING, X_SERVICE_TYPE_NETMEETING);
		IM_SERVICE_TYPE_REVMAP.put(Im.PROTOCOL_QQ, X_SERVICE_TYPE_QQ);
		IM_SERVICE_TYPE_REVMAP.put(Im.PROTOCOL_SKYPE, X_SERVICE_TYPE_SKYPE);
		IM_SERVICE_TYPE_REVMAP.put(Im.PROTOCOL_YAHOO, X_SERVICE_TYPE_YAHOO);
		IM_SERVICE_TYPE_REVMAP.put(FAKE_SIP_TYPE_ID, X_SERVICE_TYPE_SIP);

		// special X-SERVICE-TYPE values that map to custom IM names
		IM_CUSTOM_SERVICE_TYPE_MAP.put(X_SERVICE_TYPE_GADUGADU, "Gadu-Gadu");
		IM_CUSTOM_SERVICE_TYPE_MAP.put(X_SERVICE_TYPE_FACEBOOK, "Facebook");
		IM_CUSTOM_SERVICE_TYPE_MAP.put(X_SERVICE_TYPE_IRC, "IRC");
		IM_CUSTOM_SERVICE_TYPE_MAP.put(X_SERVICE_TYPE_XMPP, "XMPP");

		// Upper-case keys, matched by the upper-case retry in getVCardServiceType.
		IM_CUSTOM_SERVICE_TYPE_REVMAP.put("GADUGADU", X_SERVICE_TYPE_GADUGADU);
		IM_CUSTOM_SERVICE_TYPE_REVMAP.put("GADU-GADU", X_SERVICE_TYPE_GADUGADU);
		IM_CUSTOM_SERVICE_TYPE_REVMAP.put("FACEBOOK", X_SERVICE_TYPE_FACEBOOK);
		IM_CUSTOM_SERVICE_TYPE_REVMAP.put("IRC", X_SERVICE_TYPE_IRC);


		IM_SERVICE_TYPE_PROTO_MAP.put(X_SERVICE_TYPE_AIM, PROTO_AIM);
		IM_SERVICE_TYPE_PROTO_MAP.put(X_SERVICE_TYPE_ICQ, PROTO_ICQ);
		IM_SERVICE_TYPE_PROTO_MAP.put(X_SERVICE_TYPE_GADUGADU, PROTO_X_APPLE);
		IM_SERVICE_TYPE_PROTO_MAP.put(X_SERVICE_TYPE_FACEBOOK, PROTO_XMPP);
		IM_SERVICE_TYPE_PROTO_MAP.put(X_SERVICE_TYPE_JABBER, PROTO_XMPP);
		IM_SERVICE_TYPE_PROTO_MAP.put(X_SERVICE_TYPE_MSN, PROTO_MSN);
		IM_SERVICE_TYPE_PROTO_MAP.put(X_SERVICE_TYPE_SKYPE, PROTO_SKYPE);
		IM_SERVICE_TYPE_PROTO_MAP.put(X_SERVICE_TYPE_YAHOO, PROTO_YMSGR);
		IM_SERVICE_TYPE_PROTO_MAP.put(X_SERVICE_TYPE_QQ, PROTO_X_APPLE);
		IM_SERVICE_TYPE_PROTO_MAP.put(X_SERVICE_TYPE_GOOGLETALK, PROTO_XMPP);
		IM_SERVICE_TYPE_PROTO_MAP.put(X_SERVICE_TYPE_IRC, PROTO_IRC);
		IM_SERVICE_TYPE_PROTO_MAP.put(X_SERVICE_TYPE_NETMEETING, PROTO_NETMEETING);
		IM_SERVICE_TYPE_PROTO_MAP.put(X_SERVICE_TYPE_SIP, PROTO_SIP);


		IM_PROTO_MAP.put(PROTO_AIM, Im.PROTOCOL_AIM);
		IM_PROTO_MAP.put(PROTO_ICQ, Im.PROTOCOL_ICQ);
		// These schemes alone do not pick a built-in protocol.
		IM_PROTO_MAP.put(PROTO_IRC, DEFAULT_IM_TYPE);
		IM_PROTO_MAP.put(PROTO_MSN, Im.PROTOCOL_MSN);
		IM_PROTO_MAP.put(PROTO_NETMEETING, Im.PROTOCOL_NETMEETING);
		IM_PROTO_MAP.put(PROTO_SIP, FAKE_SIP_TYPE_ID);
		IM_PROTO_MAP.put(PROTO_SKYPE, Im.PROTOCOL_SKYPE);
		IM_PROTO_MAP.put(PROTO_XMPP, DEFAULT_IM_TYPE);
		IM_PROTO_MAP.put(PROTO_YMSGR, Im.PROTOCOL_YAHOO);
	}


	/**
	 * Get the Android IM protocol ID ({@code C_PROTOCOL}) from the given vCard IM type or Android X-SERVICE-TYPE.
	 * 
	 * @param type
	 *            The vCard-4 type or {@code null} to not check.
	 * @param serviceType
	 *            The Android X-SERVICE-TYPE type or {@code null} to not check.
	 * @param propertyType
	 *            The property type or {@code null} to not check.
	 * @return The protocol ID or -1 if none matches.
	 */
	public static final int getAndroidIMType(String type, String serviceType, String propertyType)
	{
		// newest has the highest priority
		if (!TextUtils.isEmpty(serviceType))
		{
			// check service type first
			if (IM_SERVICE_TYPE_MAP.containsKey(serviceType))
			{
				return IM_SERVICE_TYPE_MAP.get(serviceType);
			}

			// try lower case type
			serviceType = serviceType.toLowerCase(Locale.ENGLISH);
			if (IM_SERVICE_TYPE_MAP.containsKey(serviceType))
			{
				return IM_SERVICE_TYPE_MAP.get(serviceType);
			}
		}

		// then there is the vCard-4 type
		if (IM_PROTO_MAP.containsKey(type))
		{
			return IM_PROTO_MAP.get(type);
		}

		// try lower case type
		if (type != null)
		{
			type = type.toLowerCase(Locale.ENGLISH);
			if (IM_PROTO_MAP.containsKey(type))
			{
				return IM_PROTO_MAP.get(type);
			}
		}

		// finally there is the property type
		// here we don't have to decide if it is a builtin type or custom type
		// but we ignore custom types here (resulting ID is not a builtin type)
		// the custom type is passed to getAndroidCustomIMType later
		if (IM_MAPPING.containsKey(propertyType))
		{
			return IM_MAPPING.get(propertyType);
		}

		// try upper case property type, for a builtin or custom type
		if (propertyType != null)
		{
			propertyType = propertyType.toUpperCase(Locale.ENGLISH);

			// this is an Android builtin type
			if (IM_MAPPING.containsKey(propertyType))
			{
				return IM_MAPPING.get(propertyType);
			}

			// this is a custom Android type
			if (IM_CUSTOM_MAP.containsKey(propertyType))
			{
				return Im.PROTOCOL_AIM;
			}
		}

		return DEFAULT_IM_TYPE;
	}


	/**
	 * Get the vCard property name for the given Android IM protocol id ({@code C_PROTOCOL}).
	 * 
	 * @param protocol
	 *            The protocol id.
	 * @param customImName
	 *            The custom IM name.
	 * @return The vCard property name.
	 */
	public static final String getVCardIMType(int protocol, String customImName)
	{
		// try Android build-in type first
		if (IM_REVMAPPING.containsKey(protocol))
		{
			// A present key with a null value means there is no built-in vCard name.
			String imType = IM_REVMAPPING.get(protocol);
			if (imType != null)
			{
				// valid Android build-in type
				return imType;
			}
			// else: no Android build-in type
		}

		if (customImName == null)
		{
			// Without a custom name, the generic "IM" name is used.
			return IMPP_IM;
		}
		else
		{
			// check a custom type
			String imType = IM_CUSTOM_REVMAP.get(customImName);
			if (imType == null)
			{
				// try upper case
				imType = IM_CUSTOM_REVMAP.get(customImName.toUpperCase(Locale.ENGLISH));
				if (imType == null)
				{
					// remove invalid characters
					return customImName.replaceAll("[" + UNSAFE_CHAR + "]", "");
				}
			}
			return imType;
		}
	}


	/**
	 * Get the IM service type from the given android service type or built-in type.
	 * 
	 * @param type
	 *            The Android IM built-in type.
	 * @param protocolStr
	 *            The custom protocol name.
	 * @return The X-SERVICE-TYPE property.
	 */
	public static final String getVCardServiceType(int type, String protocolStr)
	{
		// first check built-in types
		if (IM_SERVICE_TYPE_REVMAP.containsKey(type))
		{
			// A present key with a null value means there is no built-in service type.
			String serviceType = IM_SERVICE_TYPE_REVMAP.get(type);
			if (serviceType != null)
			{
				// valid built-in type
				return serviceType;
			}
			// else: no built-in type
		}

		if (protocolStr == null)
		{
			// With no built-in type and no custom name, there is no service type to write.
			return null;
		}
		else
		{
			// check custom type
			String serviceType = IM_CUSTOM_SERVICE_TYPE_REVMAP.get(protocolStr);
			if (serviceType == null)
			{
				// try upper case
				serviceType = IM_CUSTOM_SERVICE_TYPE_REVMAP.get(protocolStr.toUpperCase(Locale.ENGLISH));
				if (serviceType == null)
				{
					// remove invalid characters
					return protocolStr.replaceAll("[" + UNSAFE_CHAR + "]", "");
				}
			}
			return serviceType;
		}
	}


	/**
	 * Check if the given type exists as a vCard 2.1 type.
	 * 
	 * @param type
	 *            The type to check for.
	 * @return {@code true} if it is a defined vCard type, {@code false} else.
	 */
	public static final boolean vCardTypeExists(String type)
	{
		// Throws NullPointerException for null. The name is upper-cased, so "x-aim" counts as
		// existing.
		type = type.toUpperCase(Locale.ENGLISH);
		// the type must also start with a "X-"
		return IM_MAPPING.containsKey(type) && type.startsWith("X-");
	}


	/**
	 * Get the string for a custom IM type.
	 * 
	 * @param value
	 *            The vCard value.
	 * @param serviceType
	 *            The X-SERVICE-TYPE.
	 * @return The vCard property.
	 */
	public static final String getAndroidCustomIMType(String value, String serviceType)
	{
		// The service type wins over the property value. A raw service type is returned only when
		// value is null.
		String customType = null;

		if (serviceType != null)
		{
			customType = IM_CUSTOM_SERVICE_TYPE_MAP.get(serviceType);
			if (customType != null)
			{
				return customType;
			}

			customType = IM_CUSTOM_SERVICE_TYPE_MAP.get(serviceType.toLowerCase(Locale.ENGLISH));
			if (customType != null)
			{
				return customType;
			}

			if (value == null)
			{
				// no other idea how to set it...
				return serviceType;
			}
		}

		// A null value finds nothing here, so the method then returns null.
		customType = IM_CUSTOM_MAP.get(value);
		if (customType == null && value != null)
		{
			String upperValue = value.toUpperCase(Locale.ENGLISH);
			customType = IM_CUSTOM_MAP.get(upperValue);
			if (customType == null)
			{
				// only if we can't treat this as builtin type reuse it here.
				if (!IM_MAPPING.containsKey(upperValue))
				{
					customType = value;
				}
			}
		}
		return customType;
	}

	/**
	 * Strip the IM type and return the usable URI schema, if possible.
	 * 
	 * @param serviceType
	 *            The provided X-SERVICE-TYPE.
	 * @return The preferred URI schema or an empty string.
	 */
	public static String getSchemaForService(String serviceType)
	{
		// Case-sensitive lookup. For example, "jabber" gives "xmpp:", while "Jabber" or null gives
		// "".
		if (IM_SERVICE_TYPE_PROTO_MAP.containsKey(serviceType))
		{
			return IM_SERVICE_TYPE_PROTO_MAP.get(serviceType) + ":";
		}
		return "";
	}


	@Override
	public boolean isValidParamEntity(String value)
	{
		// Throws NullPointerException for null.
		return IM_TYPES.contains(value.toUpperCase(Locale.ENGLISH));
	}


	@Override
	public boolean isValidValue(Integer value)
	{
		return IM_TYPE_REVMAPPING.containsKey(value);
	}


	@Override
	public Integer mapParamEntities(Set<String> typelabels)
	{
		Integer type;
		if (typelabels == null)
		{
			type = DEFAULT_TYPE;
		}
		else
		{
			// Requires exactly one of the mapped label sets. Any other set, including an empty
			// one, yields DEFAULT_TYPE.
			type = IM_TYPE_MAPPING.get(typelabels);
			if (type == null)
			{
				type = DEFAULT_TYPE;
			}
		}
		return type;
	}


	@Override
	public Set<String> mapParamValue(Integer value)
	{
		Set<String> typelabels;
		if (value == null)
		{
			// no value given, assume Im.TYPE_OTHER
			typelabels = IM_TYPE_REVMAPPING.get(DEFAULT_TYPE);
		}
		else
		{
			typelabels = IM_TYPE_REVMAPPING.get(value);
			if (typelabels == null)
			{
				// value not present in map, assume Im.TYPE_OTHER
				typelabels = IM_TYPE_REVMAPPING.get(DEFAULT_TYPE);
			}
		}
		return typelabels;
	}
}
