/*
 * Displays one contact card in a ContactFragment and lets the user call, text, email, edit and
 * save it. onCreate either parses the JSON extra and shows it at once, or takes an id out of a
 * URI. In both cases loadContactAPI then requests contacts/{id} and replaces the card when the
 * server answers. The fragment holds the contact and the editing flag, and every switch between
 * view and edit calls invalidateOptionsMenu so the menu is rebuilt from that flag. The static
 * save-request and photo-broadcast helpers are also used by ProfileActivity.
 */
package com.evvania.android.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.evvania.android.EvvaniaApplication;
import com.evvania.android.Log;
import com.evvania.android.R;
import com.evvania.android.fragment.ContactFragment;
import com.evvania.android.helper.GsonHelper;
import com.evvania.android.http.BRequest;
import com.evvania.android.http.BVolley;
import com.evvania.android.http.GsonRequest;
import com.evvania.android.model.Contact;
import com.evvania.android.model.ContactHelper;
import com.evvania.android.model.Email;
import com.evvania.android.model.Photo;
import com.evvania.android.utils.ActionBarUtils;

import java.io.UnsupportedEncodingException;

/**
 * Shows one contact. The contact comes as JSON in EXTRA_CONTACT_JSON and is shown at once, then
 * fetched again by id so the card is current. A VIEW link (HomeActivity) puts a URI in the same
 * extra instead; its "id" parameter, or else its last path segment, is the contact id.
 */
public class ContactActivity extends BaseActivity {

    /**
     * Holds either a contact as JSON, recognised by an opening brace after trimming, or a URI
     * string. It is also the payload key of the photo-changed broadcast and is read by
     * ContactDetailActivity.
     */
    public static final String EXTRA_CONTACT_JSON = "com.evvania.android.ContactActivity.EXTRA_CONTACT_JSON";
    /**
     * When true, every contact shown is marked as the user's own through setProfile, both the
     * first one and the refreshed one.
     */
    public static final String EXTRA_IS_PROFILE = "com.evvania.android.ContactActivity.EXTRA_IS_PROFILE";
    /**
     * Key under which the delete broadcast carries the deleted contact's JSON;
     * ContactSearchAdapter reads it to drop that contact from its grid.
     */
    public static final String EXTRA_DELETED_CONTACT = "com.evvania.android.ContactActivity.EXTRA_DELETED_CONTACT";
    /**
     * Broadcast action sent by sendPhotoChangedIfNeeded; the search grid listens for it to swap
     * the thumbnail of the matching contact.
     */
    public static final String ACTION_PHOTO_CHANGED = "com.evvania.android.ContactActivity.ACTION_PHOTO_CHANGED";

