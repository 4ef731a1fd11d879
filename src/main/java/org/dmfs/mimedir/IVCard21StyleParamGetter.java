package org.dmfs.mimedir;

/**
 * Maps the bare parameter values of vCard 2.1 (e.g. "TEL;HOME;VOICE:...") to the name of the parameter they belong to.
 */
public interface IVCard21StyleParamGetter
{
	/**
	 * @param bareValue
	 *            a parameter value that was given without a name.
	 * @return the name of the parameter the value belongs to or <code>null</code> if it is not known.
	 */
	public String getParamName(String bareValue);
}
