package org.dmfs.mimedir.vcard;

/**
 * Implementation of vCard attribute ORG.
 */
public class ORG {

	/**
	 * Component positions in the ORG value, company first.
	 */
	public static final int ORG_COMPANY = 0;
	public static final int ORG_DEPARTMENT = 1;

}
