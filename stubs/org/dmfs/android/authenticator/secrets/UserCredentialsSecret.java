/*
 * Stand-in for the org.dmfs.android.authenticator library (not served by any registry): only the members the project calls.
 */
package org.dmfs.android.authenticator.secrets;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * User name and password, optionally for one authentication realm. The stored form is "user:password" or "user:password:realm", with "\\" and ":" in the
 * fields escaped by a backslash.
 */
public class UserCredentialsSecret extends StoredSecret
{
	private final String mUser;

	private final String mPassword;

	private final String mRealm;


	/**
	 * @param context
	 *            A {@link Context}.
	 * @param user
	 *            The user name.
	 * @param password
	 *            The password.
	 * @param realm
	 *            The realm the credentials are for or <code>null</code> for any realm.
	 */
	public UserCredentialsSecret(Context context, String user, String password, String realm)
	{
		mUser = user;
		mPassword = password;
		mRealm = realm;
	}


	/**
	 * Create the secret from its stored form.
	 * 
	 * @throws IllegalArgumentException
	 *             if the stored form is not valid.
	 */
	public UserCredentialsSecret(String stored)
	{
		List<String> fields = new ArrayList<String>();
		StringBuilder field = new StringBuilder();
		for (int i = 0, len = stored == null ? 0 : stored.length(); i < len; ++i)
		{
			char c = stored.charAt(i);
			if (c == '\\' && i + 1 < len)
			{
				field.append(stored.charAt(++i));
			}
			else if (c == ':')
			{
				fields.add(field.toString());
				field.setLength(0);
			}
			else
			{
				field.append(c);
			}
		}
		fields.add(field.toString());
		if (stored == null || fields.size() < 2 || fields.size() > 3)
		{
			throw new IllegalArgumentException("invalid user credentials secret");
		}
		mUser = fields.get(0);
		mPassword = fields.get(1);
		mRealm = fields.size() == 3 ? fields.get(2) : null;
	}


	public String getUser()
	{
		return mUser;
	}


	public String getPassword()
	{
		return mPassword;
	}


	/**
	 * @return the realm or <code>null</code> for any realm.
	 */
	public String getRealm()
	{
		return mRealm;
	}


	private static String escape(String field)
	{
		return field == null ? "" : field.replace("\\", "\\\\").replace(":", "\\:");
	}


	@Override
	public String toString()
	{
		return escape(mUser) + ":" + escape(mPassword) + (mRealm != null ? ":" + escape(mRealm) : "");
	}
}
