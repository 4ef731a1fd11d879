/*
 * Translates between the TYPE parameter names of a vCard EMAIL property and Android's Email type
 * codes, in both directions, with TYPE_OTHER as the fallback. mapParamEntities looks up the whole
 * name set in a table keyed by sets and retries once without PREF, while mapParamValue returns a
 * set that always includes INTERNET. A second pair of tables carries the mobile type as the label
 * mobile, because that type has no entry in the reverse type table.
 */
package org.dmfs.mimedir.vcard;

import android.provider.ContactsContract.CommonDataKinds.Email;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.dmfs.utils.StringUtils;

public class EMAIL implements ITypeMapper
{
	private final static String MAIL_INTERNET = "INTERNET";

	private final static String MAIL_X400 = "X400";

	private final static String MAIL_PREF = "PREF";

	private final static String MAIL_HOME = "HOME";

	private final static String MAIL_WORK = "WORK";

	private final static Map<Set<String>, Integer> EMAIL_TYPE_MAPPING = new HashMap<Set<String>, Integer>();

	private final static Map<Integer, Set<String>> EMAIL_TYPE_REVMAPPING = new HashMap<Integer, Set<String>>();

	private final static Map<String, Integer> EMAIL_LABEL_TYPE_MAP = new HashMap<String, Integer>();

	private final static Map<Integer, String> EMAIL_LABEL_TYPE_REVMAP = new HashMap<Integer, String>();

	private final static Set<String> EMAIL_TYPES;

	private final static int DEFAULT_TYPE = Email.TYPE_OTHER;

	static
	{
		// all EMAIL types known to Android
		EMAIL_TYPE_MAPPING.put(StringUtils.makeSet(MAIL_INTERNET), Email.TYPE_OTHER);
		EMAIL_TYPE_MAPPING.put(StringUtils.makeSet(MAIL_INTERNET, MAIL_PREF), Email.TYPE_OTHER);
		EMAIL_TYPE_MAPPING.put(StringUtils.makeSet(MAIL_X400), Email.TYPE_OTHER);
		EMAIL_TYPE_MAPPING.put(StringUtils.makeSet(MAIL_PREF), Email.TYPE_OTHER);
		EMAIL_TYPE_MAPPING.put(StringUtils.makeSet(MAIL_HOME), Email.TYPE_HOME);
		EMAIL_TYPE_MAPPING.put(StringUtils.makeSet(MAIL_HOME, MAIL_PREF), Email.TYPE_HOME);
		EMAIL_TYPE_MAPPING.put(StringUtils.makeSet(MAIL_HOME, MAIL_INTERNET), Email.TYPE_HOME);
		EMAIL_TYPE_MAPPING.put(StringUtils.makeSet(MAIL_HOME, MAIL_PREF, MAIL_INTERNET), Email.TYPE_HOME);
		EMAIL_TYPE_MAPPING.put(StringUtils.makeSet(MAIL_WORK), Email.TYPE_WORK);
		EMAIL_TYPE_MAPPING.put(StringUtils.makeSet(MAIL_WORK, MAIL_PREF), Email.TYPE_WORK);
		EMAIL_TYPE_MAPPING.put(StringUtils.makeSet(MAIL_WORK, MAIL_INTERNET), Email.TYPE_WORK);
		EMAIL_TYPE_MAPPING.put(StringUtils.makeSet(MAIL_WORK, MAIL_PREF, MAIL_INTERNET), Email.TYPE_WORK);
		// Only CELL together with INTERNET gives TYPE_MOBILE; CELL alone has no key and no PREF to
		// strip, so it ends as TYPE_OTHER.
		EMAIL_TYPE_MAPPING.put(StringUtils.makeSet("CELL", MAIL_INTERNET), Email.TYPE_MOBILE);

		// reverse mapping for parameters
		EMAIL_TYPE_REVMAPPING.put(Email.TYPE_HOME, StringUtils.makeSet(MAIL_HOME, MAIL_INTERNET));
		EMAIL_TYPE_REVMAPPING.put(Email.TYPE_OTHER, StringUtils.makeSet(MAIL_INTERNET));
		EMAIL_TYPE_REVMAPPING.put(Email.TYPE_WORK, StringUtils.makeSet(MAIL_WORK, MAIL_INTERNET));

		//
		// mapping for labels
		//
		EMAIL_LABEL_TYPE_MAP.put("MOBILE", Email.TYPE_MOBILE);

		// Because TYPE_MOBILE is missing from the type reverse table, mapParamValue gives it
		// INTERNET only, while getLabelFromType returns mobile, which mapLabelToType reads back as
		// TYPE_MOBILE after upper-casing.
		EMAIL_LABEL_TYPE_REVMAP.put(Email.TYPE_MOBILE, "mobile");

		EMAIL_TYPES = StringUtils.makeSet(new String[] { MAIL_INTERNET, MAIL_X400, MAIL_PREF, MAIL_HOME, MAIL_WORK });

	}


	public boolean isValidParamEntity(String pParamEntity)
	{
		return EMAIL_TYPES.contains(pParamEntity.toUpperCase());
	}


	public boolean isValidValue(Integer pTypeValue)
	{
		return EMAIL_TYPE_REVMAPPING.containsKey(pTypeValue);
	}


	public Integer mapParamEntities(Set<String> pValue)
	{
		if (pValue == null)
		{
			return DEFAULT_TYPE;
		}

		Integer emailType = EMAIL_TYPE_MAPPING.get(pValue);
		if (emailType == null && pValue.contains(MAIL_PREF))
		{
			// strip PREF flag from the set and check again.
			pValue.remove(MAIL_PREF);
			emailType = EMAIL_TYPE_MAPPING.get(pValue);
		}

		return emailType == null ? DEFAULT_TYPE : emailType;
	}


	public Set<String> mapParamValue(Integer pValue)
	{
		if (pValue == null)
		{
			return EMAIL_TYPE_REVMAPPING.get(DEFAULT_TYPE);
		}

		Set<String> paramEntities = EMAIL_TYPE_REVMAPPING.get(pValue);
		if (paramEntities == null)
		{
			// TYPE_MOBILE and TYPE_CUSTOM land here and get the set of TYPE_OTHER, which holds
			// just INTERNET.
			return EMAIL_TYPE_REVMAPPING.get(DEFAULT_TYPE);
		}

		return paramEntities;
	}


	public static int mapLabelToType(String pLabel)
	{
		if (pLabel == null)
		{
			return DEFAULT_TYPE;
		}
		Integer type = EMAIL_LABEL_TYPE_MAP.get(pLabel.toUpperCase());
		// Matching ignores case, so Mobile gives TYPE_MOBILE, while any other non-null label, such
		// as Cabin, gives TYPE_CUSTOM.
		return type != null ? type : Email.TYPE_CUSTOM;
	}


	public static String getCustomLabel(String pLabel)
	{
		return pLabel != null && pLabel.startsWith("_$!<") && pLabel.endsWith(">!$_") ? pLabel.substring(4, pLabel.length() - 4) : pLabel;
	}


	public static String getLabelFromType(int pType, String pCustomType)
	{
		if (EMAIL_TYPE_REVMAPPING.containsKey(pType))
		{
			// there's no label for this type
			return null;
		}
		String label = EMAIL_LABEL_TYPE_REVMAP.get(pType);
		// For example, TYPE_WORK gives null, TYPE_MOBILE gives mobile, and TYPE_CUSTOM gives the
		// caller's custom text unchanged.
		return label != null ? label : pCustomType;
	}
}
