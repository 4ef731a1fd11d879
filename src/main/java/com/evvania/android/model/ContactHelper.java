/*
 * Helpers for emailing a contact. emailChooser narrows the contact's addresses to non-empty ones
 * and reports the result through a listener, either at once or after a dialog. handleEmailClick
 * starts a mailto compose intent for an Email.
 */
package com.evvania.android.model;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.evvania.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Email actions on a contact.
 */
public class ContactHelper {

    /**
     * Callback for emailChooser. It may run synchronously inside emailChooser or later, from the
     * dialog.
     */
    public interface EmailChooserListener {
        void emailChosen(Email email);

        void noEmailChosen();
    }

    /**
     * Picks one of the contact's addresses: with none the listener hears noEmailChosen, with one
     * it is chosen at once, with several the user picks one in a dialog (cancelling it is
     * noEmailChosen).
     */
    public static void emailChooser(Activity activity, Contact contact, final EmailChooserListener listener) {
        // Filtered copy: null entries and entries with an empty address are skipped, so dialog
        // positions map straight into this list.
        final List<Email> emails = new ArrayList<Email>();
        if (contact.getEmails() != null) {
            for (Email email : contact.getEmails()) {
                if (email != null && !email.isEmpty())
                    emails.add(email);
            }
        }

        if (emails.isEmpty()) {
            listener.noEmailChosen();
        } else if (emails.size() == 1) {
            listener.emailChosen(emails.get(0));
        } else {
            // E.g. three valid emails give a three-item array; tapping the second item gives which
            // = 1, which selects emails.get(1).
            String[] addresses = new String[emails.size()];
            for (int i = 0; i < addresses.length; i++) {
                addresses[i] = emails.get(i).getAddress();
            }
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.choose_email)
                    .setItems(addresses, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            listener.emailChosen(emails.get(which));
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Pressing back cancels the dialog, and that counts as no choice.
                            listener.noEmailChosen();
                        }
                    })
                    .show();
        }
    }

    /**
     * Opens the mail app with a new message to the address.
     */
    public static void handleEmailClick(Email email, Context context) {
        // Uri.fromParts makes the address the scheme-specific part, giving a mailto URI with no
        // subject or body.
        context.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email.getAddress(), null)));
    }
}
