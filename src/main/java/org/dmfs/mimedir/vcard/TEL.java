package org.dmfs.mimedir.vcard;

import android.os.Build;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.dmfs.utils.StringUtils;

/**
 * This class contains an ITypeMapper for telephone numbers of a vCard.
 * 
 * 
 */
public class TEL implements ITypeMapper
{
	private static final String TEL_MSG = "MSG";
	private static final String TEL_BBS = "BBS";
	private static final String TEL_MODEM = "MODEM";
	private static final String TEL_CAR = "CAR";
	private static final String TEL_ISDN = "ISDN";
	private static final String TEL_PREF = "PREF";
	private static final String TEL_WORK = "WORK";
	private static final String TEL_HOME = "HOME";
	private static final String TEL_VOICE = "VOICE";
	private static final String TEL_FAX = "FAX";
	private static final String TEL_CELL = "CELL";
	private static final String TEL_PAGER = "PAGER";
	private static final String TEL_PCS = "PCS";
	private static final String TEL_VIDEO = "VIDEO";
	private static final String TEL_RADIO = "RADIO";

	/**
	 * Decided once, when the class loads. Every map entry below that depends on it is fixed for
	 * the life of the process.
	 */
	private static final boolean NATIVE_PTT_SUPPORT = "Motorola".equalsIgnoreCase(Build.MANUFACTURER);

	private static final int DEFAULT_TYPE = Phone.TYPE_OTHER;

	/**
	 * Keys are whole sets. A lookup hits only when the given entries equal a key exactly, in any
	 * order but case-sensitive.
	 */
	private static final Map<Set<String>, Integer> PHONE_TYPE_MAPPING = new HashMap<Set<String>, Integer>();
	private static final Map<Integer, Set<String>> PHONE_TYPE_REVMAPPING = new HashMap<Integer, Set<String>>();
	private static final Map<String, Integer> PHONE_CUSTOM_TYPE_MAPPING = new HashMap<String, Integer>();
	private static final Map<Integer, String> PHONE_CUSTOM_TYPE_REV_MAPPING = new HashMap<Integer, String>();
	private static final Map<String, Integer> PHONE_CUSTOM_TYPE_PARAM_REV_MAPPING = new HashMap<String, Integer>();
	private static final Map<Set<String>, String> PHONE_TYPE_TO_CUSTOM_MAPPING = new HashMap<Set<String>, String>();
	/**
	 * Upper-case names accepted as TEL params. isValidParamEntity upper-cases its input before
	 * checking.
	 */
	private static final Set<String> PHONE_TYPES = StringUtils.makeSet(TEL_HOME, TEL_WORK, TEL_PREF, TEL_VOICE, TEL_FAX, TEL_MSG, TEL_CELL, TEL_PAGER, TEL_BBS, TEL_MODEM, TEL_CAR, TEL_ISDN, TEL_VIDEO, TEL_PCS, TEL_RADIO);

