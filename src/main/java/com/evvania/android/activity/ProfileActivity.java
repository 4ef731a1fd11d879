/*
 * Shows and edits the user's own card through ProfileFragment, using two loads that can finish in
 * either order. loadMeAPI fetches "me" and stores the contact document, and loadProfileAPI fetches
 * contacts/{id} for it. If the fragment asks before "me" has answered, only profileRequested is
 * set, and the "me" response then shows its own contact. Saves reuse ContactActivity's PUT request
 * and photo broadcast, and in the welcome step a save also moves the user to the next signup
 * screen.
 */
package com.evvania.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.evvania.android.EvvaniaApplication;
import com.evvania.android.Log;
import com.evvania.android.R;
import com.evvania.android.fragment.ProfileFragment;
import com.evvania.android.helper.SignUpHelper;
import com.evvania.android.http.BRequest;
import com.evvania.android.http.BVolley;
import com.evvania.android.http.GsonRequest;
import com.evvania.android.http.MeResponse;
import com.evvania.android.model.Contact;
import com.evvania.android.utils.ActionBarUtils;

/**
 * The user's own card: the contact document of "me". During signup it is the welcome step: the
 * card can be completed, and done saves it, marks the user welcomed and opens the next step.
 */
public class ProfileActivity extends BaseActivity {

    /**
     * Set from the "me" response and replaced by each saved contact; its id is what loadProfileAPI
     * requests.
     */
    private Contact myContactDocument;
    /**
     * Set once the fragment asked for the card; until "me" has given the document's id the card
     * comes with the "me" response.
     */
    private boolean profileRequested = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Signup status comes from the welcomed preference, which goToNextStep sets to true. Until
        // then this screen records itself as the current welcome step and uses the signup action
        // bar.
        if (isFirstTime()) {
            EvvaniaApplication.getPrefsHelper().setWelcomeCurrentStep(3);
            ActionBarUtils.setSignupActionBar(getActionBar(), getString(R.string.profile_card_intro));
        } else {
            ActionBarUtils.setLightTextActionBar(getActionBar(), getString(R.string.view_profile));
        }

        // ProfileFragment starts the loads from its onCreate, while this inflates.
        setContentView(R.layout.activity_profile);
    }

    private ProfileFragment getProfileFragment() {
        return (ProfileFragment) getFragmentManager().findFragmentById(R.id.profile_fragment);
    }

    private boolean isFirstTime() {
        return !EvvaniaApplication.getPrefsHelper().isReadyWelcomed();
    }

    public Contact getMyContactDocument() {
        return myContactDocument;
    }

    private void showProfile(Contact contact) {
        // Every contact shown here is flagged as the user's own, whatever the server returned.
        contact.setProfile(true);
        if (isFirstTime()) {
            // The welcome step offers the phone's own number.
            contact.setCurrentPhoneNumber();
        }
        getProfileFragment().setContact(contact);
        invalidateOptionsMenu();
    }

    /**
     * (Re)loads the card by the document's id.
     */
    public void loadProfileAPI() {
        profileRequested = true;
        if (myContactDocument == null) {
            return;
        }
        BVolley.iRq().add(new GsonRequest<Contact>("contacts/" + myContactDocument.getId(), Contact.class, new BRequest.BListener<Contact>() {
            @Override
            public void onResponse(Contact contact) {
                // A response that arrives while the user is editing is dropped, so edits in
                // progress are kept; a null body is ignored.
                if (contact != null && !getProfileFragment().isEditing()) {
                    showProfile(contact);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("didnt load profile", error);
            }
        }));
    }

    /**
     * Loads the user's contact document, with its linked services.
     */
    public void loadMeAPI() {
        BVolley.iRq().add(new GsonRequest<MeResponse>("me", MeResponse.class, new BRequest.BListener<MeResponse>() {
            @Override
            public void onResponse(MeResponse response) {
                // A response without a user or contact leaves the document null, so loadProfileAPI
                // keeps returning early and no error is shown.
                if (response.user == null || response.user.getContact() == null) {
                    return;
                }
                myContactDocument = response.user.getContact();
                myContactDocument.setProfile(true);
                // The card is shown only if the fragment has already asked for it and is not
                // editing; otherwise the document is just stored for a later loadProfileAPI.
                if (profileRequested && !getProfileFragment().isEditing()) {
                    showProfile(myContactDocument.serializeCopy());
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("didnt load me info", error);
                Toast.makeText(EvvaniaApplication.getInstance(), R.string.couldnt_load, Toast.LENGTH_SHORT).show();
            }
        }));
    }

    /**
     * Switches the fragment's mode and rebuilds the menu, since onCreateOptionsMenu picks its
     * resource from the editing flag.
     */
    public void setEditing(boolean editing) {
        getProfileFragment().setEditing(editing);
        invalidateOptionsMenu();
    }

    /**
     * Saves the card; in the welcome step the user then moves on to the next signup screen.
     */
    private void saveProfile(final boolean proceed) {
        final ProfileFragment fragment = getProfileFragment();
        // Edit mode ends before the contact is read, as in ContactActivity.saveContact, and the
        // menu is rebuilt at once even though the save may still fail.
        fragment.setEditing(false);
        invalidateOptionsMenu();
        final Contact profile = fragment.getContact();
        // With no card loaded there is nothing to save, but in the welcome step the user still
        // moves on.
        if (profile == null) {
            if (proceed) {
                goToNextStep();
            }
            return;
        }

        BVolley.iRq().add(ContactActivity.createSaveRequest(profile, new BRequest.BListener<Contact>() {
            @Override
            public void onResponse(Contact saved) {
                // profile is the state sent to the server, so a new primary photo URL in the saved
                // contact triggers the broadcast.
                ContactActivity.sendPhotoChangedIfNeeded(profile, saved);
                myContactDocument = saved;
                myContactDocument.setProfile(true);
                // In the welcome step the card is not redrawn, because the screen is about to be
                // left; goToNextStep finishes it only when there is a next intent.
                if (proceed) {
                    goToNextStep();
                } else if (!fragment.isEditing()) {
                    showProfile(saved.serializeCopy());
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("Failed to save profile", error);
                Toast.makeText(EvvaniaApplication.getInstance(), R.string.save_failed, Toast.LENGTH_SHORT).show();
            }
        }));
    }

    private void goToNextStep() {
        // The welcomed flag is set before the next intent is built, even when there is none, so
        // isFirstTime returns false for this activity from here on.
        EvvaniaApplication.getPrefsHelper().setKeyReadyWelcomed(true);
        Intent intent = SignUpHelper.getNextSignupIntent(getApplicationContext(), this);
        if (intent != null) {
            startActivity(intent);
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The welcome check comes first, so during signup the same menu is used whether or not the
        // card is being edited.
        if (isFirstTime()) {
            getMenuInflater().inflate(R.menu.profile_first_time, menu);
        } else if (getProfileFragment().isEditing()) {
            getMenuInflater().inflate(R.menu.contact_edit, menu);
        } else {
            getMenuInflater().inflate(R.menu.profile, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                if (getProfileFragment().isEditing()) {
                    getProfileFragment().cancelEditing();
                    invalidateOptionsMenu();
                } else {
                    finish();
                }
                return true;
            // action_edit only enters edit mode; confirm saves and stays, while done saves and
            // continues the signup.
            case R.id.action_edit:
                setEditing(true);
                return true;
            case R.id.action_contact_edit_confirm:
                saveProfile(false);
                return true;
            case R.id.action_done:
                saveProfile(true);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
