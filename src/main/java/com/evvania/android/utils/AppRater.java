/*
 * Decides when to ask the user to rate the app and shows that prompt. Each call to app_launched
 * counts as a launch: it records the count and the first launch time in a private preferences
 * file. It calls showRateDialog once there have been at least five launches, a day has passed and
 * isCarddavEnabled reports true. The yes and no buttons set the never-again flag that app_launched
 * checks first. The not-now button leaves the flag unset, so the prompt returns on later
 * qualifying launches.
 */
package com.evvania.android.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.evvania.android.EvvaniaApplication;
import com.evvania.android.R;

public class AppRater {
    private final static String APP_TITLE = "Evvania";// App Name
    private final static String APP_PACKAGE_NAME = "com.evvania.android";// Package Name
    private final static int DAYS_UNTIL_PROMPT = 1;// Min number of days
    private final static int LAUNCHES_UNTIL_PROMPT = 5;// Min number of launches
    
    public static void app_launched(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        if (prefs.getBoolean("dontshowagain", false)) {
            return;
        }
        
        // This one editor carries the counter, the first-launch time and any later flag.
        // app_launched commits it right after showing the dialog, and a yes or no button commits
        // it again with the flag.
        SharedPreferences.Editor editor = prefs.edit();
        
        // Increment launch counter
        long launchCount = prefs.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launchCount);
        
        // Get date of first launch
        Long firstLaunchDate = prefs.getLong("date_firstlaunch", 0);
        // Zero means no first launch has been stored yet.
        if (firstLaunchDate == 0) {
            firstLaunchDate = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", firstLaunchDate);
        }
        
        // Wait at least n days before opening
        if (launchCount >= LAUNCHES_UNTIL_PROMPT && EvvaniaApplication.getPrefsHelper().isCarddavEnabled()) {
            if (System.currentTimeMillis() >= firstLaunchDate + 
                    (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {
                showRateDialog(context, editor);
            }
        }
        
        editor.commit();
    }   
    
    public static void showRateDialog(final Context context, final SharedPreferences.Editor editor) {
        final Dialog dialog = new Dialog(context);
        dialog.setTitle("Rate " + APP_TITLE);
        
        LinearLayout ll = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.dialog_app_rating, null);
        ll.findViewById(R.id.yes_button).setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
                        + APP_PACKAGE_NAME)));
                if (editor != null) {
                    editor.putBoolean("dontshowagain", true);
                    editor.commit();
                }
                dialog.dismiss();
        	}
        });
        ll.findViewById(R.id.not_now_button).setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		dialog.dismiss();
        	}
        });
        ll.findViewById(R.id.no_button).setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		if (editor != null) {
        			editor.putBoolean("dontshowagain", true);
        			editor.commit();
        		}
        		dialog.dismiss();
        	}
        });
        
        dialog.setContentView(ll);        
        
        dialog.show();
    }
}