	/**
	 * The static initializer fills several maps to quickly map vCard params onto native Android params and Vice-Versa.
	 */
	static
	{
		PHONE_TYPE_MAPPING.put(StringUtils.makeSet(TEL_HOME), Phone.TYPE_HOME);
		PHONE_TYPE_MAPPING.put(StringUtils.makeSet(TEL_CELL), Phone.TYPE_MOBILE);
		PHONE_TYPE_MAPPING.put(StringUtils.makeSet(TEL_CELL, TEL_HOME), Phone.TYPE_MOBILE);
		PHONE_TYPE_MAPPING.put(StringUtils.makeSet(TEL_CELL, TEL_PREF), Phone.TYPE_MOBILE);
		PHONE_TYPE_MAPPING.put(StringUtils.makeSet(TEL_FAX, TEL_HOME), Phone.TYPE_FAX_HOME);
		PHONE_TYPE_MAPPING.put(StringUtils.makeSet(TEL_CELL, TEL_VOICE), Phone.TYPE_MOBILE);
		// Every set mapped to TYPE_CUSTOM needs a label in PHONE_TYPE_TO_CUSTOM_MAPPING, as at the
		// lines below.
		PHONE_TYPE_MAPPING.put(StringUtils.makeSet(TEL_CELL, TEL_VOICE, "IPHONE"), Phone.TYPE_CUSTOM);
		PHONE_TYPE_MAPPING.put(StringUtils.makeSet(TEL_HOME, TEL_VOICE), Phone.TYPE_HOME);
		PHONE_TYPE_MAPPING.put(StringUtils.makeSet(TEL_WORK, TEL_VOICE), Phone.TYPE_WORK);
		PHONE_TYPE_MAPPING.put(StringUtils.makeSet(TEL_CELL, TEL_VOICE, TEL_PREF), Phone.TYPE_MOBILE);
		PHONE_TYPE_MAPPING.put(StringUtils.makeSet(TEL_HOME, TEL_VOICE, TEL_PREF), Phone.TYPE_HOME);
		PHONE_TYPE_MAPPING.put(StringUtils.makeSet(TEL_WORK, TEL_VOICE, TEL_PREF), Phone.TYPE_WORK);
		PHONE_TYPE_MAPPING.put(StringUtils.makeSet(TEL_WORK), Phone.TYPE_WORK);
		PHONE_TYPE_MAPPING.put(StringUtils.makeSet(TEL_CELL, TEL_WORK), Phone.TYPE_WORK_MOBILE);
		PHONE_TYPE_MAPPING.put(StringUtils.makeSet(TEL_PAGER, TEL_WORK), Phone.TYPE_WORK_PAGER);
		PHONE_TYPE_MAPPING.put(StringUtils.makeSet(TEL_FAX, TEL_WORK), Phone.TYPE_FAX_WORK);
		PHONE_TYPE_MAPPING.put(StringUtils.makeSet(TEL_PAGER), Phone.TYPE_PAGER);
		PHONE_TYPE_MAPPING.put(StringUtils.makeSet(TEL_PAGER, TEL_HOME), Phone.TYPE_PAGER);
		// A bare VOICE carries no type information, so it falls to the default TYPE_OTHER.
		PHONE_TYPE_MAPPING.put(StringUtils.makeSet(TEL_VOICE), DEFAULT_TYPE);
		PHONE_TYPE_MAPPING.put(StringUtils.makeSet(TEL_MSG), Phone.TYPE_CUSTOM);
		PHONE_TYPE_MAPPING.put(StringUtils.makeSet(TEL_CAR), Phone.TYPE_CAR);
		PHONE_TYPE_MAPPING.put(StringUtils.makeSet(TEL_CAR, TEL_VOICE), Phone.TYPE_CAR);
		PHONE_TYPE_MAPPING.put(StringUtils.makeSet(TEL_ISDN), Phone.TYPE_ISDN);
		// PREF alone, MAIN, and VOICE with PREF all become TYPE_MAIN. TYPE_MAIN is written back as
		// PREF and VOICE.
		PHONE_TYPE_MAPPING.put(StringUtils.makeSet(TEL_PREF), Phone.TYPE_MAIN);
		PHONE_TYPE_MAPPING.put(StringUtils.makeSet("MAIN"), Phone.TYPE_MAIN);
		PHONE_TYPE_MAPPING.put(StringUtils.makeSet(TEL_VOICE, TEL_PREF), Phone.TYPE_MAIN);
		PHONE_TYPE_MAPPING.put(StringUtils.makeSet(TEL_PREF, TEL_HOME), Phone.TYPE_HOME);
		PHONE_TYPE_MAPPING.put(StringUtils.makeSet(TEL_PREF, TEL_WORK), Phone.TYPE_WORK);
		PHONE_TYPE_MAPPING.put(StringUtils.makeSet(TEL_FAX), Phone.TYPE_OTHER_FAX);
		PHONE_TYPE_MAPPING.put(StringUtils.makeSet(TEL_BBS), Phone.TYPE_CUSTOM);
		PHONE_TYPE_MAPPING.put(StringUtils.makeSet(TEL_MODEM), Phone.TYPE_CUSTOM);
		PHONE_TYPE_TO_CUSTOM_MAPPING.put(StringUtils.makeSet(TEL_CELL, TEL_VOICE, "IPHONE"), "iPhone");
		PHONE_TYPE_TO_CUSTOM_MAPPING.put(StringUtils.makeSet(TEL_MSG), "Msg");
		PHONE_TYPE_TO_CUSTOM_MAPPING.put(StringUtils.makeSet(TEL_BBS), "BBS");
		PHONE_TYPE_TO_CUSTOM_MAPPING.put(StringUtils.makeSet(TEL_MODEM), "Modem");

		// Reverse map for writing. Several types share a set, so a round trip is lossy.
		// TYPE_COMPANY_MAIN comes back as TYPE_WORK and TYPE_MMS as TYPE_MOBILE.
		PHONE_TYPE_REVMAPPING.put(Phone.TYPE_HOME, StringUtils.makeSet(TEL_HOME));
		PHONE_TYPE_REVMAPPING.put(Phone.TYPE_MOBILE, StringUtils.makeSet(TEL_CELL));
		PHONE_TYPE_REVMAPPING.put(Phone.TYPE_WORK, StringUtils.makeSet(TEL_WORK));
		PHONE_TYPE_REVMAPPING.put(Phone.TYPE_FAX_WORK, StringUtils.makeSet(TEL_FAX, TEL_WORK));
		PHONE_TYPE_REVMAPPING.put(Phone.TYPE_FAX_HOME, StringUtils.makeSet(TEL_FAX, TEL_HOME));
		PHONE_TYPE_REVMAPPING.put(Phone.TYPE_PAGER, StringUtils.makeSet(TEL_PAGER));
		// An empty set writes no type params. It is also what mapParamValue returns for null or
		// unknown types.
		PHONE_TYPE_REVMAPPING.put(Phone.TYPE_OTHER, StringUtils.makeSet());
		PHONE_TYPE_REVMAPPING.put(Phone.TYPE_CALLBACK, StringUtils.makeSet());
		PHONE_TYPE_REVMAPPING.put(Phone.TYPE_CAR, StringUtils.makeSet(TEL_CAR));
		PHONE_TYPE_REVMAPPING.put(Phone.TYPE_COMPANY_MAIN, StringUtils.makeSet(TEL_WORK));
		PHONE_TYPE_REVMAPPING.put(Phone.TYPE_ISDN, StringUtils.makeSet(TEL_ISDN));
		PHONE_TYPE_REVMAPPING.put(Phone.TYPE_MAIN, StringUtils.makeSet(TEL_PREF, TEL_VOICE));
		PHONE_TYPE_REVMAPPING.put(Phone.TYPE_OTHER_FAX, StringUtils.makeSet(TEL_FAX));
		PHONE_TYPE_REVMAPPING.put(Phone.TYPE_RADIO, StringUtils.makeSet());
		PHONE_TYPE_REVMAPPING.put(Phone.TYPE_TELEX, StringUtils.makeSet());
		PHONE_TYPE_REVMAPPING.put(Phone.TYPE_TTY_TDD, StringUtils.makeSet());
		PHONE_TYPE_REVMAPPING.put(Phone.TYPE_WORK_MOBILE, StringUtils.makeSet(TEL_CELL, TEL_WORK));
		PHONE_TYPE_REVMAPPING.put(Phone.TYPE_WORK_PAGER, StringUtils.makeSet(TEL_PAGER, TEL_WORK));
		// VOICE alone reads back as TYPE_OTHER, not TYPE_ASSISTANT.
		PHONE_TYPE_REVMAPPING.put(Phone.TYPE_ASSISTANT, StringUtils.makeSet(TEL_VOICE));
		PHONE_TYPE_REVMAPPING.put(Phone.TYPE_MMS, StringUtils.makeSet(TEL_CELL));

		// Keys are lower case because mapLabelToType lower-cases the label. Both "tty_tdd" and
		// "tty/tdd" are accepted.
		PHONE_CUSTOM_TYPE_MAPPING.put("callback", Phone.TYPE_CALLBACK);
		PHONE_CUSTOM_TYPE_MAPPING.put("company", Phone.TYPE_COMPANY_MAIN);
		PHONE_CUSTOM_TYPE_MAPPING.put("radio", Phone.TYPE_RADIO);
		PHONE_CUSTOM_TYPE_MAPPING.put("telex", Phone.TYPE_TELEX);
		PHONE_CUSTOM_TYPE_MAPPING.put("tty_tdd", Phone.TYPE_TTY_TDD);
		PHONE_CUSTOM_TYPE_MAPPING.put("tty/tdd", Phone.TYPE_TTY_TDD);
		PHONE_CUSTOM_TYPE_MAPPING.put("assistant", Phone.TYPE_ASSISTANT);
		PHONE_CUSTOM_TYPE_MAPPING.put("mms", Phone.TYPE_MMS);

		if (NATIVE_PTT_SUPPORT)
		{
			// push-to-talk type on devices that support it natively
			PHONE_CUSTOM_TYPE_MAPPING.put("ptt", 100);
			// This type is only added to the forward maps. It has no PHONE_TYPE_REVMAPPING entry,
			// so isValidValue rejects it.
			PHONE_TYPE_MAPPING.put(StringUtils.makeSet(TEL_VOICE, TEL_RADIO), 100);
		}
		PHONE_CUSTOM_TYPE_REV_MAPPING.put(Phone.TYPE_CALLBACK, "callback");
		PHONE_CUSTOM_TYPE_REV_MAPPING.put(Phone.TYPE_COMPANY_MAIN, "company");
		PHONE_CUSTOM_TYPE_REV_MAPPING.put(Phone.TYPE_RADIO, "radio");
		PHONE_CUSTOM_TYPE_REV_MAPPING.put(Phone.TYPE_TELEX, "telex");
		// Written as "TTY/TDD", which lower-cases to the "tty/tdd" key above, so the label
		// round-trips.
		PHONE_CUSTOM_TYPE_REV_MAPPING.put(Phone.TYPE_TTY_TDD, "TTY/TDD");
		PHONE_CUSTOM_TYPE_REV_MAPPING.put(Phone.TYPE_ASSISTANT, "assistant");
		PHONE_CUSTOM_TYPE_REV_MAPPING.put(Phone.TYPE_MMS, "mms");
		if (NATIVE_PTT_SUPPORT)
		{
			// "PTT" lower-cases to the "ptt" key above.
			PHONE_CUSTOM_TYPE_REV_MAPPING.put(100, "PTT");
		}

		// mapFallbackType does not change case, so only the exact label "iphone" matches.
		PHONE_CUSTOM_TYPE_PARAM_REV_MAPPING.put("iphone", Phone.TYPE_MOBILE);
	}

