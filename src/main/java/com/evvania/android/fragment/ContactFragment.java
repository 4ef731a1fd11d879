/*
 * Shows one contact as a form of grouped rows under a photo header, and runs the contact's server
 * actions from that screen: edit, merge, unmerge, disable sharing, delete and connect by email.
 * setContact builds the header, a ContactFormHelper and the groups, adding a manage group unless
 * the contact is the user's profile or is being edited. Starting an edit swaps the shown contact
 * for a copy and keeps the original for cancelEditing. Merge and unmerge first open a picker
 * activity, then post from onActivityResult through one shared listener that reloads the activity.
 * A broadcast receiver registered in onCreateView takes photo changes from ContactActivity.
 */
package com.evvania.android.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.evvania.android.EvvaniaApplication;
import com.evvania.android.Log;
import com.evvania.android.R;
import com.evvania.android.activity.BaseActivity;
import com.evvania.android.activity.ContactActivity;
import com.evvania.android.activity.GalleryActivity;
import com.evvania.android.activity.SelectContactsActivity;
import com.evvania.android.activity.UnmergeServicesActivity;
import com.evvania.android.adapter.SharingAdapter;
import com.evvania.android.form.BWFormFragment;
import com.evvania.android.form.BWFormGroup;
import com.evvania.android.form.BWFormModel;
import com.evvania.android.helper.ContactFormHelper;
import com.evvania.android.helper.GsonHelper;
import com.evvania.android.http.BRequest;
import com.evvania.android.http.BVolley;
import com.evvania.android.http.GsonRequest;
import com.evvania.android.model.Contact;
import com.evvania.android.model.ContactHelper;
import com.evvania.android.model.Email;
import com.evvania.android.model.Photo;
import com.evvania.android.utils.KeyboardUtils;
import com.evvania.android.view.RoundedHeaderContactImageView;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class ContactFragment extends BWFormFragment {

    /**
     * Request code for UnmergeServicesActivity. The unmerge branch of onActivityResult does not
     * compare against it and goes by the result's extra instead.
     */
    private static final int UNMERGE_REQUEST_CODE = 2000;

    /**
     * Extra key carrying the shown contact's id to both SelectContactsActivity and
     * UnmergeServicesActivity.
     */
    public static final String SEARCH_MERGE_QUERY_EXTRA = "searchMergeQueryExtra";
    /**
     * Broadcast sent once the user confirms the dialog shown after a successful delete, with the
     * deleted contact's JSON attached.
     */
    public static final String ACTION_DELETE_CONTACT = "com.evvania.android.delete_contact";
    public static final String ACTION_MERGE_CONTACT = "com.evvania.android.merge_contact";
    /**
     * Progress dialog shown while a merge or unmerge request runs; mergeActivityListener cancels
     * it on success or failure.
     */
    private ProgressDialog dialog;
    private RoundedHeaderContactImageView headerImageView;
    private View headerView;
    protected Button headerConnectButton;
    private Contact contact;
    /**
     * The contact as it was before editing began, restored by cancelEditing.
     */
    private Contact nonEditContact;
    /**
     * Null until setContact runs, which is why setEditing checks it before passing the editing
     * flag on.
     */
    protected ContactFormHelper contactFormHelper;

    /**
     * After each layout pass, finds the first form row whose model was just added while editing,
     * clears that flag so the row is handled only once, then focuses its text field and raises the
     * keyboard. It stops at the first match, so a later newly added row waits for the next layout
     * pass.
     */
    private final View.OnLayoutChangeListener checkForNewlyAddedFieldsListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            for (int index = 0; index < mainLinearLayout.getChildCount(); index++) {
                View child = mainLinearLayout.getChildAt(index);
                if (child.getTag() instanceof BWFormModel) {
                    BWFormModel model = (BWFormModel) child.getTag();
                    if (model.getEidModel() != null && model.getEidModel().isEditAdded()) {
                        model.getEidModel().setEditAdded(false);
                        EditText newEditText = (EditText) child.findViewWithTag(BWFormModel.EDIT_TEXT_VIEW_TAG);
                        if (newEditText != null) {
                            newEditText.requestFocus();
                            KeyboardUtils.postShowKeyboard(newEditText, true);
                        }
                        return;
                    }
                }
            }
        }
    };

    {
        // Default separator layout between groups; the manage group swaps in its own in-group
        // separator.
        groupSeparatorResource = R.layout.bw_form_group_separator;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View ret = super.onCreateView(inflater, container, savedInstanceState);
        createHeader(inflater);
        // The photo-change receiver is registered here, on every view creation. It unregisters
        // itself when its first broadcast arrives, or in onDestroyView if none arrived.
        mainLinearLayout.addOnLayoutChangeListener(checkForNewlyAddedFieldsListener);
        scrollView.setOnTouchListener(onTouchListener);
        getActivity().registerReceiver(broadcastReceiver, new IntentFilter(ContactActivity.ACTION_PHOTO_CHANGED));
        return ret;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            getActivity().unregisterReceiver(broadcastReceiver);
        } catch (IllegalArgumentException e) {
            // Already unregistered by its first broadcast.
        }
    }

    /**
     * The header is inserted as the first child of mainLinearLayout, above every form group.
     */
    protected void createHeader(LayoutInflater inflater) {
        headerView = inflater.inflate(R.layout.contact_header, mainLinearLayout, false);
        headerImageView = (RoundedHeaderContactImageView) headerView.findViewById(R.id.contact_image_view);
        headerImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The gallery opens only when the contact has at least one photo; the photos
                // travel to it as a JSON array of Photo.
                if (contact != null && !contact.getPhotos().isEmpty()) {
                    Intent intent = new Intent(getActivity(), GalleryActivity.class);

                    String photos = GsonHelper.defaultGson().toJson(contact.getPhotos(),
                            new TypeToken<ArrayList<Photo>>() {
                            }.getType());
                    intent.putExtra(GalleryActivity.PICTURE_ARRAY_EXTRA, photos);
                    intent.putExtra(BaseActivity.EXTRA_TITLE, contact.getName());
                    startActivity(intent);
                }
            }
        });
        headerConnectButton = (Button) headerView.findViewById(R.id.connect_button);
        mainLinearLayout.addView(headerView, 0);

        headerConnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSharingConnect();
            }
        });
    }

    /**
     * Rebuilds the groups from the helper alone, so the manage group is not added back.
     */
    public void removeViewsAfterDelete(Context context) {
        groups = contactFormHelper.createContactGroups(context);
        createViews();
    }

    /**
     * Order is edit, merge, unmerge, unshare (only while sharing is enabled), delete. Requires contact to
     * be non-null.
     */
    private BWFormGroup createManageGroup() {
        BWFormGroup manageGroup = new BWFormGroup(R.string.manage, getResources());
        manageGroup.setSeparatorResource(R.layout.bw_form_ingroup_separator);
        manageGroup.add(createEditModel());
        manageGroup.add(createMergeModel());
        manageGroup.add(createUnmergeModel());
        if (contact.isSharingEnabled()) {
            manageGroup.add(createUnshareModel());
        }
        manageGroup.add(createDeleteModel());
        return manageGroup;
    }

    private BWFormModel createEditModel() {
        BWFormModel editModel = new BWFormModel(getResources().getString(R.string.edit_information), null, R.drawable.edit);
        editModel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles editing, so the same row both starts and stops an edit; invalidating the
                // options menu lets the activity redraw its menu for the new mode.
                setEditing(!isEditing());
                getActivity().invalidateOptionsMenu();
                scrollView.fullScroll(View.FOCUS_UP);
            }
        });

        return editModel;
    }

    private BWFormModel createMergeModel() {
        BWFormModel mergeModel = new BWFormModel(getResources().getString(R.string.merge), null, R.drawable.merge);
        mergeModel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mergeOnClick();
            }
        });

        return mergeModel;
    }

    private BWFormModel createUnmergeModel() {
        BWFormModel unmergeModel = new BWFormModel(getResources().getString(R.string.unmerge), null, R.drawable.unmerge);
        unmergeModel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unmergeOnClick();
            }
        });
        return unmergeModel;
    }

    private BWFormModel createUnshareModel() {
        BWFormModel unshareModel = new BWFormModel(getString(R.string.disable_sharing), null, R.drawable.disable_sharing);
        unshareModel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unshareOnClick();
            }
        });
        return unshareModel;
    }

    private BWFormModel createDeleteModel() {
        BWFormModel deleteModel = new BWFormModel(getResources().getString(R.string.delete), null, R.drawable.x_small);
        deleteModel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteOnClick();
            }
        });

        return deleteModel;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A merge result holds the chosen contacts as JSON. Removing the shown contact depends on
        // Contact's equality check, and if nothing else is left no request is sent.
        if (SearchFragment.SelectionAction.MERGE.getRequestCode() == requestCode &&
                resultCode == Activity.RESULT_OK) {
            String json = data.getStringExtra(SelectContactsActivity.EXTRA_RESULT_JSON_STR);

            List<Contact> toMergeContacts = GsonHelper.listOfContacts(json);

            // The contact being viewed is not merged into itself.
            if (toMergeContacts.contains(this.contact)) {
                toMergeContacts.remove(contact);
            }
            if (toMergeContacts.isEmpty()) {
                return;
            }

            this.dialog = ProgressDialog.show(getActivity(), null, "Merging Contacts");
            mergeAPI(toMergeContacts);

        } else if (resultCode == Activity.RESULT_OK && data.hasExtra(UnmergeServicesActivity.EXTRA_UNMERGE_IDS_STR)) {
            ArrayList<String> extraServiceIds = data.getStringArrayListExtra(UnmergeServicesActivity.EXTRA_UNMERGE_IDS_STR);
            if (!extraServiceIds.isEmpty()) {
                this.dialog = ProgressDialog.show(getActivity(), null, "Unmerging Contacts");
                unmergeAPI(extraServiceIds);
            }
        }
    }

    private void mergeOnClick() {
        Intent intent = new Intent(getActivity(), SelectContactsActivity.class);
        // The contact id goes to the picker under the search-query extra.
        String query = contact.getId();
        intent.putExtra(SEARCH_MERGE_QUERY_EXTRA, query);
        startActivityForResult(intent, SearchFragment.SelectionAction.MERGE.getRequestCode());
    }

    /**
     * Shared by the merge and unmerge requests. On success it broadcasts the merge, closes the
     * progress dialog and restarts this activity with its own intent and no animation, so the
     * screen reloads. On failure it only closes the progress dialog.
     */
    private final BRequest.BListener<JsonObject> mergeActivityListener = new BRequest.BListener<JsonObject>() {
        @Override
        public void onResponse(JsonObject response) {
            super.onResponse(response);

            Intent broadcastIntent = new Intent(ACTION_MERGE_CONTACT);
            EvvaniaApplication.getInstance().sendBroadcast(broadcastIntent);
            if (dialog != null) {
                dialog.cancel();
            }
            // Without an activity the user has left this screen already, so there is none to reload.
            if (getActivity() == null) {
                return;
            }

            // Reuses the activity's own launch intent. Finishing first and then overriding the
            // transition with 0, 0 suppresses both the close and the reopen animation.
            Intent intent = getActivity().getIntent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            getActivity().finish();
            getActivity().overridePendingTransition(0, 0);
            startActivity(intent);
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            super.onErrorResponse(error);
            if (dialog != null) {
                dialog.cancel();
            }
        }
    };

    /**
     * Builds a JSON POST whose body is the given string encoded as UTF-8; if that encoding were
     * unavailable it falls back to the base request's body. Both merge and unmerge go through here
     * and share mergeActivityListener.
     */
    private GsonRequest.SimpleGsonRequest getMergeActivityRequest(String path, final String body) {
        return new GsonRequest.SimpleGsonRequest(Request.Method.POST, path, null, null, mergeActivityListener) {

            @Override
            public String getBodyContentType() {
                return "application/json";
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                byte[] bytes = null;
                try {
                    bytes = body.getBytes("UTF8");
                } catch (UnsupportedEncodingException e) {
                    bytes = super.getBody();
                }
                return bytes;
            }
        };
    }

    protected void mergeAPI(List<Contact> toMergeContacts) {
        // The shown contact's id is always first, followed by each selected contact's id in
        // selection order. Viewing contact a and choosing b and c gives the ids a, b, c, posted to
        // merges.
        if (toMergeContacts.size() >= 1) {
            MergePostBody mergePostBody = new MergePostBody();
            mergePostBody.ids.add(getContact().getId());
            for (Contact contact : toMergeContacts) {
                mergePostBody.ids.add(contact.getId());
            }
            String strIds = GsonHelper.defaultGson().toJson(mergePostBody);
            BVolley.iRq().add(getMergeActivityRequest("merges", strIds));
        }
    }

    private void unmergeOnClick() {
        Intent intent = new Intent(getActivity(), UnmergeServicesActivity.class);
        String query = contact.getId();
        intent.putExtra(SEARCH_MERGE_QUERY_EXTRA, query);
        startActivityForResult(intent, UNMERGE_REQUEST_CODE);
    }


    /**
     * Posts the shown contact's id together with the service ids chosen in UnmergeServicesActivity
     * to contacts/unmerge.
     */
    protected void unmergeAPI(ArrayList<String> serviceIds) {
        UnMergePostBody unMergePostBody = new UnMergePostBody();
        unMergePostBody.id = contact.getId();
        unMergePostBody.service_ids = serviceIds;

        String strIds = GsonHelper.defaultGson().toJson(unMergePostBody);
        BVolley.iRq().add(getMergeActivityRequest("contacts/unmerge", strIds));
    }

    private void unshareOnClick() {
        // Sends DELETE to shares/{id}. On success only the local sharing state and the header are
        // updated, so the background turns dark unless the contact is the profile.
        String url = "shares/" + contact.getId();
        BVolley.iRq().add(new GsonRequest.SimpleGsonRequest(Request.Method.DELETE, url, null, null, new BRequest.BListener<JsonObject>() {
            @Override
            public void onResponse(JsonObject object) {
                contact.setSharing("disabled");
                prepareHeader();
            }

            @Override
            public void onErrorResponse(VolleyError e) {
                Toast.makeText(getActivity(), "Delete Failed, Try Again", 2000).show();
            }
        }));
    }

    private void deleteOnClick() {
        String contactId = contact.getId();
        deleteAPI(contactId);
    }

    /**
     * Sends DELETE to contacts/{id}. The confirmation dialog appears only if the fragment is still
     * attached, and its button both closes the activity and broadcasts ACTION_DELETE_CONTACT.
     */
    private void deleteAPI(String contactId) {
        String url = "contacts/" + contactId;
        BVolley.iRq().add(new GsonRequest.SimpleGsonRequest(Request.Method.DELETE, url, null, null, new BRequest.BListener<JsonObject>() {
            @Override
            public void onResponse(JsonObject object) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getActivity().finish();
                        Intent intent = new Intent(ContactFragment.ACTION_DELETE_CONTACT);
                        intent.putExtra(ContactActivity.EXTRA_DELETED_CONTACT, contact.toJsonString());
                        getActivity().sendBroadcast(intent);
                    }
                };

                if (isAdded()) {
                    new AlertDialog.Builder(getActivity())
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle("Contact Deleted")
                            .setMessage("Contact will be removed from your phone's address book during the next sync.")
                            .setNeutralButton("Ok", listener)
                            .show();
                }
            }

            @Override
            public void onErrorResponse(VolleyError e) {
                // Uses the application context, so the toast can still be shown after the fragment
                // has left its activity.
                Toast.makeText(EvvaniaApplication.getInstance(), "Delete Failed, Try Again", Toast.LENGTH_SHORT).show();
            }
        }));
    }

    @Override
    protected void updateModels(boolean editing) {

        // Nothing is rebuilt while there is no contact; the base class still receives the editing
        // flag.
        if (contact != null) {

            if (editing) {
                //When we start editing, a copy / reset point is made so we can
                //rollback changes.
                nonEditContact = contact;
                //Make a copy we can edit so that the original is unaffected.
                contact = contact.serializeCopy();
                contact.setProfile(nonEditContact.isProfile());
            }
            groups = contactFormHelper.createContactGroups(getActivity());
            // The manage group appears only in view mode and only for contacts other than the
            // profile.
            if (!editing && !contact.isProfile()) {
                groups.add(createManageGroup());
            }
            createViews();
        }
        super.updateModels(editing);
    }

    public Contact getContact() {
        return contact;
    }

    /**
     * Needs a non-null contact and must run after onCreateView, since prepareHeader uses the
     * header views created there. The helper is rebuilt with the current editing, profile and
     * first-time flags.
     */
    public void setContact(Contact contact) {
        this.contact = contact;
        prepareHeader();
        this.contactFormHelper = new ContactFormHelper(isEditing(), contact.isProfile(), isFirstTime(), this);
        this.groups.clear();
        groups = contactFormHelper.createContactGroups(getActivity());
        if (!isEditing() && !contact.isProfile()) {
            groups.add(createManageGroup());
        }
        createViews();
    }

    /**
     * Background priority: the profile's header is white, a contact with sharing enabled is blue
     * and any other contact is dark. The connect button is shown only when the contact can share.
     */
    protected void prepareHeader() {
        headerImageView.setContact(contact);
        headerConnectButton.setVisibility(getContact().canShare() ? View.VISIBLE : View.GONE);
        if (contact.isProfile()) {
            headerView.setBackgroundResource(R.color.white);
        } else if (contact.isSharingEnabled()) {
            headerView.setBackgroundResource(R.color.intense_blue);
        } else {
            headerView.setBackgroundResource(R.color.dark_bg);
        }
    }

    public void toggleEditing() {
        setEditing(!editing);
    }

    @Override
    public void setEditing(boolean editing) {
        // The helper gets the flag before the base class runs, so any rebuild that follows sees
        // the new mode.
        if (contactFormHelper != null) {
            contactFormHelper.setEditing(editing);
        }
        super.setEditing(editing);
    }

    /**
     * Removes each empty EID model from the contact's data; the form's views are not touched here.
     */
    @Override
    public void removeEmptyViews() {
        for (BWFormGroup group : groups) {
            for (BWFormModel model : group.getModels()) {
                if (model.getEidModel() != null && model.getEidModel().isEmpty()) {
                    contact.remove(model.getEidModel().getClass(), model.getEidModel());
                }
            }
        }
    }

    public void cancelEditing() {
        //Only execute this if we are currently in edit mode.
        if (isEditing()) {
            contact = nonEditContact; //Resetting to the state before we started editing.
            setEditing(false);
        }
    }

    /**
     * Posts to shares with a single recipient, the chosen email address. The dialog is local to
     * each call, so every request closes its own. On success the contact is marked as having an
     * outbound request and the header is redrawn.
     */
    private void doSharingAPI(Email email) {
        final ProgressDialog dialog = ProgressDialog.show(getActivity(), null, "Connecting...");

        SharingFragment.SharePostBody body = new SharingFragment.SharePostBody();
        List<SharingAdapter.Recipient> recipients = body.recipients;
        String address = email.getAddress();
        recipients.add(new SharingAdapter.Recipient(address));

        final String bodyStr = GsonHelper.getContactEditGson().toJson(body);
        BVolley.iRq().add(new GsonRequest.SimpleGsonRequest(Request.Method.POST, "shares", null, null, new BRequest.BListener<JsonObject>() {
            @Override
            public void onResponse(JsonObject object) {
                contact.setSharing("outbound_requested");
                prepareHeader();
                dialog.cancel();
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                dialog.cancel();
                Log.e("Contact fragment error", error);
            }
        }) {
            @Override
            public byte[] getBody() throws AuthFailureError {
                // The body was serialized once, when the request was built, with the contact-edit
                // Gson.
                return bodyStr.getBytes();
            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }
        });
    }

    private void doSharingConnect() {
        // Does nothing if the user picks no email.
        ContactHelper.emailChooser(getActivity(), contact, new ContactHelper.EmailChooserListener() {
            @Override
            public void emailChosen(Email email) {
                doSharingAPI(email);
            }

            @Override
            public void noEmailChosen() {
            }
        });
    }

    /**
     * True until the preferences record that the welcome has been shown; the value is passed to
     * ContactFormHelper.
     */
    public boolean isFirstTime() {
        return !EvvaniaApplication.getPrefsHelper().isReadyWelcomed();
    }

    protected BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Unregisters on the first broadcast, so each view creation handles at most one photo
            // change.
            getActivity().unregisterReceiver(this);

            if (intent.hasExtra(ContactActivity.EXTRA_CONTACT_JSON)) {
                String contactString = intent.getStringExtra(ContactActivity.EXTRA_CONTACT_JSON);
                Contact newContact = GsonHelper.defaultGson().fromJson(contactString, Contact.class);
                // The header shows the broadcast contact, while the kept contact only has its
                // primary photo replaced, so its other fields, including unsaved edits, stay as
                // they are.
                headerImageView.setContact(newContact);
                contact.setPrimaryPhoto(newContact.getPrimaryPhoto());
            }
        }
    };

    private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (isEditing()) {
                KeyboardUtils.postShowKeyboard(v, false);
            }
            // Returning false leaves the touch unconsumed, so the scroll view still scrolls.
            return false;
        }
    };

    /**
     * Serialized by GsonHelper as the merges request body.
     */
    private static class MergePostBody {
        public List<String> ids = new ArrayList<>();
    }

    /**
     * Serialized by GsonHelper as the contacts/unmerge body: the contact id plus the service ids
     * to split off.
     */
    private static class UnMergePostBody {
        public String id;
        public List<String> service_ids = new ArrayList<>();
    }

}
