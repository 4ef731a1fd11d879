/*
 * Builds the rows of a contact screen as form groups, in either a read-only view or an editing
 * form, and wires every row back to the contact held by the fragment. createContactGroups picks
 * which groups to build from the editing, profile and onboarding flags, and each group is filled
 * by a per-field factory that walks one list of the contact. In editing mode the rows write typed
 * values straight into the contact's own entries, delete rows remove the entry and ask the
 * fragment to drop its views, and add buttons append a blank entry and give the contact back to
 * the fragment. In view mode the rows start calls, texts, maps, searches or detail screens, and
 * during onboarding those taps switch the profile screen into editing instead.
 */
package com.evvania.android.helper;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.evvania.android.R;
import com.evvania.android.activity.ContactActivity;
import com.evvania.android.activity.ContactDetailActivity;
import com.evvania.android.activity.ProfileActivity;
import com.evvania.android.activity.SearchActivity;
import com.evvania.android.form.BWFormGroup;
import com.evvania.android.form.BWFormModel;
import com.evvania.android.form.BWFormSelectModel;
import com.evvania.android.fragment.ContactFragment;
import com.evvania.android.model.Contact;
import com.evvania.android.model.ContactHelper;
import com.evvania.android.model.Education;
import com.evvania.android.model.EidModel;
import com.evvania.android.model.Email;
import com.evvania.android.model.Employment;
import com.evvania.android.model.Note;
import com.evvania.android.model.PhoneNumber;
import com.evvania.android.model.PhysicalAddress;
import com.evvania.android.model.Provider;
import com.evvania.android.model.Service;
import com.evvania.android.model.SocialLogin;
import com.evvania.android.model.Website;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Stateless apart from its flags and the last built group list; all contact data is read from, and
 * written to, the fragment's current contact at the moment each method or callback runs.
 */
public class ContactFormHelper {
    /**
     * Chooses between editable rows with add and delete controls and read-only rows with actions;
     * it is read through isEditing(), so changing it with setEditing affects later builds only.
     */
    private boolean isEditing;
    /**
     * True when the screen shows the user's own profile: tags are left out, verification marks are
     * not set, and service rows also come from the profile activity's own contact document.
     */
    private boolean isProfile;
    /**
     * Only matters in view mode, where it replaces each row's normal tap action with a switch of
     * the profile screen into editing.
     */
    private boolean isOnboarding;
    /**
     * Source of the contact being shown and the target of every change; most callbacks call
     * getContact() again when they fire instead of holding the contact, so they act on whatever
     * contact the fragment has at that time.
     */
    private ContactFragment contactFragment;
    /**
     * Holds the list from the most recent createContactGroups call; each call replaces it with a
     * new list.
     */
    List<BWFormGroup> groups;

    /**
     * Takes the mode flags and the fragment once; no groups are built until createContactGroups is
     * called.
     */
    public ContactFormHelper(boolean isEditing, boolean isProfile, boolean isOnboarding, ContactFragment fragment) {
        this.isEditing = isEditing;
        this.isProfile = isProfile;
        this.isOnboarding = isOnboarding;
        contactFragment = fragment;
    }

    public boolean isEditing() {
        return this.isEditing;
    }

    /**
     * Only stores the flag; the groups already built keep their old rows until createContactGroups
     * runs again.
     */
    public void setEditing(boolean editing) {
        this.isEditing = editing;
    }

    /**
     * Group order depends on the flags: editing a profile gives name, contact and basic groups
     * (three), while viewing someone else's contact gives contact, tag, basic and social groups
     * (four).
     */
    public List<BWFormGroup> createContactGroups(Context context) {
        groups = new ArrayList<>();
        // The name row sits on top only while editing, where the name has to be typed.
        if (isEditing) {
            groups.add(createTopInfoGroup(context));
        }
        groups.add(createContactGroup(context));
        // Tags are skipped on a profile, which also keeps createTagModels from returning its null
        // result here.
        if (!isProfile) {
            groups.add(createTagGroup(context));
        }

        groups.add(createBasicGroup(context));
        // Service rows are only for viewing; the editing form has no social group.
        if (!isEditing()) {
            groups.add(createSocialGroup(context));
        }

        return groups;
    }

    /**
     * Unlike the other groups this one is never hidden, so the name field stays on screen even
     * when the name is empty.
     */
    private BWFormGroup createTopInfoGroup(Context context) {
        BWFormGroup topInfo = new BWFormGroup();
        topInfo.setHideIfEmpty(false);
        topInfo.setSeparatorResource(R.layout.bw_form_ingroup_separator);
        topInfo.add(createNameModel());
        return topInfo;
    }

    /**
     * Holds the note rows and, while editing, the add-tag button; the group hides itself when it
     * ends up with no rows.
     */
    private BWFormGroup createTagGroup(Context context) {
        BWFormGroup notes = new BWFormGroup(R.string.contact_group_tag, context.getResources());
        notes.setHideIfEmpty(true);
        notes.setSeparatorResource(R.layout.bw_form_ingroup_separator);
        notes.addAll(createTagModels(context));
        return notes;
    }

