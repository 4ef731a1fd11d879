/*
 * Sends the user back to a given screen after a phone call ends. `addPhoneListener` registers a
 * call-state listener with the telephony service and replaces any earlier one, keeping a single
 * listener in static fields. The listener marks a call as active on OFFHOOK. On the next IDLE it
 * starts the stored intent from the activity it was given and then unregisters itself.
 */
package com.evvania.android.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

public class PhoneCallHelper {

    private static TelephonyManager telephonyManager;
    private static PhoneCallListener listener;

    public static void addPhoneListener(Intent intent, Context context) {
        telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        //unregister listener that may have been registered already
        if(listener != null) {
            // Without this, an older listener would keep getting call states and could redirect a
            // second time.
            unregisterListener(listener);
        }
        listener = new PhoneCallListener(intent, context);
        telephonyManager.listen(listener,
                PhoneStateListener.LISTEN_CALL_STATE);
    }

    private static void unregisterListener(PhoneCallListener listener) {
        telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);
    }

    private static class PhoneCallListener extends PhoneStateListener {
        String LOG_TAG = "phonecall";
        private boolean isPhoneCalling = false;
        private Intent redirectIntent;
        private Activity prevActivity;

        private PhoneCallListener(Intent intent, Context context) {
            this.redirectIntent = intent;
            // The context must be an `Activity`, or this cast throws `ClassCastException`.
            this.prevActivity = (Activity) context;
        }

        @Override
        public void onCallStateChanged(int state,
                                       String incomingNumber) {

            if (TelephonyManager.CALL_STATE_RINGING == state) {
                // phone ringing
                Log.i(LOG_TAG, "RINGING, number: " + incomingNumber);
            }

            if (TelephonyManager.CALL_STATE_OFFHOOK == state) {
                // active
                Log.i(LOG_TAG, "OFFHOOK");

                isPhoneCalling = true;
            }

            if (TelephonyManager.CALL_STATE_IDLE == state) {
                // run when class initial and phone call ended,
                // need detect flag from CALL_STATE_OFFHOOK
                Log.i(LOG_TAG, "IDLE");

                // Example: IDLE right after registering does nothing, OFFHOOK sets the flag, and
                // the following IDLE redirects once, resets the flag and stops listening.
                if (isPhoneCalling) {

                    Log.i(LOG_TAG, "restart app");

                    // we start the redirect Activity
                    prevActivity.startActivity(redirectIntent);

                    isPhoneCalling = false;
                    unregisterListener(this);
                }

            }
        }
    }
}
