/*
 * Wraps every subclass layout in a shared frame that holds a help banner above it, and gives the
 * banner show and hide calls.
 */
package com.evvania.android.activity;

import android.view.View;
import android.view.ViewGroup;

import com.evvania.android.R;
import com.evvania.android.view.HelpView;

/**
 * Activity whose content sits under a help text. The text is hidden until showHelp is called, and
 * a tap on it hides it again (layout onClick hideHelp), unless a subclass keeps it.
 */
public abstract class HelpBaseActivity extends BaseActivity {

    /**
     * The layout goes inside activity_base, below the help text.
     */
    @Override
    public void setContentView(int layoutResID) {
        // Subclasses call setContentView as usual; their layout is attached under base_main, so
        // views from either layout are found with findViewById.
        super.setContentView(R.layout.activity_base);
        ViewGroup main = (ViewGroup) findViewById(R.id.base_main);
        getLayoutInflater().inflate(layoutResID, main, true);
    }

    public void showHelp(String help) {
        HelpView helpView = (HelpView) findViewById(R.id.help_view);
        helpView.setText(help);
        helpView.setVisibility(View.VISIBLE);
    }

    /**
     * The View parameter gives the signature that an onClick attribute in XML requires.
     */
    public void hideHelp(View view) {
        findViewById(R.id.help_view).setVisibility(View.GONE);
    }
}