    /**
     * Rows appear in this order: mutual connections, current city, employment, education,
     * addresses, logins, websites; the first two factories can return null rather than a row.
     */
    private BWFormGroup createBasicGroup(Context context) {
        BWFormGroup basic = new BWFormGroup(R.string.contact_group_basic, context.getResources());
        basic.setHideIfEmpty(true);
        basic.setSeparatorResource(R.layout.bw_form_ingroup_separator);
        // The mutual connections count is shown only when viewing.
        if (!isEditing()) {
            basic.add(createMutualConnectionsModel(context));
        }
        basic.add(createCurrentCityModel());
        basic.addAll(createEmploymentModels(context));
        basic.addAll(createEducationModels(context));
        basic.addAll(createPhysicalAddressModels(context));
        basic.addAll(createSocialLoginModels(context));
        basic.addAll(createWebsiteModels(context));
        return basic;
    }

    /**
     * Returns the same model it was given, so an input type can be set inline around a
     * createEditModel call.
     */
    private BWFormModel withInputType(BWFormModel model, int inputType) {
        model.setInputType(inputType);
        return model;
    }

    /**
     * Phone rows come before email rows; each factory adds its own add button at the end of its
     * part when editing.
     */
    private BWFormGroup createContactGroup(Context context) {
        BWFormGroup contact = new BWFormGroup(R.string.contact_group_contact, context.getResources());
        contact.setHideIfEmpty(true);
        contact.setSeparatorResource(R.layout.bw_form_ingroup_separator);
        contact.addAll(createPhoneModels(context));
        contact.addAll(createEmailModels(context));
        return contact;
    }

    /**
     * Filled only by createServiceModels; called only when not editing.
     */
    private BWFormGroup createSocialGroup(Context context) {
        BWFormGroup social = new BWFormGroup(R.string.contact_group_social, context.getResources());
        social.setHideIfEmpty(true);
        social.setSeparatorResource(R.layout.bw_form_ingroup_separator);
        social.addAll(createServiceModels(context));
        return social;
    }

    /**
     * A row is marked verified only when the entry says so and the form is not being edited, so an
     * edit form never shows the mark; on a profile the model is left as it was built.
     */
    private void setVerified(BWFormModel model, EidModel eid) {
        if (!isProfile) {
            model.setVerified(eid.isVerified() && !isEditing());
        }
    }

    /**
     * Shortest form of the edit-row factory: no image, separator kept, no delete callback.
     */
    private BWFormModel createEditModel(String title, String placeholder, BWFormModel.OnValueChanged changed) {
        return createEditModel(title, placeholder, 0, changed);
    }

    /**
     * Every edit row is built here; the other overloads fill in defaults and pass down. The title
     * holds the current value and the placeholder shows when it is empty. Input type defaults to
     * capitalized words, and callers that need numbers, phones or sentences set their own type
     * after this returns.
     */
    private BWFormModel createEditModel(String title, String placeholder, int imageResource, boolean ignoreSeparator, BWFormModel.OnValueChanged changed, BWFormModel.OnDeleted deleted) {
        BWFormModel model = new BWFormModel(title);
        model.setOnValueChanged(changed);
        model.setValuePlaceholder(placeholder);
        model.setImageResource(imageResource);
        model.setIgnoreSeparator(ignoreSeparator);
        model.setOnDeleted(deleted);
        // Set last so that the default applies to every overload unless the caller changes it
        // afterwards.
        model.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        return model;
    }

    /**
     * Same as the full factory but without a delete callback, which is how the second and later
     * fields of one entry (city, state, year and so on) are built.
     */
    private BWFormModel createEditModel(String title, String placeholder, int imageResource, boolean ignoreSeparator, BWFormModel.OnValueChanged changed) {
        return createEditModel(title, placeholder, imageResource, ignoreSeparator, changed, null);
    }

    /**
     * Keeps the separator and has no delete callback.
     */
    private BWFormModel createEditModel(String title, String placeholder, int imageResource, BWFormModel.OnValueChanged changed) {
        return createEditModel(title, placeholder, imageResource, false, changed);
    }

    /**
     * Public so it can be built outside the group flow; the title is the contact's current name
     * and each edit is written back through setName on the contact the fragment holds at that
     * moment.
     */
    public BWFormModel createNameModel() {
        BWFormModel name = new BWFormModel(contactFragment.getContact().getName(), null, R.drawable.headline);
        name.setValuePlaceholder("Name");
        name.setOnValueChanged(new BWFormModel.OnValueChanged() {
            @Override
            public void valueChanged(String value) {
                contactFragment.getContact().setName(value);
            }
        });
        name.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        return name;
    }

