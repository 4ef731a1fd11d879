/*
 * Represents a contact as the backend sends and receives it. Gson maps JSON keys onto the fields,
 * several of them through SerializedName. The same default Gson instance turns the contact back
 * into JSON for copies and for handing it to ContactActivity. The list fields start empty, and the
 * add methods recreate a list if a setter stored null, so callers can add without checking first.
 * Identity rests on the string id through equals, hashCode and getIntId. Helpers derive values for
 * the UI: photo URLs, sharing state and the device's own number for the profile contact.
 */
package com.evvania.android.model;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.evvania.android.EvvaniaApplication;
import com.evvania.android.activity.ContactActivity;
import com.evvania.android.helper.GsonHelper;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Contact {
    private String id;
    private String name;

    @SerializedName("primary_photo")
    private Photo primaryPhoto;
    /**
     * The collection fields start as empty lists, so a Contact built in code, or parsed from JSON
     * that lacks the key, can be iterated without null checks.
     */
    private List<Photo> photos = new ArrayList<Photo>();
    private String headline;
    private String industry;
    private String sharing;
    private String gender;
    @SerializedName("relationship_status")
    private String relationshipStatus;
    @SerializedName("employment")
    private List<Employment> employments = new ArrayList<Employment>();
    @SerializedName("education")
    private List<Education> educations = new ArrayList<Education>();
    @SerializedName("phone_numbers")
    private List<PhoneNumber> phoneNumbers = new ArrayList<PhoneNumber>();
    private List<Email> emails = new ArrayList<Email>();
    private List<Note> notes = new ArrayList<Note>();
    private List<String> interests = new ArrayList<String>();
    @SerializedName("physical_addresses")
    private List<PhysicalAddress> physicalAddresses = new ArrayList<PhysicalAddress>();
    private List<ContactList> lists = new ArrayList<ContactList>();
    private List<Website> websites = new ArrayList<Website>();
    private List<Service> services = new ArrayList<Service>();
    private List<SocialLogin> logins = new ArrayList<SocialLogin>();
    @SerializedName("updated_at")
    private GsonHelper.UnixDate updatedAt;
    @SerializedName("when_met")
    private Date whenMet;
    @SerializedName("name_split")
    private NameSplit nameSplit;
    @SerializedName("current_city")
    private Location currentCity;
    private Location hometown;
    private int mutualContactCount;

    // Transient, so it is never sent to the backend
    private transient boolean isProfile;

    /**
     * Boolean rather than boolean so an unset value stays null; isFavorite and
     * getFavoriteAndroidNum treat null as false.
     */
    private Boolean favorite;

    private Boolean shareLocation;

    /**
     * Parses with the shared Gson instance; the stream is left open for the caller to close.
     */
    public static Contact fromJson(InputStream is) {
        final Gson gson = GsonHelper.defaultGson();
        final InputStreamReader inputStreamReader = new InputStreamReader(is);
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
        return gson.fromJson(bufferedReader, Contact.class);
    }

    public static Contact fromJson(String json) {
        final Gson gson = GsonHelper.defaultGson();
        return gson.fromJson(json, Contact.class);
    }

    @Override
    public String toString() {
        return "Contact{" +
                "name='" + name + '\'' +
                ", id='" + id + '\'' +
                '}';
    }

    /**
     * Passes the contact as a JSON string extra, so the activity works on a rebuilt copy and its
     * changes do not reach this object. isProfile is lost on the way because it is transient.
     */
    public void openProfile(Context context) {
        Intent i = new Intent(context, ContactActivity.class);
        i.putExtra(ContactActivity.EXTRA_CONTACT_JSON, toJsonString());
        context.startActivity(i);
    }

    /**
     * Returns null when there is no primary photo; otherwise the photo builds the URL for the
     * given width and height.
     */
    public String getResizeFillFacesPrimaryUrl(int width, int height) {
        Photo primary = getPrimaryPhoto();
        if (primary != null)
            return primary.getResizeFillFacesUrl(width, height);
        return null;
    }

    /**
     * Square variant: a size of 100 asks for a 100 by 100 image.
     */
    public String getResizeFillFacesPrimaryUrl(int consistentSize) {
        return getResizeFillFacesPrimaryUrl(consistentSize, consistentSize);
    }

    public String toJsonString() {
        return GsonHelper.defaultGson().toJson(this);
    }

    /**
     * Recreates the list when a setter left it null. Unlike the add methods from addEmail on, this
     * one and the next two also accept null items.
     */
    public void addEmployment(Employment employment) {
        if (employments == null) {
            employments = new ArrayList<Employment>();
        }
        employments.add(employment);
    }

    public void addEducation(Education education) {
        if (educations == null) {
            educations = new ArrayList<Education>();
        }
        educations.add(education);
    }

    public void addPhoneNumber(PhoneNumber phoneNumber) {
        if (phoneNumbers == null) {
            phoneNumbers = new ArrayList<PhoneNumber>();
        }
        phoneNumbers.add(phoneNumber);
    }

    /**
     * Null entries are dropped here and in each add method below.
     */
    public void addEmail(Email email) {
        if (email == null) return;
        if (emails == null) {
            emails = new ArrayList<Email>();
        }
        emails.add(email);
    }

    public void addNote(Note note) {
        if (note == null) return;
        if (notes == null) {
            notes = new ArrayList<Note>();
        }
        notes.add(note);
    }

    public void addWebsite(Website website) {
        if (website == null) return;
        if (websites == null) {
            websites = new ArrayList<Website>();
        }
        websites.add(website);
    }

    public void addPhysicalAddress(PhysicalAddress physicalAddress) {
        if (physicalAddress == null) return;
        if (physicalAddresses == null) {
            physicalAddresses = new ArrayList<PhysicalAddress>();
        }
        physicalAddresses.add(physicalAddress);
    }

    public void addSocialLogin(SocialLogin socialLogin) {
        if (socialLogin == null) return;
        if (logins == null) {
            logins = new ArrayList<SocialLogin>();
        }
        logins.add(socialLogin);
    }

    public String getId() {
        return id;
    }

    /**
     * String hash of the id, or 0 for a null id; distinct ids can give the same value.
     */
    public int getIntId() {
        return id != null ? id.hashCode() : 0;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Photo getPrimaryPhoto() {
        return primaryPhoto;
    }

    /**
     * Null is ignored and the current photo is kept. A non-null photo is marked primary before it
     * is stored, which changes the passed object itself.
     */
    public void setPrimaryPhoto(Photo primaryPhoto) {
        if (primaryPhoto != null) {
            primaryPhoto.setPrimary(true);
            this.primaryPhoto = primaryPhoto;
        }
    }

    public List<Photo> getPhotos() {
        return photos;
    }

    public void setPhotos(List<Photo> photos) {
        this.photos = photos;
    }

    public Boolean getFavorite() {
        return favorite;
    }

    /**
     * Null counts as not favorite.
     */
    public boolean isFavorite() {
        return favorite == null ? false : favorite;
    }

    public void setFavorite(Boolean favorite) {
        this.favorite = favorite;
    }

    /**
     * Gives 1 for favorite and 0 for false or unset; e.g. a null favorite gives 0.
     */
    public int getFavoriteAndroidNum() {
        return favorite != null && favorite ? 1 : 0;
    }

    public GsonHelper.UnixDate getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(GsonHelper.UnixDate updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setHeadline(String headline) {
        this.headline = headline;
    }

    public Date getWhenMet() {
        return whenMet;
    }

    public void setWhenMet(Date whenMet) {
        this.whenMet = whenMet;
    }

    public String getIndustry() {
        return industry;
    }

    public void setIndustry(String industry) {
        this.industry = industry;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getRelationshipStatus() {
        return relationshipStatus;
    }

    public void setRelationshipStatus(String relationshipStatus) {
        this.relationshipStatus = relationshipStatus;
    }

    public String getSharing() {
        return sharing;
    }

    public void setSharing(String sharing) {
        this.sharing = sharing;
    }

    public List<Employment> getEmployments() {
        return employments;
    }

    public void setEmployments(List<Employment> employments) {
        this.employments = employments;
    }

    public List<Education> getEducations() {
        return educations;
    }

    public void setEducations(List<Education> educations) {
        this.educations = educations;
    }

    public List<PhoneNumber> getPhoneNumbers() {
        return phoneNumbers;
    }

    public void setPhoneNumbers(List<PhoneNumber> phoneNumbers) {
        this.phoneNumbers = phoneNumbers;
    }

    public List<Email> getEmails() {
        return emails;
    }

    public void setEmails(List<Email> emails) {
        this.emails = emails;
    }

    public List<Note> getNotes() {
        return notes;
    }

    public void setNotes(List<Note> notes) {
        this.notes = notes;
    }

    public List<String> getInterests() {
        return interests;
    }

    public void setInterests(List<String> interests) {
        this.interests = interests;
    }

    public List<PhysicalAddress> getPhysicalAddresses() {
        return physicalAddresses;
    }

    public void setPhysicalAddresses(List<PhysicalAddress> physicalAddresses) {
        this.physicalAddresses = physicalAddresses;
    }

    public List<ContactList> getLists() {
        return lists;
    }

    public void setLists(List<ContactList> lists) {
        this.lists = lists;
    }

    public List<Website> getWebsites() {
        return websites;
    }

    public void setWebsites(List<Website> webAddresses) {
        this.websites = webAddresses;
    }

    public List<Service> getServices() {
        return services;
    }

    public void setServices(List<Service> services) {
        this.services = services;
    }

    public List<SocialLogin> getLogins() {
        return logins;
    }

    public void setLogins(List<SocialLogin> logins) {
        this.logins = logins;
    }

    public NameSplit getNameSplit() {
        return nameSplit;
    }

    public void setNameSplit(NameSplit nameSplit) {
        this.nameSplit = nameSplit;
    }

    public Location getHometown() {
        return hometown;
    }

    public void setHometown(Location hometown) {
        this.hometown = hometown;
    }

    public Location getCurrentCity() {
        return currentCity;
    }

    public void setCurrentCity(Location currentCity) {
        this.currentCity = currentCity;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Contact contact = (Contact) o;

        // Contacts are equal only when they are of the exact same class and have equal non-null
        // ids. A contact with a null id therefore equals only itself, and an AndroidContact never
        // equals a plain Contact.
        return id == null ? false : id.equals(contact.id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    /**
     * Sharing is a status string: "enabled" means sharing is on, while canShare needs "available"
     * and a contact that is not the profile.
     */
    public boolean isSharingEnabled() {
        return "enabled".equals(getSharing());
    }

    public boolean canShare() {
        return !isProfile() && "available".equals(getSharing());
    }

    /**
     * Deep copy by a JSON round trip. The result is always a plain Contact, even for a subclass,
     * and the transient isProfile comes back false.
     */
    public Contact serializeCopy() {
        return Contact.fromJson(toJsonString());
    }

    public int getMutualContactCount() {
        return mutualContactCount;
    }

    public void setMutualContactCount(int mutualContactCount) {
        this.mutualContactCount = mutualContactCount;
    }

    /**
     * Null counts as false; the setter takes a primitive, so only parsing can leave this field
     * null.
     */
    public boolean isShareLocation() {
        return shareLocation == null ? false : shareLocation;
    }

    public void setShareLocation(boolean shareLocation) {
        this.shareLocation = shareLocation;
    }

    public boolean isProfile() {
        return isProfile;
    }

    public void setProfile(boolean profile) {
        isProfile = profile;
    }

    /**
     * Removes the model from the list that matches its class, using the list's equals. A class
     * with no branch here, such as Note or Photo, leaves the contact unchanged.
     */
    public void remove(Class c, EidModel model) {
        if (c == Education.class)
            getEducations().remove(model);
        if (c == Employment.class)
            getEmployments().remove(model);
        if (c == PhysicalAddress.class)
            getPhysicalAddresses().remove(model);
        if (c == SocialLogin.class)
            getLogins().remove(model);
        if (c == Website.class)
            getWebsites().remove(model);
        if (c == PhoneNumber.class)
            getPhoneNumbers().remove(model);
        if (c == Email.class)
            getEmails().remove(model);
    }

    /**
     * Acts only on the profile contact. It reads the device's line number and, if that is
     * non-empty and no stored number equals it exactly, appends it with the first phone type.
     * Numbers that differ only in formatting count as different, so both are kept.
     */
    public void setCurrentPhoneNumber() {
        if (isProfile()) {
            TelephonyManager tMgr = (TelephonyManager) EvvaniaApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
            String num = tMgr.getLine1Number();
            if (!TextUtils.isEmpty(num)) {
                PhoneNumber currentPhoneNum = new PhoneNumber(num, PhoneNumber.PHONE_TYPES[0]);
                for (PhoneNumber phone : phoneNumbers) {
                    if (phone.getNumber().equals(currentPhoneNum.getNumber())) {
                        return;
                    }
                }
                phoneNumbers.add(currentPhoneNum);
            }
        }
    }
}