	@Override
	public boolean isValidParamEntity(String paramEntry)
	{
		// paramEntry must not be null.
		return PHONE_TYPES.contains(paramEntry.toUpperCase());
	}


	@Override
	public boolean isValidValue(Integer type)
	{
		// Only types with a reverse mapping are valid. TYPE_CUSTOM is not.
		return PHONE_TYPE_REVMAPPING.containsKey(type);
	}


	@Override
	public Integer mapParamEntities(Set<String> paramEntries)
	{
		if (paramEntries == null)
		{
			return DEFAULT_TYPE;
		}

		// Exact set match first. Entries are not upper-cased here, so lower-case params miss.
		Integer type = PHONE_TYPE_MAPPING.get(paramEntries);
		if (type == null)
		{
			if (paramEntries.contains(TEL_PREF))
			{
				// This removes PREF from the caller's set. Example: {CELL, WORK, PREF} has no key,
				// so {CELL, WORK} is tried and gives TYPE_WORK_MOBILE.
				paramEntries.remove(TEL_PREF);
				type = PHONE_TYPE_MAPPING.get(paramEntries);
			}
		}

		return type != null ? type : DEFAULT_TYPE;
	}


	@Override
	public Set<String> mapParamValue(Integer typeEntry)
	{
		if (typeEntry == null)
		{
			// The returned set is the instance stored in the map, so callers must not modify it.
			return PHONE_TYPE_REVMAPPING.get(DEFAULT_TYPE);
		}
		else
		{
			Set<String> type = PHONE_TYPE_REVMAPPING.get(typeEntry);
			return type == null ? PHONE_TYPE_REVMAPPING.get(DEFAULT_TYPE) : type;
		}
	}