    /**
     * One editable row per note, with its body as the value, plus an add button while editing; on
     * a profile it returns null rather than an empty list.
     */
    public Collection<BWFormModel> createTagModels(final Context context) {
        if (isProfile) {
            return null;
        }

        List<BWFormModel> ret = new ArrayList<>();
        // A contact with no note list yields only the add button when editing, or an empty list
        // when viewing.
        if (contactFragment.getContact().getNotes() != null) {
            for (final Note note: contactFragment.getContact().getNotes()) {

                // Note rows are built as edit rows in every mode, so the same model serves both
                // views.
                BWFormModel model = createEditModel(note.getBody(), null, R.drawable.note, false, new BWFormModel.OnValueChanged() {
                    @Override
                    public void valueChanged(String value) {
                        note.setBody(value);
                    }
                }, new BWFormModel.OnDeleted() {
                    @Override
                    public void deleted(BWFormModel deletedModel) {
                        // Removes the captured note object from the contact's list before asking
                        // the fragment to drop the deleted views, so the rebuild no longer sees
                        // it.
                        contactFragment.getContact().getNotes().remove(note);
                        contactFragment.removeViewsAfterDelete(context);
                    }
                });
                model.setEidModel(note);
                // Overrides the default capitalized words, since a note is free text written in
                // sentences.
                model.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                ret.add(model);
            }
        }

        // The add button is placed after the existing notes so new entries appear above it.
        if (isEditing()) {
            BWFormModel addModel = new BWFormModel(context.getResources().getString(R.string.add_tag), null, R.drawable.note);
            addModel.setButton(true);
            addModel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The new note is flagged as added during editing, then the same contact is
                    // handed back through setContact so the fragment takes it again with the extra
                    // empty note.
                    Note note = new Note();
                    note.setEditAdded(true);
                    contactFragment.getContact().addNote(note);
                    contactFragment.setContact(contactFragment.getContact());
                }
            });
            ret.add(addModel);
        }

        return ret;
    }

    private BWFormModel createProfileCurrentCityModel(final Context context) {
        BWFormModel profileCurrentCityModel = null;
        if (isEditing()) {
            if (contactFragment.getContact().isShareLocation()) {
                String location = LocationHelper.getInstance().getAddressStr();
                if (location != null && location.isEmpty()) {
                    profileCurrentCityModel = createEditModel(context.getString(R.string.no_gps), null, R.drawable.current_location, false, null, new BWFormModel.OnDeleted() {
                        @Override
                        public void deleted(BWFormModel model) {
                            contactFragment.getContact().setShareLocation(false);
                            contactFragment.removeViewsAfterDelete(context);
                        }
                    });
                }
                else {
                    profileCurrentCityModel = createEditModel(location, null, R.drawable.current_location, false, null, new BWFormModel.OnDeleted() {
                        @Override
                        public void deleted(BWFormModel model) {
                            contactFragment.getContact().setShareLocation(false);
                            contactFragment.removeViewsAfterDelete(context);
                        }
                    });
                }
            }
            else {
                profileCurrentCityModel = new BWFormModel(context.getResources().getString(R.string.add_current_city), null, R.drawable.current_location);
                profileCurrentCityModel.setButton(true);
                profileCurrentCityModel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        contactFragment.getContact().setShareLocation(true);
                        contactFragment.setContact(contactFragment.getContact());
                    }
                });
            }
        }
        else {
            if (contactFragment.getContact().isShareLocation() && !LocationHelper.getInstance().getAddressStr().isEmpty()) {
                profileCurrentCityModel = new BWFormModel("Current City", LocationHelper.getInstance().getAddressStr(), R.drawable.current_location);
            }
        }

        return profileCurrentCityModel;


    }

    /**
     * Returns null while editing, and also when the contact has no current city; callers add the
     * result to a group without checking it.
     */
    protected BWFormModel createCurrentCityModel() {
        if (isEditing()) {
            return null;
        }

        BWFormModel currentCity = null;
        if (contactFragment.getContact().getCurrentCity() != null) {
            // The row title is the city's address text, and the city itself is attached as the
            // row's entry model.
            currentCity = new BWFormModel(contactFragment.getContact().getCurrentCity().getAddress().toString(), null, R.drawable.current_city);
            currentCity.setEidModel(contactFragment.getContact().getCurrentCity());
        }
        return currentCity;
    }

    /**
     * Collects tappable service rows; on a profile, the user's own services come first, followed
     * by the contact's services that pass shouldShowInContact.
     */
    public Collection<BWFormModel> createServiceModels(final Context context) {
        List<BWFormModel> ret = new ArrayList<>();

        if (isProfile) {
            // The cast assumes a profile fragment is always hosted by ProfileActivity, where the
            // user's own contact document comes from.
            Contact me = ((ProfileActivity)contactFragment.getActivity()).getMyContactDocument();
            if (me != null && me.getServices() != null) {
                for (final Service service : me.getServices()) {
                    // Gmail and the Google services are not shown on the profile.
                    if (service.getProviderObj() == Provider.GMAIL || service.getProviderObj() == Provider.GOOGLE || service.getProviderObj() == Provider.GOOGLEPLUS || service.getProviderObj() == Provider.GOOGLECARDDAV) {
                        continue;
                    }

                    // Services with no display name get a generic "View Profile" subtitle instead
                    // of an empty line.
                    String subtitle = service.getDisplayName() != null ? service.getDisplayName() : "View Profile";
                    BWFormModel model = new BWFormModel(service.getHumanNameSure(), subtitle, service.getProviderImageRes());
                    model.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The profile address is looked up on each tap, and nothing happens
                            // when the service cannot give one, so there is no attempt to open an
                            // empty link.
                            Uri uri = service.getPublicUriDeviceReady();
                            if(uri != null) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(uri);
                                context.startActivity(intent);
                            }
                        }
                    });
                    ret.add(model);
                }
            }
        }

        // Runs in both modes, so on a profile this list follows the user's own services.
        if (contactFragment.getContact().getServices() != null) {
            for (final Service service: contactFragment.getContact().getServices()) {
                // Services that should not be shown in a contact are skipped entirely, not just
                // hidden.
                if (service.shouldShowInContact()) {
                    String subtitle = service.getDisplayName() != null ? service.getDisplayName() : "View Profile";
                    BWFormModel model = new BWFormModel(service.getHumanNameSure(), subtitle, service.getProviderImageRes());
                    model.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Uri uri = service.getPublicUriDeviceReady();
                            if(uri != null) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(uri);
                                context.startActivity(intent);
                            }
                        }
                    });
                    ret.add(model);
                }
            }
        }

        return ret;
    }

    /**
     * While editing, each education gets a school row that can be deleted and a numeric year row,
     * then an add button. When viewing, the whole list is shown as a single row built from the
     * first entry, with a count of the rest in place of the year.
     */
    public Collection<BWFormModel> createEducationModels(final Context context) {
        List<BWFormModel> ret = new ArrayList<>();
        if (contactFragment.getContact().getEducations().size() > 0) {
            final int count = contactFragment.getContact().getEducations().size();
            // The count is taken once when the rows are built, so the "more" label and the choice
            // of tap action do not follow later list changes.
            if (isEditing()) {
                for (final Education education : contactFragment.getContact().getEducations()) {
                    // The school row hides its separator so it reads as one block with the year
                    // row under it.
                    BWFormModel model = createEditModel(education.getSchool(), "School", R.drawable.education, true, new BWFormModel.OnValueChanged() {
                        @Override
                        public void valueChanged(String value) {
                            education.setSchool(value);
                        }
                    }, new BWFormModel.OnDeleted() {
                        @Override
                        public void deleted(BWFormModel deletedModel) {
                            contactFragment.getContact().getEducations().remove(education);
                            contactFragment.removeViewsAfterDelete(context);
                        }
                    });
                    model.setEidModel(education);
                    model.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                    ret.add(model);
                    // The year field gets the numeric keyboard; its text is passed to setYear as
                    // typed.
                    BWFormModel year = withInputType(createEditModel(education.getYearStr(), "Year", new BWFormModel.OnValueChanged() {
                        @Override
                        public void valueChanged(String value) {
                            education.setYear(value);
                        }
                    }), InputType.TYPE_CLASS_NUMBER);
                    ret.add(year);


                }
            } else {
                // Only the first education is shown; the others are reached through the detail
                // screen.
                final Education education = contactFragment.getContact().getEducations().get(0);
                String detail = education.getYearStr();
                // With three educations the subtitle becomes "(2 more)" instead of the first
                // entry's year.
                if (count > 1) {
                    detail = "(" + (count - 1) +" more)";
                }
                BWFormModel model = new BWFormModel(education.getSchool(), detail, R.drawable.education);
                setVerified(model, education);
                // During onboarding the tap opens editing, whatever the count.
                if (isOnboarding) {
                    model.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showEditing();
                        }
                    });
                } else {
                    // With more than one education the tap opens the detail screen for the
                    // education list; the contact is passed as a JSON string, so that screen works
                    // on its own copy.
                    if(count > 1) {
                        model.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(context, ContactDetailActivity.class);
                                intent.putExtra(ContactActivity.EXTRA_CONTACT_JSON, contactFragment.getContact().toJsonString());
                                intent.putExtra(ContactDetailActivity.EXTRA_DETAIL_CONTACT, ContactDetailActivity.ContactDetails.EDUCATION.toString());
                                context.startActivity(intent);
                            }
                        });
                    } else {
                        model.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // %5B and %5D are the percent-encoded square brackets of the
                                // filter key, and the school is encoded for both the filter and
                                // the title, so "St Mary" becomes "St%20Mary".
                                String url = "evvania://search/?filters%5Beducation.school%5D=" + Uri.encode(education.getSchool())+"&title="+Uri.encode(education.getSchool());
                                openSearchActivity(url, context);
                            }
                        });
                    }
                }
                ret.add(model);
            }
        }

        // The add button is appended even when the contact has no educations yet, so an empty list
        // still offers a way to add one.
        if (isEditing()) {
            BWFormModel addModel = new BWFormModel(context.getResources().getString(R.string.add_education), null, R.drawable.education);
            addModel.setButton(true);
            addModel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Education education = new Education();
                    education.setEditAdded(true);
                    contactFragment.getContact().addEducation(education);
                    contactFragment.setContact(contactFragment.getContact());
                }
            });
            ret.add(addModel);
        }

        return ret;
    }

    /**
     * Each address becomes a block of edit fields followed by a type picker while editing, or a
     * single read-only row when viewing; an add button follows while editing.
     */
    public Collection<BWFormModel> createPhysicalAddressModels(final Context context) {
        List<BWFormModel> ret = new ArrayList<>();
        if (contactFragment.getContact().getPhysicalAddresses() != null) {
            for (final PhysicalAddress physicalAddress: contactFragment.getContact().getPhysicalAddresses()) {
                // The mode is checked for each address inside the loop, so every address in one
                // call is built in the same mode.
                if (isEditing()) {
                    BWFormModel streetModel = createEditModel(physicalAddress.getStreet(), "Street, Number, ...",
                            R.drawable.address, true, new BWFormModel.OnValueChanged() {
                        @Override
                        public void valueChanged(String value) {
                            physicalAddress.setStreet(value);
                        }
                    }, new BWFormModel.OnDeleted() {
                        @Override
                        public void deleted(BWFormModel deletedModel) {
                            contactFragment.getContact().getPhysicalAddresses().remove(physicalAddress);
                            contactFragment.removeViewsAfterDelete(context);
                        }
                    });
                    // Only the street row has a delete callback and an entry model, so deleting
                    // the street row removes the whole address.
                    streetModel.setEidModel(physicalAddress);
                    streetModel.setInputType(InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
                    ret.add(streetModel);

                    // The city, state, postal code and country rows hide their separators to stay
                    // grouped with the street row, and none of them can be deleted on its own.
                    ret.add(withInputType(createEditModel(physicalAddress.getCity(), "City", 0, true, new BWFormModel.OnValueChanged() {
                        @Override
                        public void valueChanged(String value) {
                            physicalAddress.setCity(value);
                        }
                    }), InputType.TYPE_TEXT_FLAG_CAP_WORDS));

                    ret.add(withInputType(createEditModel(physicalAddress.getState(), "State", 0, true, new BWFormModel.OnValueChanged() {
                        @Override
                        public void valueChanged(String value) {
                            physicalAddress.setState(value);
                        }
                    }), InputType.TYPE_TEXT_FLAG_CAP_WORDS));

                    BWFormModel postalCodeModel = createEditModel(physicalAddress.getPostalCode(), "Zip Code", 0, true, new BWFormModel.OnValueChanged() {
                        @Override
                        public void valueChanged(String value) {
                            physicalAddress.setPostalCode(value);
                        }
                    });
                    // The postal code uses the numeric keyboard; the value is still stored as a
                    // string.
                    postalCodeModel.setInputType(InputType.TYPE_CLASS_NUMBER);
                    ret.add(postalCodeModel);

                    ret.add(withInputType(createEditModel(physicalAddress.getCountry(), "Country", 0, true, new BWFormModel.OnValueChanged() {
                        @Override
                        public void valueChanged(String value) {
                            physicalAddress.setCountry(value);
                        }
                    }), InputType.TYPE_TEXT_FLAG_CAP_WORDS));

                    // The picker starts at the address's current type index, and selecting a
                    // position stores the type at that same index of ADDRESS_TYPES.
                    BWFormSelectModel type = new BWFormSelectModel(PhysicalAddress.ADDRESS_TYPES, physicalAddress.getIntType());
                    type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            physicalAddress.setType(PhysicalAddress.ADDRESS_TYPES[position]);
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });
                    ret.add(withInputType(type, InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS));
                } else {
                    // The read-only row shows the whole address as its title and the type as its
                    // subtitle.
                    BWFormModel model = new BWFormModel(physicalAddress.toString(), physicalAddress.getType(), R.drawable.address);
                    setVerified(model, physicalAddress);
                    if (isOnboarding) {
                        model.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                showEditing();
                            }
                        });
                    } else {
                        // Outside onboarding, a tap hands the address to goToMapAddress.
                        model.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                physicalAddress.goToMapAddress(context);
                            }
                        });
                    }
                    ret.add(model);
                }
            }
        }

        // Placed after all address blocks, so a new address appears at the end of the list.
        if (isEditing()) {
            BWFormModel addModel = new BWFormModel(context.getResources().getString(R.string.add_address), null, R.drawable.address);
            addModel.setButton(true);
            addModel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PhysicalAddress physicalAddress = new PhysicalAddress();
                    physicalAddress.setEditAdded(true);
                    contactFragment.getContact().addPhysicalAddress(physicalAddress);
                    contactFragment.setContact(contactFragment.getContact());
                }
            });
            ret.add(addModel);
        }

        return ret;
    }

    /**
     * While editing, each website is one deletable URL row. When viewing, only the first URL is
     * shown, with a "more" count when there are others, followed by an add button while editing.
     */
    public Collection<BWFormModel> createWebsiteModels(final Context context) {
        List<BWFormModel> ret = new ArrayList<>();
        if (contactFragment.getContact().getWebsites().size() > 0) {
            if (isEditing()) {
                for (final Website website : contactFragment.getContact().getWebsites()) {
                    BWFormModel websiteModel = createEditModel(website.getUrl(), "Url", R.drawable.website, false, new BWFormModel.OnValueChanged() {
                        @Override
                        public void valueChanged(String value) {
                            website.setUrl(value);
                        }
                    }, new BWFormModel.OnDeleted() {
                        @Override
                        public void deleted(BWFormModel deletedModel) {
                            contactFragment.getContact().getWebsites().remove(website);
                            contactFragment.removeViewsAfterDelete(context);
                        }
                    });
                    websiteModel.setEidModel(website);
                    ret.add(websiteModel);
                }
            } else {
                // A contact with exactly one website gets a row without a subtitle and without a
                // tap action.
                final Website website = contactFragment.getContact().getWebsites().get(0);
                final int count = contactFragment.getContact().getWebsites().size();
                String detail = null;
                // With four websites the subtitle reads "(3 more)".
                if (count > 1) {
                    detail = "(" + (count - 1 )+ " more)";
                }
                BWFormModel model = new BWFormModel(website.getUrl(), detail, R.drawable.website);
                setVerified(model, website);
                // Unlike the other lists, the onboarding tap is only set when there is more than
                // one website.
                if (count > 1) {
                    if (isOnboarding) {
                        model.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                showEditing();
                            }
                        });
                    } else {
                        model.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(context, ContactDetailActivity.class);
                                intent.putExtra(ContactActivity.EXTRA_CONTACT_JSON, contactFragment.getContact().toJsonString());
                                intent.putExtra(ContactDetailActivity.EXTRA_DETAIL_CONTACT, ContactDetailActivity.ContactDetails.WEBSITE.toString());
                                context.startActivity(intent);
                            }
                        });
                    }
                }
                ret.add(model);
            }
        }
        // The add button follows the website rows, or stands alone when the list is empty.
        if (isEditing()) {
            BWFormModel addModel = new BWFormModel(context.getResources().getString(R.string.add_website), null, R.drawable.website);
            addModel.setButton(true);
            addModel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Website website = new Website();
                    website.setEditAdded(true);
                    contactFragment.getContact().addWebsite(website);
                    contactFragment.setContact(contactFragment.getContact());
                }
            });
            ret.add(addModel);
        }
        return ret;
    }

    /**
     * While editing, each login gets a deletable login row followed by a type picker; when
     * viewing, each login is a plain row with the icon for its type and no tap action.
     */
    public Collection<BWFormModel> createSocialLoginModels(final Context context) {
        List<BWFormModel> ret = new ArrayList<>();
        if (contactFragment.getContact().getLogins() != null) {
            for (final SocialLogin socialLogin: contactFragment.getContact().getLogins()) {
                if (isEditing()) {
                    // The edit row hides its separator so it stays grouped with the type picker
                    // that follows it.
                    BWFormModel socialLoginModel = createEditModel(socialLogin.getLogin(), "Login", R.drawable.website, true, new BWFormModel.OnValueChanged() {
                        @Override
                        public void valueChanged(String value) {
                            socialLogin.setLogin(value);
                        }
                    }, new BWFormModel.OnDeleted() {
                        @Override
                        public void deleted(BWFormModel deletedModel) {
                            contactFragment.getContact().getLogins().remove(socialLogin);
                            contactFragment.removeViewsAfterDelete(context);
                        }
                    });
                    socialLoginModel.setEidModel(socialLogin);
                    ret.add(socialLoginModel);

                    // The picker starts at the login's current type index and writes back the type
                    // found at the selected position of SOCIAL_LOGIN_TYPES.
                    BWFormSelectModel type = new BWFormSelectModel(SocialLogin.SOCIAL_LOGIN_TYPES, socialLogin.getIntType());
                    type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            socialLogin.setType(SocialLogin.SOCIAL_LOGIN_TYPES[position]);
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });
                    ret.add(type);
                } else {
                    // The icon comes from the login's own type, so every read-only login row can
                    // have a different icon.
                    int loginDrawable = socialLogin.getSocialLoginDrawable();

                    BWFormModel model = new BWFormModel(socialLogin.getLogin(), null, loginDrawable);
                    setVerified(model, socialLogin);
                    ret.add(model);
                }
            }
        }

        // Placed after all login rows so a newly added login appears last.
        if (isEditing()) {
            BWFormModel addModel = new BWFormModel(context.getResources().getString(R.string.add_username), null, R.drawable.website);
            addModel.setButton(true);
            addModel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SocialLogin socialLogin = new SocialLogin();
                    socialLogin.setEditAdded(true);
                    contactFragment.getContact().addSocialLogin(socialLogin);
                    contactFragment.setContact(contactFragment.getContact());
                }
            });
            ret.add(addModel);
        }
        return ret;
    }

    /**
     * Returns null when the count is zero or less, so the basic group gets no row; otherwise the
     * count is turned into a string for the subtitle, so 5 shows as "5".
     */
    public BWFormModel createMutualConnectionsModel(Context context) {
        BWFormModel model = null;
        if (contactFragment.getContact().getMutualContactCount() >= 1) {
            model = new BWFormModel(context.getResources().getString(R.string.mutual_contacts), ""+contactFragment.getContact().getMutualContactCount(), R.drawable.mutual_connections);
        }
        return model;
    }

    /**
     * While editing, each job becomes a deletable company row and a position row. When viewing, a
     * single row shows the first company with its position, or a "more" count when there are
     * several jobs; an add button follows while editing.
     */
    public Collection<BWFormModel> createEmploymentModels(final Context context) {
        List<BWFormModel> ret = new ArrayList<>();
        if(contactFragment.getContact().getEmployments().size() > 0) {
            if (isEditing()) {
                for (final Employment employment : contactFragment.getContact().getEmployments()) {
                    // Only the company row carries the delete callback and the entry model, so
                    // deleting it removes the whole employment including its position.
                    BWFormModel companyModel = createEditModel(employment.getCompany(), "Company", R.drawable.employment, true, new BWFormModel.OnValueChanged() {
                        @Override
                        public void valueChanged(String value) {
                            employment.setCompany(value);
                        }
                    }, new BWFormModel.OnDeleted() {
                        @Override
                        public void deleted(BWFormModel deletedModel) {
                            contactFragment.getContact().getEmployments().remove(employment);
                            contactFragment.removeViewsAfterDelete(context);
                        }
                    });

                    companyModel.setEidModel(employment);
                    companyModel.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                    ret.add(companyModel);

                    // The position row uses the shortest factory, so it has no icon, keeps its
                    // separator and cannot be deleted on its own.
                    BWFormModel positionModel = createEditModel(employment.getPosition(), "Position", new BWFormModel.OnValueChanged() {
                        @Override
                        public void valueChanged(String value) {
                            employment.setPosition(value);
                        }
                    });

                    ret.add(positionModel);

                }
            } else {
                // Only the first employment is shown in view mode.
                final Employment employment = contactFragment.getContact().getEmployments().get(0);
                int count = contactFragment.getContact().getEmployments().size();
                String detail = employment.getPosition();
                // Two jobs give "(1 more)" in place of the first job's position.
                if(count > 1){
                    detail = "("+(count-1)+" more)";
                }
                BWFormModel model = new BWFormModel(employment.getCompany(), detail, R.drawable.employment);
                setVerified(model, employment);

                if (isOnboarding) {
                    model.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showEditing();
                        }
                    });
                } else {
                    // Several jobs open the employment detail screen with the contact as JSON; a
                    // single job opens a search for people at that company instead.
                    if(count > 1) {
                        model.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(context, ContactDetailActivity.class);
                                intent.putExtra(ContactActivity.EXTRA_CONTACT_JSON, contactFragment.getContact().toJsonString());
                                intent.putExtra(ContactDetailActivity.EXTRA_DETAIL_CONTACT, ContactDetailActivity.ContactDetails.EMPLOYMENT.toString());
                                context.startActivity(intent);
                            }
                        });
                    } else {
                        model.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Same URL scheme as the school search, filtering on the company
                                // with %5B and %5D as the encoded brackets.
                                String url = "evvania://search/?filters%5Bemployment.company%5D=" + Uri.encode(employment.getCompany())+"&title="+Uri.encode(employment.getCompany());
                                openSearchActivity(url, context);
                            }
                        });
                    }
                }
                ret.add(model);
            }
        }


        // The add button is appended even when the contact has no employments yet.
        if (isEditing()) {
            BWFormModel addModel = new BWFormModel(context.getResources().getString(R.string.add_employment), null, R.drawable.employment);
            addModel.setButton(true);
            addModel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Employment employment = new Employment();
                    employment.setEditAdded(true);
                    contactFragment.getContact().addEmployment(employment);
                    contactFragment.setContact(contactFragment.getContact());
                }
            });
            ret.add(addModel);
        }

        return ret;
    }

    /**
     * While editing, each number becomes a deletable number row, a type picker and a custom type
     * row that is shown only for custom types. When viewing, each number is a row that calls on
     * tap, copies on long press and texts from its extra button.
     */
    public Collection<BWFormModel> createPhoneModels(final Context context) {
        List<BWFormModel> ret = new ArrayList<>();
        if (contactFragment.getContact().getPhoneNumbers() != null) {
            for (final PhoneNumber phoneNumber: contactFragment.getContact().getPhoneNumbers()) {
                if (isEditing()) {
                    // The value callback is added below, after the model exists, because it has to
                    // reach the model itself.
                    final BWFormModel model = createEditModel(phoneNumber.getNumber(), "Number", R.drawable.phone_number, true, null, new BWFormModel.OnDeleted() {
                        @Override
                        public void deleted(BWFormModel deletedModel) {
                            contactFragment.getContact().getPhoneNumbers().remove(phoneNumber);
                            contactFragment.removeViewsAfterDelete(context);
                        }
                    });
                    // Besides storing the number, the model's title is kept equal to the typed
                    // text, so redrawing from this model shows the current number and not the
                    // starting one.
                    model.setOnValueChanged(new BWFormModel.OnValueChanged() {
                        @Override
                        public void valueChanged(String value) {
                            phoneNumber.setNumber(value);
                            model.setTitle(value);
                        }
                    });

                    // Phone keyboard instead of the default capitalized words.
                    model.setInputType(InputType.TYPE_CLASS_PHONE);
                    model.setEidModel(phoneNumber);
                    ret.add(model);

                    // Starts with the number's current type as its value; an empty entry is
                    // ignored, so clearing the field leaves the type chosen in the picker.
                    final BWFormModel customType = createEditModel(phoneNumber.getType(),"Custom Type", 0, false, new BWFormModel.OnValueChanged() {
                        @Override
                        public void valueChanged(String value) {
                            if (!value.isEmpty()) {
                                phoneNumber.setType(value);
                            }
                        }
                    });
                    customType.setInputType(InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
                    // The custom row starts visible only when the current type is a custom one.
                    customType.setVisible(PhoneNumber.isCustom(phoneNumber.getIntType()));
                    final BWFormSelectModel type = new BWFormSelectModel(PhoneNumber.PHONE_TYPES, phoneNumber.getIntType());
                    // When the custom row shows under the picker, the picker's separator is hidden
                    // so the two read as one field.
                    if (PhoneNumber.isCustom(phoneNumber.getIntType())) {
                        type.setIgnoreSeparator(true);
                    }
                    // Each selection stores the type at that position of PHONE_TYPES, and the
                    // position is also passed to isCustom to decide whether the custom row should
                    // show.
                    type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            phoneNumber.setType(PhoneNumber.PHONE_TYPES[position]);

                            // Show or hide the custom type field and rebuild the views when it changes
                            boolean isCustom = PhoneNumber.isCustom(position);
                            // Views are rebuilt only when the custom row's visibility actually
                            // changes; a spinner also reports its first selection when laid out,
                            // and this check stops that from causing a rebuild.
                            if (isCustom != customType.isVisible()) {
                                customType.setVisible(isCustom);
                                type.setIgnoreSeparator(isCustom);
                                contactFragment.createViews();
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });
                    // The picker is added before the custom row, so the custom field appears just
                    // under it.
                    ret.add(type);
                    ret.add(customType);
                } else {
                    // The last argument is the extra button's icon, used by the text action set
                    // below.
                    BWFormModel model = new BWFormModel(phoneNumber.getNumber(), phoneNumber.getType(),
                            R.drawable.phone_number, R.drawable.text_icon);
                    setVerified(model, phoneNumber);
                    // During onboarding a tap opens editing, but the long press copy and the extra
                    // text button still work.
                    if (isOnboarding) {
                        model.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                showEditing();
                            }
                        });
                    } else {
                        model.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                phoneNumber.call(context);
                            }
                        });
                    }
                    // Returning true marks the long press as handled, so it does not also count as
                    // a tap.
                    model.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            copyText(phoneNumber.getNumber(), context);
                            return true;
                        }
                    });
                    // The extra button sends a text to the number instead of calling it.
                    model.setExtraButtonClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            phoneNumber.text(context);
                        }
                    });
                    ret.add(model);
                }

            }
        }

        // Placed after every number's rows, so a new number appears last.
        if (isEditing()) {
            BWFormModel addModel = new BWFormModel(context.getResources().getString(R.string.add_phone), null, R.drawable.phone_number);
            addModel.setButton(true);
            addModel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PhoneNumber phoneNumber = new PhoneNumber();
                    phoneNumber.setEditAdded(true);
                    contactFragment.getContact().addPhoneNumber(phoneNumber);
                    contactFragment.setContact(contactFragment.getContact());
                }
            });
            ret.add(addModel);
        }
        return ret;
    }

    /**
     * Each email is built as an edit row in both modes, carrying the address, a delete callback
     * and the email input type; in view mode it also gets a tap and a long press copy, and an add
     * button follows while editing.
     */
    public Collection<BWFormModel> createEmailModels(final Context context) {
        List<BWFormModel> ret = new ArrayList<>();
        if (contactFragment.getContact().getEmails() != null) {


            for (final Email email: contactFragment.getContact().getEmails()) {
                // No placeholder is set, so an empty address shows nothing until typed.
                BWFormModel model = createEditModel(email.getAddress(), null, R.drawable.email, false, new BWFormModel.OnValueChanged() {
                    @Override
                    public void valueChanged(String value) {
                        email.setAddress(value);
                    }
                }, new BWFormModel.OnDeleted() {
                    @Override
                    public void deleted(BWFormModel deletedModel) {
                        contactFragment.getContact().getEmails().remove(email);
                        contactFragment.removeViewsAfterDelete(context);
                    }
                });

                // Called on every email row, but in editing mode it clears the mark, since
                // verification is only shown when not editing.
                setVerified(model, email);
                model.setEidModel(email);

                model.setInputType(InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS);

                // During onboarding the tap switches the profile into editing instead of acting on
                // the address.
                if (isOnboarding) {
                    model.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showEditing();
                        }
                    });
                } else {
                    model.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // An email with no address does nothing on tap, since the helper is
                            // only given emails that have one.
                            if (email.getAddress() != null) {
                                ContactHelper.handleEmailClick(email, context);
                            }

                        }
                    });
                }
                // The long press copies the address and returns true so the tap does not also run.
                model.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        copyText(email.getAddress(), context);
                        return true;
                    }
                });
                ret.add(model);

            }
        }

        // The add button comes after the email rows, so in the contact group it is the last row.
        if (isEditing()) {
            BWFormModel addModel = new BWFormModel(context.getResources().getString(R.string.add_email), null, R.drawable.email);
            addModel.setButton(true);
            addModel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Email email = new Email();
                    email.setEditAdded(true);
                    contactFragment.getContact().addEmail(email);
                    contactFragment.setContact(contactFragment.getContact());
                }
            });
            ret.add(addModel);
        }
        return ret;
    }

    /**
     * Turns the search URL built by the employment and education rows into a search screen intent
     * restricted to a single category.
     */
    public void openSearchActivity(String url, Context context){
        Intent intent = SearchActivity.getIntentForQueryAndMode(context, Uri.parse(url), SearchActivity.SEARCH_MODE_SINGLE_CATEGORY );
        context.startActivity(intent);
    }

    /**
     * Copies the text as plain clip data under the label "Copy", which replaces the current
     * clipboard entry, then shows a short confirmation toast.
     */
    public void copyText(String text, Context context) {
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        android.content.ClipData clip = android.content.ClipData.newPlainText("Copy", text);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(context, context.getString(R.string.copied), Toast.LENGTH_SHORT).show();
    }

    /**
     * Only switches into editing when the fragment sits in a ProfileActivity; in any other
     * activity the onboarding tap does nothing.
     */
    private void showEditing() {
        Activity activity = contactFragment.getActivity();
        if (activity instanceof ProfileActivity) {
            ((ProfileActivity) activity).setEditing(true);
        }
    }

    // Rebuilds the groups as a profile once a location update arrives, then unregisters itself.
    private BroadcastReceiver locationBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            if (contactFragment != null) {
                isProfile = true;
                createContactGroups(context);
            }
            context.unregisterReceiver(locationBroadcast);
        }
    };
}
