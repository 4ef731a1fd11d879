/*
 * Deletes the user's account after confirmation. deleteAccount shows a dialog. Yes sends a DELETE
 * request for "me" through the BVolley request queue, and Cancel only dismisses. A successful
 * response clears the stored user and logs out.
 */
package com.evvania.android.model;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.evvania.android.EvvaniaApplication;
import com.evvania.android.http.BRequest;
import com.evvania.android.http.BVolley;
import com.evvania.android.http.GsonRequest;
import com.google.gson.JsonObject;

public class UserHelper {

    /**
     * The context must be able to host a dialog, such as an Activity.
     */
    public static void deleteAccount(final Context context) {
        new AlertDialog.Builder(context).setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("Delete Account")
                .setMessage("Are you sure you want to delete your account?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteAccountApi(context);
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * The request is asynchronous, so onResponse runs later with the captured context. An error
     * only goes to BListener's default handling, and the user stays logged in.
     */
    private static void deleteAccountApi(final Context context) {
        // now call to server to delete user api.
        GsonRequest.SimpleGsonRequest request = new GsonRequest.SimpleGsonRequest(Request.Method.DELETE, "me", null, null, new BRequest.BListener<JsonObject>() {
            @Override
            public void onResponse(JsonObject response) {

                // confirm that information was deleted, and log user out of app.
                EvvaniaApplication.clearUserAndLogout(context);
            }
            @Override
            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);
            }
        });

        BVolley.iRq().add(request);
    }
}
