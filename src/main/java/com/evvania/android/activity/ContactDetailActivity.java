/*
 * Lists one kind of detail for a contact passed as JSON, by giving ContactDetailFragment the
 * contact together with a ContactDetails value; Up closes the screen.
 */
package com.evvania.android.activity;

import android.os.Bundle;
import android.view.MenuItem;

import com.evvania.android.R;
import com.evvania.android.fragment.ContactDetailFragment;
import com.evvania.android.model.Contact;
import com.evvania.android.utils.ActionBarUtils;

/**
 * Lists every entry of one kind of detail of a contact (its websites, schools or employers), for
 * contacts with more than the card shows.
 */
public class ContactDetailActivity extends BaseActivity {

    public static final String EXTRA_DETAIL_CONTACT = "com.evvania.android.ContactDetailActivity.EXTRA_DETAIL_CONTACT";

    /**
     * The kinds of detail the fragment can be asked to list.
     */
    public enum ContactDetails {
        WEBSITE, EDUCATION, EMPLOYMENT
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_detail);

        Contact contact = Contact.fromJson(getIntent().getStringExtra(ContactActivity.EXTRA_CONTACT_JSON));
        // The extra holds the constant's name.
        ContactDetails details = ContactDetails.valueOf(getIntent().getStringExtra(EXTRA_DETAIL_CONTACT));
        // A missing or unrecognised detail name has already made valueOf throw before this point;
        // the contact's name becomes the action bar title.
        ActionBarUtils.setLightTextActionBar(getActionBar(), contact.getName());

        ContactDetailFragment fragment = (ContactDetailFragment) getFragmentManager().findFragmentById(R.id.contact_detail_fragment);
        fragment.setContact(contact, details);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
