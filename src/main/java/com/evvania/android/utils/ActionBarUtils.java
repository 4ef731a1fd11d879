/*
 * Configures the ActionBar passed in for different screens: the home button, the title display
 * and, for signup and search, a custom view layout. No state is kept. getCustomView only reads
 * back whatever setSignupActionBar or setSearchActionBar installed.
 */
package com.evvania.android.utils;

import android.app.ActionBar;
import android.view.View;
import android.widget.TextView;

import com.evvania.android.R;

public class ActionBarUtils {
    public static void setDarkTextActionBar(ActionBar actionBar, String title) {
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        if (title != null) {
            actionBar.setTitle(title);
        }
    }
    
    /**
     * Runs the same steps as setDarkTextActionBar. A null title leaves the current title in place.
     */
    public static void setLightTextActionBar(ActionBar actionBar, String title) {
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        if (title != null) {
            actionBar.setTitle(title);
        }
    }
    
    public static void setSignupActionBar(ActionBar actionBar, String title) {
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setCustomView(R.layout.actionbar_lightcenter);
        actionBar.setTitle(null);
        // The root of the actionbar_lightcenter layout must be a TextView, or the cast below
        // fails.
        if (title != null) {
            ((TextView)getCustomView(actionBar)).setText(title);
        }
    }
    
    public static void setSearchActionBar(ActionBar actionBar) {
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle(null);
        actionBar.setCustomView(R.layout.actionbar_search);
    }
    
    public static View getCustomView(ActionBar actionBar) {
        return actionBar.getCustomView();
    }
    
}
