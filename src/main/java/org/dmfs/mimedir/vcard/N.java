package org.dmfs.mimedir.vcard;

/**
 * Implementation of property N in vCard object.
 *
 */
public class N {

    /**
     * Component positions in the structured N value, family name first.
     */
    public static final int FAMILY_NAME = 0;
    public static final int GIVEN_NAME = 1;
    public static final int MIDDLE_NAME = 2;
    public static final int PREFIXES = 3;
    public static final int SUFFIXES = 4;

}