	/**
	 * Convert vCard params to a custom label
	 */
	public static String mapParamsToCustom(Set<String> paramEntries)
	{
		String custom = null;
		if (paramEntries != null)
		{
			// Matched after StringUtils.toUpperCase. Otherwise the entries themselves are joined
			// with ",".
			custom = PHONE_TYPE_TO_CUSTOM_MAPPING.get(StringUtils.toUpperCase(paramEntries));
			if (custom == null)
			{
				custom = StringUtils.bigJoinWithDelimiter(",", paramEntries);
			}
		}
		else
		{
			// Null params give the fixed label "Custom".
			custom = "Custom";
		}
		return custom;
	}


	/**
	 * Map a label from any of the native apps to a native type.
	 * 
	 * @param label
	 *            A label, usually from Android native apps.
	 * @return The mapped native type, or the CUSTOM type if the label is <code>null</code> or not recognized.
	 */
	public static int mapLabelToType(String label)
	{
		if (label == null)
		{
			return Phone.TYPE_CUSTOM;
		}
		else
		{
			Integer type = PHONE_CUSTOM_TYPE_MAPPING.get(label.toLowerCase());
			return type != null ? type : Phone.TYPE_CUSTOM;
		}
	}


	/**
	 * Removes the Android label escape sequence, if any.
	 * This is usually used by Google Android to escape custom labels.
	 * 
	 * @param label
	 *            The label you won't to unescape.
	 * @return The unescaped label, or <code>null</code> if the original label was <code>null</code>.
	 */
	public static String getCustomLabel(String label)
	{
		// remove label escape sequence _$!<Label>!$_, other labels are preserved
		if (label != null && label.startsWith("_$!<") && label.endsWith(">!$_"))
		{
			// Both markers are 4 characters long, and a label carrying both is at least 8 long, so
			// the substring is always in range. Example: "_$!<Home>!$_" becomes "Home".
			label = label.substring(4, label.length() - 4);
		}
		return label;
	}


