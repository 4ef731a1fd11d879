/*
 * Gets a push registration id from Google Cloud Messaging once per installed app version and keeps
 * it in PrefsHelper. registerGCM checks prefs first. Only when getRegistrationId returns null does
 * it call register on a background AsyncTask, because that call does network I/O. On success,
 * storeRegistrationId saves the id together with the current versionCode. A later version bump
 * makes the stored version differ, so the next registerGCM call registers again.
 */
package com.evvania.android.gcm;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.evvania.android.EvvaniaApplication;
import com.evvania.android.Log;
import com.evvania.android.helper.PrefsHelper;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * Registers the device for push messages. The registration id is kept in prefs with the app
 * version it was made for; a new app version registers again.
 */
public class GCMHelper {
    /**
     * Project number of the app on the push service.
     */
    private static final String SENDER_ID = "100000000000";

    /**
     * Registers in the background unless prefs hold an id made for the installed version.
     */
    public void registerGCM(Context context) {
        // The application context is used so the background task holds no reference to a
        // short-lived context such as an activity.
        final Context appContext = context.getApplicationContext();
        if (getRegistrationId(appContext) != null) {
            return;
        }

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    String regId = GoogleCloudMessaging.getInstance(appContext).register(SENDER_ID);
                    storeRegistrationId(appContext, regId);
                } catch (IOException e) {
                    // not registered; the next start tries again
                    Log.e("GCM registration failed", e);
                }
                return null;
            }
        }.execute();
    }

    /**
     * The stored id, or null when there is none or it was made for another app version.
     */
    private String getRegistrationId(Context context) {
        PrefsHelper prefs = EvvaniaApplication.getPrefsHelper();
        String regId = prefs.getGCMId();
        if (regId == null || regId.isEmpty()) {
            return null;
        }
        // E.g. an id stored with versionCode 5 while the app is now at 6: 5 != 6 gives null, and
        // registerGCM registers again.
        if (prefs.getKeyGCMVersion() != getAppVersion(context)) {
            return null;
        }
        return regId;
    }

    private void storeRegistrationId(Context context, String regId) {
        PrefsHelper prefs = EvvaniaApplication.getPrefsHelper();
        prefs.setGCMId(regId);
        // Saved with the id so getRegistrationId can later tell whether the id belongs to this
        // build.
        prefs.setKeyGCMVersion(getAppVersion(context));
    }

    /**
     * The installed versionCode, 0 if package info cannot be read.
     */
    private static int getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
