/*
 * Finds every account of the app's sync account type and, for each one, deletes its raw contacts
 * from the contacts provider and then removes the account itself. Only the context is kept, and
 * when there are no such accounts the call does nothing.
 */
package com.evvania.android.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;

import com.evvania.android.R;

/**
 * Removes what the sync left on the device. It runs at logout after prefs are wiped, so it finds
 * the sync account through AccountManager only.
 */
public class ContactProviderHelper {

	private final Context context;

	public ContactProviderHelper(Context context) {
		this.context = context;
	}

	/**
	 * Deletes the sync account's raw contacts for good (as its sync adapter, so they are not just
	 * marked deleted for an upload) and then removes the account, so the next login creates it
	 * again with new credentials.
	 */
	public void clear() {
		AccountManager accountManager = AccountManager.get(context);
		Account[] accounts = accountManager.getAccountsByType(context.getString(R.string.sync_account_type));
		for (Account account : accounts) {
			// The account name and type parameters limit the delete to this account's raw
			// contacts; without them the null selection would match the raw contacts of every
			// account.
			Uri rawContacts = ContactsContract.RawContacts.CONTENT_URI.buildUpon()
					.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
					.appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME, account.name)
					.appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE, account.type)
					.build();
			context.getContentResolver().delete(rawContacts, null, null);
			// removeAccountExplicitly needs API 22 and works only for accounts whose authenticator
			// belongs to the calling app; it removes the account without asking the user.
			accountManager.removeAccountExplicitly(account);
		}
	}
}