	/**
	 * Maps a custom label to a native <code>Phone.TYPE_*</code> constant, which is used if the label is not set. Returns <code>Phone.TYPE_CUSTOM</code> if the
	 * label is not mapped to any constant.
	 * 
	 * @param label
	 * @return One of the <code>Phone.TYPE_*</code> constants.
	 */
	public static int mapFallbackType(String label)
	{
		// A null label is not a key and gives TYPE_CUSTOM.
		Integer type = PHONE_CUSTOM_TYPE_PARAM_REV_MAPPING.get(label);
		return type != null ? type : Phone.TYPE_CUSTOM;
	}


	/**
	 * Returns the label for a native <code>Phone.TYPE_*</code> constant. For <code>Phone.TYPE_CUSTOM</code> the default label is returned, for types
	 * without a label <code>null</code>.
	 * 
	 * @param type
	 *            The native <code>Phone.TYPE_*</code> constant.
	 * @param defaultLabel
	 *            The label that is returned for <code>Phone.TYPE_CUSTOM</code>.
	 * @return The label for the given {@code type}, {@code defaultLabel} for the custom type or <code>null</code>.
	 */
	public static String getLabelFromType(int type, String defaultLabel)
	{
		// Types without a label in the reverse map return null.
		return type != Phone.TYPE_CUSTOM ? PHONE_CUSTOM_TYPE_REV_MAPPING.get(type) : defaultLabel;
	}
}
