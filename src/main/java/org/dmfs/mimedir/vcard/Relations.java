/*
 * Converts between Android Relation types and Apple style related-name labels. Two static maps,
 * built once from the same entries, translate in both directions: type to display label, and
 * upper-case label to type. The ITypeMapper methods accept only PREF and never map a type to or
 * from TYPE values. The kind of relation therefore travels only in the label, through
 * mapLabelToType, getCustomLabel and getLabelFromType.
 */
package org.dmfs.mimedir.vcard;

import android.provider.ContactsContract.CommonDataKinds.Relation;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Maps vCard X-ABRELATEDNAMES entities to ContactsContract Relation types. The kind of relation is given by an Apple style label (X-ABLABEL) like
 * "_$!&lt;Father&gt;!$_", so no type is expressed through TYPE parameters.
 */
public class Relations implements ITypeMapper
{
	/**
	 * The only TYPE value this mapper accepts.
	 */
	private final static String REL_PREF = "PREF";

	/**
	 * The type of a relation without a label.
	 */
	private final static int DEFAULT_TYPE = Relation.TYPE_CUSTOM;

	/**
	 * Upper-case label to type, filled from the reverse map so that the two stay inverse.
	 */
	private final static Map<String, Integer> RELATION_LABEL_TYPE_MAP = new HashMap<String, Integer>();

	private final static Map<Integer, String> RELATION_LABEL_TYPE_REVMAP = new HashMap<Integer, String>();

	static
	{
		RELATION_LABEL_TYPE_REVMAP.put(Relation.TYPE_ASSISTANT, "Assistant");
		RELATION_LABEL_TYPE_REVMAP.put(Relation.TYPE_BROTHER, "Brother");
		RELATION_LABEL_TYPE_REVMAP.put(Relation.TYPE_CHILD, "Child");
		RELATION_LABEL_TYPE_REVMAP.put(Relation.TYPE_DOMESTIC_PARTNER, "Domestic Partner");
		RELATION_LABEL_TYPE_REVMAP.put(Relation.TYPE_FATHER, "Father");
		RELATION_LABEL_TYPE_REVMAP.put(Relation.TYPE_FRIEND, "Friend");
		RELATION_LABEL_TYPE_REVMAP.put(Relation.TYPE_MANAGER, "Manager");
		RELATION_LABEL_TYPE_REVMAP.put(Relation.TYPE_MOTHER, "Mother");
		RELATION_LABEL_TYPE_REVMAP.put(Relation.TYPE_PARENT, "Parent");
		RELATION_LABEL_TYPE_REVMAP.put(Relation.TYPE_PARTNER, "Partner");
		RELATION_LABEL_TYPE_REVMAP.put(Relation.TYPE_REFERRED_BY, "Referred By");
		RELATION_LABEL_TYPE_REVMAP.put(Relation.TYPE_RELATIVE, "Relative");
		RELATION_LABEL_TYPE_REVMAP.put(Relation.TYPE_SISTER, "Sister");
		RELATION_LABEL_TYPE_REVMAP.put(Relation.TYPE_SPOUSE, "Spouse");

		// Labels are upper-cased as keys so that mapLabelToType ignores case.
		for (Map.Entry<Integer, String> entry : RELATION_LABEL_TYPE_REVMAP.entrySet())
		{
			RELATION_LABEL_TYPE_MAP.put(entry.getValue().toUpperCase(), entry.getKey());
		}
	}


	public boolean isValidParamEntity(String pParamEntity)
	{
		// Case-insensitive, so pref and PREF both pass.
		return REL_PREF.equalsIgnoreCase(pParamEntity);
	}


	/**
	 * No relation type has a TYPE parameter, all are written as labels.
	 */
	public boolean isValidValue(Integer pTypeValue)
	{
		return false;
	}


	public Integer mapParamEntities(Set<String> pValue)
	{
		// Ignores the values: every set, PREF included, maps to TYPE_CUSTOM.
		return DEFAULT_TYPE;
	}


	public Set<String> mapParamValue(Integer pValue)
	{
		// A new empty set on every call.
		return new HashSet<String>();
	}


	/**
	 * Maps a label (with or without the Apple markers "_$!&lt;" and "&gt;!$_") to a Relation type. <code>null</code> gives the default type, an unknown
	 * label TYPE_CUSTOM.
	 */
	public static int mapLabelToType(String pLabel)
	{
		if (pLabel == null)
		{
			return DEFAULT_TYPE;
		}
		// Example: _$!<Father>!$_ and father both give TYPE_FATHER, while Uncle gives TYPE_CUSTOM.
		Integer type = RELATION_LABEL_TYPE_MAP.get(getCustomLabel(pLabel).toUpperCase());
		return type != null ? type : Relation.TYPE_CUSTOM;
	}


	public static String getCustomLabel(String pLabel)
	{
		// Each marker is four characters long, and any string that has both markers is at least 8
		// long, so the substring is always valid. _$!<>!$_ gives an empty label; other strings
		// come back as given.
		return pLabel != null && pLabel.startsWith("_$!<") && pLabel.endsWith(">!$_") ? pLabel.substring(4, pLabel.length() - 4) : pLabel;
	}


	/**
	 * @return the Apple style label of a known type, the custom label otherwise.
	 */
	public static String getLabelFromType(int pType, String pCustomType)
	{
		String label = RELATION_LABEL_TYPE_REVMAP.get(pType);
		// TYPE_SPOUSE gives _$!<Spouse>!$_, while a type without a label, such as TYPE_CUSTOM,
		// returns pCustomType unchanged.
		return label != null ? "_$!<" + label + ">!$_" : pCustomType;
	}
}
