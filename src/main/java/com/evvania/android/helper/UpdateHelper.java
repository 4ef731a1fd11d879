/*
 * Runs one-off data migrations when the installed version code crosses fixed thresholds. Each
 * version maps to an update level: below 33 is level 1, below 51 is level 2, and anything higher
 * is Integer.MAX_VALUE, meaning no migration is pending. updateNeeded compares the level of the
 * installed version with the level of the last version stored in preferences. updateApp runs every
 * step from the stored level onward, then stores the installed version code so those steps do not
 * run again.
 */
package com.evvania.android.helper;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageManager;

import com.evvania.android.EvvaniaApplication;
import com.evvania.android.R;

import org.dmfs.carddav.Constants;

public class UpdateHelper {
	private static final int FIRST_UPDATE_VERSION = 33;
	private static final int SECOND_UPDATE_VERSION = 51;
	
	public static boolean updateNeeded(Context context) {
		// If the package lookup fails, the version stays 0, which maps to level 1.
		int currentVersion = 0;
		try {
			currentVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode; 
		} catch (PackageManager.NameNotFoundException e) {
		}
		
		int currentUpdate = getNeededUpdateForVersion(currentVersion);
		int lastUpdate = getNeededUpdateForVersion(EvvaniaApplication.getPrefsHelper().getLastVersion());
		
		// For example, a stored 40 gives level 2 and an installed 60 gives MAX_VALUE, so an update
		// is needed. Equal levels give false.
		return (currentUpdate > lastUpdate);
	}
	
	public static void updateApp(Context context) {
		int lastUpdate = getNeededUpdateForVersion(EvvaniaApplication.getPrefsHelper().getLastVersion());
		
		// Updates fall through so every later step is applied too
		switch (lastUpdate) {
			
			case 1:
				handleFirstUpdate(context);
			case 2:
				handleSecondUpdate();
		}
		
		try {
			int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
			EvvaniaApplication.getPrefsHelper().setLastVersion(versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			// Should never happen
		}
	}
	
	private static void handleFirstUpdate(Context context) {
		String accountType = context.getApplicationContext().getString(R.string.sync_account_type);
		
		AccountManager accountManager = AccountManager.get(context.getApplicationContext());
		
		Account[] accounts = accountManager.getAccountsByType(accountType);
		if(accounts.length > 0) {
			// Only the first account of the sync type is changed. With no such account, nothing
			// happens.
			accountManager.setUserData(accounts[0], Constants.ACCOUNT_GROUP_TYPE, "categories");
		}
	}
	
	private static void handleSecondUpdate() {
		// Users already welcomed get the contacts invite marked done, so the signup flow no longer
		// routes them to AskAllContactsActivity.
		if (EvvaniaApplication.getPrefsHelper().isReadyWelcomed()) {
			if (!EvvaniaApplication.getPrefsHelper().isImproveContactsInviteDone()) {
				EvvaniaApplication.getPrefsHelper().setImproveContactsInviteDone(true);
			}
		}
	}
	
	private static int getNeededUpdateForVersion(int version) {
		int update = Integer.MAX_VALUE;
		
		if (version < FIRST_UPDATE_VERSION)
			update = 1;
		else if (version < SECOND_UPDATE_VERSION)
			update = 2;
		
		return update;
	}
}
