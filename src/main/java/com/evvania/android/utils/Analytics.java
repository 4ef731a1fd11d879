/*
 * Each enum constant sends itself as one event through its trackEvent, which passes a fixed
 * category and the constant's name to a shared helper. The helper lower-cases the name, takes the
 * sender's class name as the label and hands the built event map to the application's tracker.
 */
package com.evvania.android.utils;

import android.content.Context;

import com.evvania.android.EvvaniaApplication;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.Locale;

/**
 * Screen and click events sent to the app's Google Analytics tracker. The category is the enum
 * (usage or onboarding), the action the event name in lower case and the label the class of the
 * context that sends it.
 */
public class Analytics {

    /**
     * Constant names become the reported action after lower-casing, e.g. HOME_PAGE_CLICK_SEARCH is
     * sent as "home_page_click_search", so renaming a constant changes the action in reports.
     */
    public enum USAGE {
        ABOUT_PAGE_SHOW, ABOUT_PAGE_HIDE,
        ACCOUNTS_AUTH_PAGE_START, ACCOUNTS_AUTH_PAGE_FINISH,
        ADD_SERVICE_PAGE_SHOW, ADD_SERVICE_PAGE_HIDE,
        HOME_PAGE_SHOW, HOME_PAGE_HIDE, HOME_PAGE_CLICK_SEARCH,
        IMPROVE_PAGE_START, IMPROVE_PAGE_FINISH, IMPROVE_PAGE_CLICK_ASK_ALL,
        SEARCH_PAGE_SHOW, SEARCH_PAGE_HIDE, SEARCH_PAGE_DO_SEARCH,
        SELECT_CONTACT_PAGE_SHOW, SELECT_CONTACT_PAGE_HIDE,
        SETTINGS_PAGE_SHOW, SETTINGS_PAGE_HIDE,
        SHARING_PAGE_SHOW, SHARING_PAGE_HIDE,
        SHARING_PITCH_SHOW, SHARING_PITCH_HIDE,
        SHARING_REQUEST_SHOW, SHARING_REQUEST_HIDE,
        SYNC_INFO_SHOW, SYNC_INFO_HIDE,
        SYNC_PROMO_SHOW, SYNC_PROMO_HIDE,
        UNMERGE_SERVICE_PAGE_SHOW, UNMERGE_SERVICE_PAGE_HIDE,
        VALIDATE_PAGE_SHOW, VALIDATE_PAGE_HIDE;

        public void trackEvent(Context context) {
            Analytics.trackEvent("usage", name(), context);
        }
    }

    /**
     * IMPROVE_PAGE_START and IMPROVE_PAGE_FINISH also exist in USAGE; only the category tells the
     * two apart.
     */
    public enum ONBOARDING {
        FACEBOOK_PAGE_START, FACEBOOK_PAGE_FINISH,
        HOMEPAGE_POPUP_START, HOMEPAGE_POPUP_FINISH, HOMEPAGE_POPUP_CLICK_LEARN_MORE,
        ICLOUD_SIGNIN_START, ICLOUD_SIGNIN_FINISH,
        IMPROVE_PAGE_START, IMPROVE_PAGE_FINISH,
        LINKEDIN_PAGE_START, LINKEDIN_PAGE_FINISH,
        SIGNIN_PAGE_START, SIGNIN_PAGE_FINISH, SIGNIN_PAGE_CLICK_FACEBOOK, SIGNIN_PAGE_CLICK_GOOGLE,
        SIGNUP_SERVICE_PAGE_START, SIGNUP_SERVICE_PAGE_FINISH,
        SPLASH_PAGE_START, SPLASH_PAGE_FINISH, SPLASH_PAGE_CLICK_LEARN_MORE, SPLASH_PAGE_CLICK_CLOSE;

        public void trackEvent(Context context) {
            Analytics.trackEvent("onboarding", name(), context);
        }
    }

    private static void trackEvent(String category, String event, Context context) {
        // A null context is allowed and sends the event with no label; a context of class
        // SearchActivity gives the label "SearchActivity".
        String label = context != null ? context.getClass().getSimpleName() : null;
        // The value field of the event is always null, and Locale.ENGLISH keeps the lower-cased
        // action the same under every device locale.
        EvvaniaApplication.getAnalytics().send(
                MapBuilder.createEvent(category, event.toLowerCase(Locale.ENGLISH), label, null).build());
    }
}
