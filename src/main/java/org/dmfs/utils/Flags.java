/*
 * Static bit-mask tests. has(6, 2) is true because 6 & 2 is 2, while has(6, 3) is false because 6
 * & 3 is also 2.
 */
package org.dmfs.utils;

/**
 * Helpers to test bit flags.
 */
public final class Flags
{
	/**
	 * @return <code>true</code> if all bits of <code>flag</code> are set in <code>flags</code>.
	 */
	public static boolean has(int flags, int flag)
	{
		return (flags & flag) == flag;
	}


	/**
	 * @return <code>true</code> if not all bits of <code>flag</code> are set in <code>flags</code>.
	 */
	public static boolean hasNot(int flags, int flag)
	{
		return (flags & flag) != flag;
	}


	private Flags()
	{
	}
}
