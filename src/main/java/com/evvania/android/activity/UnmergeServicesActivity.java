/*
 * Hosts a fragment where the user picks services to unmerge. Choosing done returns the picked ids
 * to the caller under EXTRA_UNMERGE_IDS_STR with RESULT_OK. Home closes without setting a result,
 * so the caller receives the framework's default cancelled result.
 */
package com.evvania.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.evvania.android.R;
import com.evvania.android.fragment.UnmergeServicesFragment;
import com.evvania.android.utils.ActionBarUtils;
import com.evvania.android.utils.Analytics;

import java.util.ArrayList;

public class UnmergeServicesActivity extends BaseActivity {
	/**
	 * Assigned in onCreate and read only when done is chosen.
	 */
	private UnmergeServicesFragment unmergeServicesFragment;
	
	public static final String EXTRA_UNMERGE_IDS_STR = "extraUnmergeIds";
	
	@Override
	protected void onStart() {
		super.onStart();
		Analytics.USAGE.UNMERGE_SERVICE_PAGE_SHOW.trackEvent(this);
	}
	
	@Override
	protected void onStop(){
		super.onStop();
		Analytics.USAGE.UNMERGE_SERVICE_PAGE_HIDE.trackEvent(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ActionBarUtils.setLightTextActionBar(getActionBar(), getResources().getString(R.string.unmerge));
		
		setContentView(R.layout.activity_unmerge_services);
		
		// The fragment is declared in the layout, so this lookup works only after setContentView
		// has inflated it.
		unmergeServicesFragment = (UnmergeServicesFragment) 
				getFragmentManager().findFragmentById(R.id.unmerge_services_fragment);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The profile_services menu supplies the action_done item handled below.
		getMenuInflater().inflate(R.menu.profile_services, menu);
		
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            break;
        case R.id.action_done:
            sendIntentWithUnmergeIds();
            break;
        default:
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
	}
	
	private void sendIntentWithUnmergeIds() {
		// Whatever list the fragment returns is passed on unchanged and then read by the caller
		// under EXTRA_UNMERGE_IDS_STR.
		ArrayList<String> serviceIds = unmergeServicesFragment.getUnmergedContactIds();
		Intent returnIntent = new Intent();
		returnIntent.putStringArrayListExtra(EXTRA_UNMERGE_IDS_STR, serviceIds);
		setResult(RESULT_OK, returnIntent);
		finish();
	}
}
