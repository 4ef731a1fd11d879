package org.dmfs.mimedir.vcard;

import android.provider.ContactsContract.CommonDataKinds;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.dmfs.utils.StringUtils;

public class URL implements ITypeMapper
{
	private static final String URL_PREF = "PREF";
	private static final String URL_OTHER = "OTHER";
	private static final String URL_WORK = "WORK";
	private static final String URL_HOME = "HOME";
	private static final int DEFAULT_TYPE = CommonDataKinds.Website.TYPE_HOMEPAGE;

	private static final Map<Set<String>, Integer> URL_TYPE_MAPPING = new HashMap<Set<String>, Integer>();
	private static final Map<Integer, Set<String>> URL_TYPE_REVMAPPING = new HashMap<Integer, Set<String>>();
	private static final Map<String, Integer> URL_LABEL_TYPE_MAP = new HashMap<String, Integer>();
	private static final Map<Integer, String> URL_LABEL_TYPE_REVMAP = new HashMap<Integer, String>();
	/**
	 * Upper-case names accepted as URL params. isValidParamEntity upper-cases its input before
	 * checking.
	 */
	private static final Set<String> URL_TYPES = StringUtils.makeSet(URL_HOME, URL_WORK, URL_PREF, URL_OTHER);

	static
	{
		URL_TYPE_MAPPING.put(StringUtils.makeSet(URL_HOME), CommonDataKinds.Website.TYPE_HOME);
		URL_TYPE_MAPPING.put(StringUtils.makeSet(URL_HOME, URL_PREF), CommonDataKinds.Website.TYPE_HOME);
		URL_TYPE_MAPPING.put(StringUtils.makeSet(URL_WORK), CommonDataKinds.Website.TYPE_WORK);
		URL_TYPE_MAPPING.put(StringUtils.makeSet(URL_WORK, URL_PREF), CommonDataKinds.Website.TYPE_WORK);
		URL_TYPE_MAPPING.put(StringUtils.makeSet(URL_OTHER), CommonDataKinds.Website.TYPE_OTHER);
		URL_TYPE_MAPPING.put(StringUtils.makeSet(URL_OTHER, URL_PREF), CommonDataKinds.Website.TYPE_OTHER);
		URL_TYPE_MAPPING.put(StringUtils.makeSet(URL_PREF), CommonDataKinds.Website.TYPE_HOMEPAGE);
		// An empty param set maps to TYPE_HOMEPAGE, the same as the default.
		URL_TYPE_MAPPING.put(StringUtils.makeSet(), CommonDataKinds.Website.TYPE_HOMEPAGE);
		// Only HOME, OTHER and WORK have params. Other types fail isValidValue and are written
		// with a label from getLabelFromType.
		URL_TYPE_REVMAPPING.put(CommonDataKinds.Website.TYPE_HOME, StringUtils.makeSet(URL_HOME));
		URL_TYPE_REVMAPPING.put(CommonDataKinds.Website.TYPE_OTHER, StringUtils.makeSet(URL_OTHER));
		URL_TYPE_REVMAPPING.put(CommonDataKinds.Website.TYPE_WORK, StringUtils.makeSet(URL_WORK));

		// Keys are upper case because mapLabelToType upper-cases the label.
		URL_LABEL_TYPE_MAP.put("BLOG", CommonDataKinds.Website.TYPE_BLOG);
		URL_LABEL_TYPE_MAP.put("FTP", CommonDataKinds.Website.TYPE_FTP);
		URL_LABEL_TYPE_MAP.put("PROFILE", CommonDataKinds.Website.TYPE_PROFILE);
		URL_LABEL_TYPE_MAP.put("HOMEPAGE", CommonDataKinds.Website.TYPE_HOMEPAGE);

		// These labels upper-case to the keys above, e.g. "Blog" to "BLOG", so they round-trip.
		URL_LABEL_TYPE_REVMAP.put(CommonDataKinds.Website.TYPE_BLOG, "Blog");
		URL_LABEL_TYPE_REVMAP.put(CommonDataKinds.Website.TYPE_FTP, "FTP");
		URL_LABEL_TYPE_REVMAP.put(CommonDataKinds.Website.TYPE_PROFILE, "Profile");
		URL_LABEL_TYPE_REVMAP.put(CommonDataKinds.Website.TYPE_HOMEPAGE, "Homepage");
	}


	@Override
	public boolean isValidParamEntity(String paramEntry)
	{
		// paramEntry must not be null.
		return URL_TYPES.contains(paramEntry.toUpperCase());
	}


	@Override
	public boolean isValidValue(Integer paramValue)
	{
		return URL_TYPE_REVMAPPING.containsKey(paramValue);
	}


	@Override
	public Integer mapParamEntities(Set<String> paramEntry)
	{
		if (paramEntry == null)
		{
			return DEFAULT_TYPE;
		}
		Integer type = URL_TYPE_MAPPING.get(paramEntry);
		if (type == null)
		{
			if (paramEntry.contains(URL_PREF))
			{
				// This removes PREF from the caller's set.
				paramEntry.remove(URL_PREF);
				type = URL_TYPE_MAPPING.get(paramEntry);
			}
		}
		return type != null ? type : DEFAULT_TYPE;
	}


	@Override
	public Set<String> mapParamValue(Integer paramValue)
	{
		if (paramValue == null)
		{
			// A new set is returned for each call, so callers may modify it.
			return new HashSet<String>();
		}
		else
		{
			Set<String> type = URL_TYPE_REVMAPPING.get(paramValue);
			return type != null ? type : new HashSet<String>();
		}
	}


	/**
	 * Tries to map a label from a native contacts app or a custom label to a native URL type. Returns <code>CommonDataKinds.Website.TYPE_OTHER</code> if label
	 * is <code>null</code> and <code>CommonDataKinds.Website.TYPE_CUSTOM</code> if the label is not recognized.
	 * 
	 * @param label
	 *            The label of the url, may be <code>null</code>.
	 * @return The mapped type, <code>CommonDataKinds.Website.TYPE_OTHER</code> if the label is <code>null</code> or <code>CommonDataKinds.Website.TYPE_CUSTOM</code>
	 *         if the label is not recognized.
	 */
	public static int mapLabelToType(String label)
	{
		if (label == null)
		{
			// Null gives TYPE_OTHER, while an unknown label gives TYPE_CUSTOM.
			return CommonDataKinds.Website.TYPE_OTHER;
		}

		Integer type = URL_LABEL_TYPE_MAP.get(label.toUpperCase());
		return type != null ? type : CommonDataKinds.Website.TYPE_CUSTOM;
	}


	/**
	 * Removes the Android label escape sequence, if any. This is usually used by Google Android to escape custom labels.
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
			// the substring is always in range.
			label = label.substring(4, label.length() - 4);
		}
		return label;
	}


	public static String getLabelFromType(int type, String customType)
	{
		// types with a param mapping need no label
		if (!URL_TYPE_REVMAPPING.containsKey(type))
		{
			// TYPE_BLOG, TYPE_FTP, TYPE_PROFILE and TYPE_HOMEPAGE get a fixed label. Any other
			// unmapped type, such as TYPE_CUSTOM, gets customType.
			String customLabel = URL_LABEL_TYPE_REVMAP.get(type);
			if (customLabel == null)
			{
				return customType;
			}
			else
			{
				return customLabel;
			}
		}
		// HOME, WORK and OTHER are expressed through params and return null.
		return null;
	}

}
