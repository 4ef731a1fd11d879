/*
 * Builds and caches the app's Gson instances from one shared base builder. The base maps camelCase
 * fields to lower_case_with_underscores names, reads and writes plain `Date` fields in the
 * MM/dd/yyyy format, and turns `UnixDate` values into whole seconds and back. It also applies a
 * custom serializer to `AndroidContact`. The contact-edit instance adds an exclusion strategy that
 * keeps only a fixed set of `Contact` fields. `listOfContacts` parses a JSON array into contacts
 * with the default instance.
 */
package com.evvania.android.helper;

import com.evvania.android.model.AndroidContact;
import com.evvania.android.model.Contact;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.List;

public class GsonHelper {

    /**
     * Only values typed as `UnixDate` go through the seconds conversion; plain `Date` values use
     * `defaultDatePattern`.
     */
    static public class UnixDate extends Date{
        public UnixDate(long milliseconds) {
            super(milliseconds);
        }
    }

    static public class UnixDateDeserializer implements JsonDeserializer<Date> {
        @Override
        public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            //convert to milliseconds
            return new UnixDate( json.getAsLong() * 1000L );
        }
    }

    static public class UnixDateSerializer implements JsonSerializer<Date>{
        @Override
        public JsonElement serialize(final Date src, final Type typeOfSrc, final JsonSerializationContext context) {
            //convert to seconds
            long unixSeconds = src.getTime() / 1000l;
            return new JsonPrimitive(Long.valueOf(unixSeconds));
        }
    }

    public static final String defaultDatePattern = "MM/dd/yyyy";

    private static Gson defaultGson = null;
    private static Gson contactEditGson = null;

    private static GsonBuilder getBasicBuilder(){
        GsonBuilder builder = new GsonBuilder();
        builder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
        builder.setDateFormat(defaultDatePattern);
        builder.registerTypeAdapter(UnixDate.class, new UnixDateDeserializer());
        builder.registerTypeAdapter(UnixDate.class, new UnixDateSerializer());
        builder.registerTypeAdapter(AndroidContact.class, new AndroidContact.AndroidContactSerializer());
        return builder;
    }
    /**
     * Built on the first call and returned on every later call.
     */
    public static Gson defaultGson(){
        if(defaultGson == null){
            GsonBuilder builder = getBasicBuilder();
            defaultGson = builder.create();
        }
        return defaultGson;
    }

    /**
     * Built lazily like `defaultGson`, with the edit exclusion strategy added on top of the base
     * builder.
     */
    static public Gson getContactEditGson() {
        if(contactEditGson == null){
            GsonBuilder builder = getBasicBuilder();
            builder.setExclusionStrategies(new ContactEditExclusionStrategy());
            contactEditGson = builder.create();
        }
        return contactEditGson;
    }


    public static List<Contact> listOfContacts(final String response) {
        // The anonymous `TypeToken` keeps the `List<Contact>` element type, which `List.class`
        // would lose, so the elements come back as `Contact` objects.
        Type collectionType = new TypeToken<List<Contact>>() {}.getType();
        return defaultGson().fromJson(response, collectionType);
    }

    static public class ContactEditExclusionStrategy implements ExclusionStrategy {

        @Override
        public boolean shouldSkipField(FieldAttributes f) {
            // A field declared on `Contact` is skipped unless its Java name is in this list, and
            // the names are checked before the naming policy is applied (for example
            // "phoneNumbers", not "phone_numbers"). Fields declared on any other class are never
            // skipped, including fields from superclasses of `Contact` and from nested objects.
            return (f.getDeclaringClass() == Contact.class
                    ) ?
                    (
                            (
                                    !f.getName().equals("employments") &&
                                            !f.getName().equals("educations") &&
                                            !f.getName().equals("emails") &&
                                            !f.getName().equals("name") &&
                                            !f.getName().equals("id") &&
                                            !f.getName().equals("phoneNumbers") &&
                                            !f.getName().equals("websites") &&
                                            !f.getName().equals("notes") &&
                                            !f.getName().equals("logins") &&
                                            !f.getName().equals("primaryPhoto") &&
                                            !f.getName().equals("photos") &&
                                            !f.getName().equals("physicalAddresses") &&
                                            !f.getName().equals("mutualContactCount") &&
                                            !f.getName().equals("shareLocation") &&
                                            !f.getName().equals("headline")
                            )
                    ) : false;
        }

        @Override
        public boolean shouldSkipClass(Class<?> clazz) {
            // No whole class is excluded; only `shouldSkipField` filters.
            return false;
        }
    }
}
