/*
 * Translates between the TYPE parameter names of a vCard ADR property and the postal address type
 * codes of Android's StructuredPostal, in both directions, with TYPE_OTHER as the fallback.
 * mapParamEntities looks up the whole name set in a table keyed by sets and retries once without
 * PREF on a miss, while mapParamValue turns a type code back into a name set. The static helpers
 * handle labels: a non-null label means a custom type, getCustomLabel unwraps a marked label, and
 * getLabelFromType keeps a label only for types outside the reverse table.
 */
package org.dmfs.mimedir.vcard;

import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.dmfs.utils.StringUtils;

public class ADR implements ITypeMapper
{
	public final static int POBOX = 0;

	public final static int EXTADDR = 1;

	public final static int STREET = 2;

	public final static int CITY = 3;

	public final static int REGION = 4;

	public final static int ZIP = 5;

	public final static int COUNTRY = 6;

	private final static String ADR_HOME = "HOME";

	private final static String ADR_WORK = "WORK";

	private final static String ADR_INTL = "INTL";

	private final static String ADR_POSTAL = "POSTAL";

	private final static String ADR_PARCEL = "PARCEL";

	private final static String ADR_DOM = "DOM";

	private final static String ADR_PREF = "PREF";

	/**
	 * Keys are whole sets, so a lookup matches only when the caller's set equals a key exactly,
	 * member for member and in the same upper case; {HOME, WORK}, for instance, has no entry.
	 */
	private final static Map<Set<String>, Integer> ADR_TYPE_MAPPING = new HashMap<Set<String>, Integer>();

	private final static Map<Integer, Set<String>> ADR_TYPE_REVMAPPING = new HashMap<Integer, Set<String>>();

	private final static Set<String> ADR_TYPES;

	private final int DEFAULT_TYPE;

	static
	{
		// all ADR types known to Android
		ADR_TYPE_MAPPING.put(StringUtils.makeSet(ADR_HOME), StructuredPostal.TYPE_HOME);
		ADR_TYPE_MAPPING.put(StringUtils.makeSet(ADR_HOME, ADR_PREF), StructuredPostal.TYPE_HOME);
		ADR_TYPE_MAPPING.put(StringUtils.makeSet(ADR_HOME, ADR_POSTAL), StructuredPostal.TYPE_HOME);
		ADR_TYPE_MAPPING.put(StringUtils.makeSet(ADR_HOME, ADR_POSTAL, ADR_PARCEL), StructuredPostal.TYPE_HOME);
		ADR_TYPE_MAPPING.put(StringUtils.makeSet(ADR_HOME, ADR_PARCEL), StructuredPostal.TYPE_HOME);
		ADR_TYPE_MAPPING.put(StringUtils.makeSet(ADR_WORK), StructuredPostal.TYPE_WORK);
		ADR_TYPE_MAPPING.put(StringUtils.makeSet(ADR_WORK, ADR_PREF), StructuredPostal.TYPE_WORK);
		ADR_TYPE_MAPPING.put(StringUtils.makeSet(ADR_WORK, ADR_POSTAL), StructuredPostal.TYPE_WORK);
		ADR_TYPE_MAPPING.put(StringUtils.makeSet(ADR_WORK, ADR_POSTAL, ADR_PARCEL), StructuredPostal.TYPE_WORK);
		ADR_TYPE_MAPPING.put(StringUtils.makeSet(ADR_WORK, ADR_PARCEL), StructuredPostal.TYPE_WORK);
		// Only INTL maps to TYPE_OTHER; POSTAL, PARCEL, DOM or PREF on its own is treated as a
		// home address.
		ADR_TYPE_MAPPING.put(StringUtils.makeSet(ADR_INTL), StructuredPostal.TYPE_OTHER);
		ADR_TYPE_MAPPING.put(StringUtils.makeSet(ADR_POSTAL), StructuredPostal.TYPE_HOME);
		ADR_TYPE_MAPPING.put(StringUtils.makeSet(ADR_PARCEL), StructuredPostal.TYPE_HOME);
		ADR_TYPE_MAPPING.put(StringUtils.makeSet(ADR_DOM), StructuredPostal.TYPE_HOME);
		ADR_TYPE_MAPPING.put(StringUtils.makeSet(ADR_PREF), StructuredPostal.TYPE_HOME);

		// reverse mapping for parameters
		ADR_TYPE_REVMAPPING.put(StructuredPostal.TYPE_HOME, StringUtils.makeSet(ADR_HOME));
		ADR_TYPE_REVMAPPING.put(StructuredPostal.TYPE_WORK, StringUtils.makeSet(ADR_WORK));
		// This leaves exactly three codes in the reverse table, and they are the only ones
		// isValidValue accepts.
		ADR_TYPE_REVMAPPING.put(StructuredPostal.TYPE_OTHER, StringUtils.makeSet());

		ADR_TYPES = StringUtils.makeSet(new String[] { ADR_HOME, ADR_WORK, ADR_INTL, ADR_POSTAL, ADR_PARCEL, ADR_DOM, ADR_PREF });
	}


