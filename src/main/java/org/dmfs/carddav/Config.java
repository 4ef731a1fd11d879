/*
 * Holds two global static flags; setConfig only sets CONFIG_DONE and ignores its context.
 */
package org.dmfs.carddav;

import android.content.Context;

public class Config
{
	public static boolean CONFIG_DONE = false;
	public static boolean SYNC_ALL_ENTITIES = true;
	

	public static void setConfig(Context context)
	{
		CONFIG_DONE = true;
	}
}
