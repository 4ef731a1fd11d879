/*
 * Holds the parsed JSON that describes a user account. Gson fills a User with the login, e-mail,
 * access token, creation time and two flags. It also reads the account's contact record from the
 * contact_document key and a suggested login and e-mail pair from suggested_login_and_email. The
 * classes only carry data, and callers read them through getters after parsing.
 */
package com.evvania.android.http;

import com.evvania.android.model.Contact;
import com.google.gson.annotations.SerializedName;

public class MeResponse {
    /**
     * Stays null when the parsed JSON has no user object, so readers must check it before calling
     * its getters.
     */
    public User user;

    /**
     * Login and e-mail pair read from the suggested_login_and_email object; each field stays null
     * when that object leaves it out.
     */
    public static class SuggestedLoginAndEmail {
        private String login;
        private String email;

        public String getLogin() {
            return login;
        }

        public void setLogin(String login) {
            this.login = login;
        }

        public String getEmail() {
            return email;
        }

        public void setEmail(String email) {
            this.email = email;
        }
    }

    public static class User {

        @SerializedName("contact_document")
        private Contact contact;

        private String login;

        private String accessToken;

        /**
         * Kept as the raw string from the JSON; no date parsing happens here.
         */
        private String createdAt;

        /**
         * valid and ready are primitive booleans, so they read as false when the JSON omits them.
         */
        private boolean valid;

        private boolean ready;

        private String email;

        @SerializedName("suggested_login_and_email")
        private SuggestedLoginAndEmail suggestedLoginAndEmail;

        public Contact getContact() {
            return contact;
        }

        public void setContact(Contact contact) {
            this.contact = contact;
        }

        public String getLogin() {
            return login;
        }

        public void setLogin(String login) {
            this.login = login;
        }

        public String getAccessToken() {
            return accessToken;
        }

        public void setAccessToken(String accessToken) {
            this.accessToken = accessToken;
        }

        public String getCreatedAt() {
            return createdAt;
        }

        public void setCreatedAt(String createdAt) {
            this.createdAt = createdAt;
        }

        public boolean isValid() {
            return valid;
        }

        public void setValid(boolean valid) {
            this.valid = valid;
        }

        public boolean isReady() {
            return ready;
        }

        public void setReady(boolean ready) {
            this.ready = ready;
        }

        public String getEmail() {
            return email;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public SuggestedLoginAndEmail getSuggestedLoginAndEmail() {
            return suggestedLoginAndEmail;
        }

        public void setSuggestedLoginAndEmail(SuggestedLoginAndEmail suggestedLoginAndEmail) {
            this.suggestedLoginAndEmail = suggestedLoginAndEmail;
        }
    }
}
