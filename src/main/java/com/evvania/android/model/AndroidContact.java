/*
 * Extends Contact with data tied to a row in the device contacts provider: a display-photo id, a
 * version number and a numeric view of the inherited string id. The photo id is appended to the
 * provider's display-photo URI, and the photo is then opened as a stream or decoded as a Bitmap. A
 * custom Gson serializer writes the contact as a flat object holding the id and the name parts and
 * lists that have data. A private helper turns notes and websites into plain strings for that
 * serializer.
 */
package com.evvania.android.model;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import com.evvania.android.helper.GsonHelper;
import com.evvania.android.util.BUtil;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.List;

public class AndroidContact extends Contact {

    /**
     * Display-photo id in the contacts provider; null means no photo, and both photo methods then
     * return null without touching the resolver.
     */
    private Long photoId;

    private int version;

    /**
     * Reads the whole stream through the shared Gson instance; the stream is not closed here, so
     * the caller keeps ownership of it.
     */
    public static AndroidContact fromJson(InputStream is) {
        final Gson gson = GsonHelper.defaultGson();
        final InputStreamReader inputStreamReader = new InputStreamReader(is);
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
        return gson.fromJson(bufferedReader, AndroidContact.class);
    }

    public static AndroidContact fromJson(String json) {
        final Gson gson = GsonHelper.defaultGson();
        return gson.fromJson(json, AndroidContact.class);
    }

    public Long getPhotoId() {
        return photoId;
    }

    public void setPhotoId(Long photoId) {
        this.photoId = photoId;
    }

    /**
     * Returns null when there is no photo id or when opening the descriptor throws; otherwise the
     * caller must close the returned stream.
     */
    public InputStream getPhotoInputStream(ContentResolver cr) {
        if (photoId == null) {
            return null;
        }

        Uri u = ContentUris.withAppendedId(ContactsContract.DisplayPhoto.CONTENT_URI, photoId);

        InputStream is = null;
        try {
            AssetFileDescriptor fd = cr.openAssetFileDescriptor(u, "r");
            is = fd.createInputStream();
        } catch (Exception e) {
        }

        return is;
    }


    /**
     * Decodes the display photo in one pass and closes the stream afterwards; a missing photo id
     * or any exception while opening or decoding yields null.
     */
    public Bitmap getBitmap(ContentResolver cr) {
        Bitmap ret;
        if (photoId == null) {
            return null;
        }

        Uri u = ContentUris.withAppendedId(ContactsContract.DisplayPhoto.CONTENT_URI, photoId);

        try {
            AssetFileDescriptor fd = cr.openAssetFileDescriptor(u, "r");
            InputStream is = fd.createInputStream();
            ret = BitmapFactory.decodeStream(is);
            is.close();
        } catch (Exception e) {
            ret = null;
        }
        return ret;
    }

    /**
     * This getter and the two below return null, not an empty list, when the contact has no name
     * split.
     */
    public List<String> getFirstNames() {
        return getNameSplit() == null ? null : getNameSplit().getFirst();
    }

    public List<String> getMiddleNames() {
        return getNameSplit() == null ? null : getNameSplit().getMiddle();
    }

    public List<String> getLastNames() {
        return getNameSplit() == null ? null : getNameSplit().getLast();
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public int getVersion() {
        return version;
    }

    /**
     * Writes the upload form of the contact. The id is always written. Each name part and each
     * listed field is added under its key only when BUtil.emptyOrNull returns false for it, so
     * absent data leaves no key at all. Photos, headline, addresses and the other Contact fields
     * are not written.
     */
    public static class AndroidContactSerializer implements JsonSerializer<AndroidContact> {
        @Override
        public JsonElement serialize(AndroidContact src, Type typeOfSrc, JsonSerializationContext context) {
            ToStringSerializer toStringSerializer = new ToStringSerializer();
            JsonObject ret = new JsonObject();
            ret.addProperty("id", src.getId());

            if (src.getNameSplit() != null) {
                if (!BUtil.emptyOrNull(src.getNameSplit().getFirst()))
                    ret.add("first_names", context.serialize(src.getNameSplit().getFirst()));
                if (!BUtil.emptyOrNull(src.getNameSplit().getMiddle()))
                    ret.add("middle_names", context.serialize(src.getNameSplit().getMiddle()));
                if (!BUtil.emptyOrNull(src.getNameSplit().getLast()))
                    ret.add("last_names", context.serialize(src.getNameSplit().getLast()));
            }

            // Notes and websites go through ToStringSerializer, so each entry becomes its toString
            // text rather than an object with fields.
            if (!BUtil.emptyOrNull(src.getNotes()))
                ret.add("notes", toStringSerializer.serialize(src.getNotes(), null, context));

            if (!BUtil.emptyOrNull(src.getWebsites()))
                ret.add("websites", toStringSerializer.serialize(src.getWebsites(), null, context));

            if (!BUtil.emptyOrNull(src.getEmails()))
                ret.add("emails", context.serialize(src.getEmails()));

            if (!BUtil.emptyOrNull(src.getPhoneNumbers()))
                ret.add("phone_numbers", context.serialize(src.getPhoneNumbers()));

            if (!BUtil.emptyOrNull(src.getEmployments()))
                ret.add("employment", context.serialize(src.getEmployments()));

            if (src.getWhenMet() != null)
                ret.add("when_met", context.serialize(src.getWhenMet()));

            if (!BUtil.emptyOrNull(src.getLogins()))
                ret.add("logins", context.serialize(src.getLogins()));

            return ret;
        }
    }

    /**
     * Turns a collection into a JSON array of each non-null element's toString text, e.g. [a,
     * null, b] becomes ["a","b"]; any other value becomes a single string primitive.
     */
    private static class ToStringSerializer implements JsonSerializer<Object> {
        @Override
        public JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context) {

            if (src instanceof Collection) {
                JsonArray ret = new JsonArray();
                Collection values = (Collection) src;
                for (Object v : values) {
                    if (v == null) continue;
                    ret.add(new JsonPrimitive(v.toString()));
                }
                return ret;
            }
            return new JsonPrimitive(src.toString());
        }

    }

    /**
     * Reads the inherited string id as a decimal long and gives 0 when the id is null; the id must
     * hold only digits, or parseLong throws.
     */
    public long getAndroidId() {
        return getId() != null ? Long.parseLong(getId()) : 0l;
    }

    /**
     * Stores the number as its decimal string, e.g. 42 becomes "42", which getAndroidId parses
     * back.
     */
    public void setAndroidId(long androidId) {
        setId(androidId + "");
    }
}