	public ADR()
	{
		// TYPE_OTHER is returned for null or unmatched type sets and stands in for unknown values.
		DEFAULT_TYPE = StructuredPostal.TYPE_OTHER;
	}


	public boolean isValidParamEntity(String pParamEntity)
	{
		// Case is ignored here, so "home" passes; a null argument throws NullPointerException.
		return ADR_TYPES.contains(pParamEntity.toUpperCase());
	}


	public boolean isValidValue(Integer pTypeValue)
	{
		return ADR_TYPE_REVMAPPING.containsKey(pTypeValue);
	}


	public Integer mapParamEntities(Set<String> pValue)
	{
		if (pValue == null)
		{
			return DEFAULT_TYPE;
		}

		Integer adrType = ADR_TYPE_MAPPING.get(pValue);
		// On a miss, PREF is removed from the caller's own set and the lookup is retried. For
		// example, {DOM, PREF} becomes {DOM}, which maps to TYPE_HOME.
		if (adrType == null && pValue.contains(ADR_PREF))
		{
			// strip PREF flag from the set and check again.
			pValue.remove(ADR_PREF);
			// Only one retry is made: {HOME, WORK, PREF} becomes {HOME, WORK}, still misses, and
			// ends as TYPE_OTHER.
			adrType = ADR_TYPE_MAPPING.get(pValue);
		}

		return adrType == null ? DEFAULT_TYPE : adrType;
	}


	public Set<String> mapParamValue(Integer pValue)
	{
		if (pValue == null)
		{
			// This returns the set registered for TYPE_OTHER, which is built from no names.
			return ADR_TYPE_REVMAPPING.get(DEFAULT_TYPE);
		}

		// Any code other than HOME, WORK or OTHER, such as TYPE_CUSTOM, falls back to the empty
		// set of TYPE_OTHER; the set returned is the object stored in the table itself.
		Set<String> paramEntities = ADR_TYPE_REVMAPPING.get(pValue);
		if (paramEntities == null)
		{
			return ADR_TYPE_REVMAPPING.get(DEFAULT_TYPE);
		}

		return paramEntities;
	}


	/**
	 * Any non-null label gives TYPE_CUSTOM, and null gives TYPE_OTHER.
	 */
	public static int mapLabelToType(String pLabel)
	{
		if (pLabel == null)
		{
			return StructuredPostal.TYPE_OTHER;
		}
		return StructuredPostal.TYPE_CUSTOM;
	}


	public static String getCustomLabel(String pLabel)
	{
		// A label wrapped in the four-character markers _$!< and >!$_ is unwrapped, so
		// _$!<Cabin>!$_ gives Cabin; anything else, null included, is returned as is.
		return pLabel != null && pLabel.startsWith("_$!<") && pLabel.endsWith(">!$_") ? pLabel.substring(4, pLabel.length() - 4) : pLabel;
	}


	public static String getLabelFromType(int pType, String pLabel)
	{
		// HOME, WORK and OTHER are expressed by TYPE names alone and need no label; any other
		// code, such as TYPE_CUSTOM, keeps the given label.
		if (ADR_TYPE_REVMAPPING.containsKey(pType))
		{
			return null;
		}
		return pLabel;
	}
}