    private ContactFragment fragment;
    private boolean isProfile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);
        ActionBarUtils.setLightTextActionBar(getActionBar(), null);

        // The fragment is declared in the layout, so it exists only after setContentView above;
        // every later method assumes it is non-null.
        fragment = (ContactFragment) getFragmentManager().findFragmentById(R.id.contact_fragment);
        isProfile = getIntent().getBooleanExtra(EXTRA_IS_PROFILE, false);

        String extra = getIntent().getStringExtra(EXTRA_CONTACT_JSON);
        String contactId = null;
        // Trimming before the brace test lets JSON with leading whitespace still be parsed. Any
        // other non-null value is treated as a URI. A missing extra leaves contactId null, so
        // nothing is loaded and the card stays empty.
        if (extra != null && extra.trim().startsWith("{")) {
            Contact contact = Contact.fromJson(extra);
            showContact(contact);
            // The id comes from the parsed contact, and the refresh below replaces this possibly
            // stale copy.
            contactId = contact.getId();
        } else if (extra != null) {
            contactId = getContactIdFromUri(Uri.parse(extra));
        }

        if (contactId != null) {
            loadContactAPI(contactId);
        }
    }

    /**
     * For a hierarchical URI with path /contacts/42 and query id=7, the query wins and gives 7;
     * without the id parameter it gives the last segment, 42. Opaque URIs such as mailto: give
     * null, as does a URI with neither part.
     */
    static String getContactIdFromUri(Uri uri) {
        String id = null;
        if (uri.isHierarchical()) {
            id = uri.getQueryParameter("id");
            if (TextUtils.isEmpty(id)) {
                id = uri.getLastPathSegment();
            }
        }
        // An empty query value or empty last segment becomes null, so onCreate skips the network
        // load.
        return TextUtils.isEmpty(id) ? null : id;
    }

    /**
     * The profile flag is set before the contact is handed over so the fragment renders it
     * accordingly. The menu is invalidated because the call, text and email items depend on the
     * new contact's numbers and emails.
     */
    private void showContact(Contact contact) {
        contact.setProfile(isProfile);
        fragment.setContact(contact);
        setTitle(contact.getName());
        invalidateOptionsMenu();
    }

    private void loadContactAPI(String contactId) {
        // The id is URI-encoded so an id taken from a link cannot add path segments or a query to
        // the request path.
        BVolley.iRq().add(new GsonRequest<Contact>("contacts/" + Uri.encode(contactId), Contact.class, new BRequest.BListener<Contact>() {
            @Override
            public void onResponse(Contact contact) {
                // An edit in progress is not replaced under the user.
                if (contact != null && !fragment.isEditing()) {
                    showContact(contact);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("Failed to load contact", error);
                // The toast appears only when nothing is on screen yet, as in the URI case; when
                // the JSON extra already filled the card, a failed refresh is only logged.
                if (fragment.getContact() == null) {
                    Toast.makeText(EvvaniaApplication.getInstance(), R.string.couldnt_load, Toast.LENGTH_SHORT).show();
                }
            }
        }));
    }

    /**
     * PUT contacts/{id} with the fields the contact-edit Gson writes; the listener gets the contact
     * as saved.
     */
    static GsonRequest<Contact> createSaveRequest(Contact contact, BRequest.BListener<Contact> listener) {
        // Serialized once, when the request is built, so later changes to the contact object do
        // not change what is sent.
        final String body = GsonHelper.getContactEditGson().toJson(contact);
        // The fifth argument is where ContactSearchAdapter passes its query parameters, so this
        // PUT sends none.
        return new GsonRequest<Contact>(Request.Method.PUT, "contacts/" + Uri.encode(contact.getId()), Contact.class, null, null, listener) {
            @Override
            public String getBodyContentType() {
                return "application/json";
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                // The JSON string is sent as the raw request body, encoded as UTF-8; if that
                // charset name were rejected, the parent's body would be sent instead.
                try {
                    return body.getBytes("UTF8");
                } catch (UnsupportedEncodingException e) {
                    return super.getBody();
                }
            }
        };
    }

    /**
     * Tells the grids and headers showing this contact that its primary photo changed.
     */
    static void sendPhotoChangedIfNeeded(Contact before, Contact after) {
        // Only the URLs of the primary photos are compared. A contact that loses its photo, or
        // keeps the same URL, sends nothing. Going from no photo to one, or from one URL to
        // another, broadcasts the saved contact.
        Photo oldPhoto = before.getPrimaryPhoto();
        Photo newPhoto = after.getPrimaryPhoto();
        String oldUrl = oldPhoto == null ? null : oldPhoto.getUrl();
        String newUrl = newPhoto == null ? null : newPhoto.getUrl();
        if (newUrl != null && !newUrl.equals(oldUrl)) {
            Intent intent = new Intent(ACTION_PHOTO_CHANGED);
            // The whole saved contact travels as JSON; receivers match it to their own copy and
            // take its primary photo.
            intent.putExtra(EXTRA_CONTACT_JSON, after.toJsonString());
            EvvaniaApplication.getInstance().sendBroadcast(intent);
        }
    }

    /**
     * Saves whatever the fragment holds now. The view menu is restored before the request goes
     * out, so the screen is back in view mode even if the save later fails.
     */
    private void saveContact() {
        // Leaving edit mode first drops the fields left empty.
        fragment.setEditing(false);
        invalidateOptionsMenu();
        // Read after leaving edit mode so it is the contact as trimmed there; it is also the
        // before-state for the photo comparison.
        final Contact edited = fragment.getContact();
        BVolley.iRq().add(createSaveRequest(edited, new BRequest.BListener<Contact>() {
            @Override
            public void onResponse(Contact saved) {
                sendPhotoChangedIfNeeded(edited, saved);
                // If the user started editing again while the save was in flight, the saved copy
                // is not shown, so the new edits survive.
                if (!fragment.isEditing()) {
                    showContact(saved);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("Failed to save contact", error);
                Toast.makeText(EvvaniaApplication.getInstance(), R.string.save_failed, Toast.LENGTH_SHORT).show();
            }
        }));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu resource is picked from the fragment's editing flag, which is why every mode
        // switch calls invalidateOptionsMenu.
        getMenuInflater().inflate(fragment.isEditing() ? R.menu.contact_edit : R.menu.contact, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Contact contact = fragment.getContact();
        // The call, text and email items exist only in the view menu, so they are looked up only
        // when not editing; a null contact hides all three.
        if (!fragment.isEditing()) {
            boolean hasPhone = contact != null && contact.getPhoneNumbers() != null && !contact.getPhoneNumbers().isEmpty();
            boolean hasEmail = contact != null && contact.getEmails() != null && !contact.getEmails().isEmpty();
            menu.findItem(R.id.action_contact_call).setVisible(hasPhone);
            menu.findItem(R.id.action_contact_text).setVisible(hasPhone);
            menu.findItem(R.id.action_contact_email).setVisible(hasEmail);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Contact contact = fragment.getContact();
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up while editing discards the edits instead of leaving the screen, the same as
                // onBackPressed.
                if (fragment.isEditing()) {
                    fragment.cancelEditing();
                    invalidateOptionsMenu();
                } else {
                    finish();
                }
                return true;
            case R.id.action_contact_edit_confirm:
                saveContact();
                return true;
            case R.id.action_contact_call:
                // onPrepareOptionsMenu keeps this item hidden unless there is at least one number,
                // so the first one is used here. ACTION_DIAL only fills in the dialer and does not
                // place the call.
                startActivity(new Intent(Intent.ACTION_DIAL,
                        Uri.fromParts("tel", contact.getPhoneNumbers().get(0).getNumber(), null)));
                return true;
            case R.id.action_contact_text:
                startActivity(new Intent(Intent.ACTION_SENDTO,
                        Uri.fromParts("smsto", contact.getPhoneNumbers().get(0).getNumber(), null)));
                return true;
            case R.id.action_contact_email:
                // Choosing an address hands it to handleEmailClick; dismissing the chooser does
                // nothing.
                ContactHelper.emailChooser(this, contact, new ContactHelper.EmailChooserListener() {
                    @Override
                    public void emailChosen(Email email) {
                        ContactHelper.handleEmailClick(email, ContactActivity.this);
                    }

                    @Override
                    public void noEmailChosen() {
                    }
                });
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        if (fragment.isEditing()) {
            fragment.cancelEditing();
            invalidateOptionsMenu();
        } else {
            super.onBackPressed();
        }
    }
}
