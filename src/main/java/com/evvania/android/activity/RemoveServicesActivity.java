/*
 * Plain host screen: it titles the action bar, inflates the layout that declares the fragment, and
 * closes on Up.
 */
package com.evvania.android.activity;

import android.os.Bundle;
import android.view.MenuItem;

import com.evvania.android.R;
import com.evvania.android.utils.ActionBarUtils;

/**
 * Hosts RemoveServicesFragment, which lists the linked accounts that can be unlinked. ServicesFragment
 * checks for exactly this class to leave its add mode.
 */
public class RemoveServicesActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBarUtils.setLightTextActionBar(getActionBar(), getString(R.string.unlink_accounts));
        setContentView(R.layout.activity_remove_services);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes rather than opening a parent screen, returning to whichever screen started
        // this one.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
