/*
 * Picks a group name that no entry of a vCard already uses, for pairing an entry with its
 * X-ABLABEL.
 */
package org.dmfs.vcardadapter.entity;

import java.util.HashSet;
import java.util.Set;

import org.dmfs.mimedir.MimeDirEntity;
import org.dmfs.mimedir.vcard.VCard;

/**
 * Apple style labels: an entry and its X-ABLABEL share a group name like "item1" that no other entry of the vCard uses.
 */
final class VCardLabels
{
	private VCardLabels()
	{
	}


	/**
	 * Returns a group name not used in the given vCard.
	 */
	static String freeGroup(VCard vcard)
	{
		Set<String> used = new HashSet<String>();
		for (MimeDirEntity entity : vcard.getEntities())
		{
			if (entity.getGroupName() != null)
			{
				used.add(entity.getGroupName().toUpperCase());
			}
		}
		// Names are compared upper-cased, so with item1 and ITEM2 in use the loop stops at 3 and
		// returns "item3".
		int i = 1;
		while (used.contains("ITEM" + i))
		{
			i++;
		}
		return "item" + i;
	}
}
